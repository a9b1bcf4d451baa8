/*
 * Stateless static helpers that turn stored message data into the numbers and flags the chat UI
 * branches on. They derive a file's transfer state and download percent from the message status
 * plus the file's cache entry, a SIP call state from an action string and duration, and direction
 * and flag codes from strings. They also answer room, account and session permission checks.
 * getFileStatus and getDownloadPercent read the same cache entry for the same path, so they agree
 * on whether a partial file exists. Nothing is cached here: each call asks SessionUtil,
 * AccountStore or ChatDataAccess afresh, so answers follow the current session and database.
 */
package com.miraria.globalmessenger.util;

import android.content.Context;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;

import java.io.File;

import app.messenger.AccountStore;
import app.messenger.CacheFiles;
import app.messenger.ChatDataAccess;

/**
 * Helpers for file transfer states, call states and related checks.
 */
public final class FeatureUtils {

    /**
     * Returns the transfer state of a message file from its status and cache entry.
     */
    public static int getFileStatus(MessageDetail detail, String filename) {
        // Statuses 2 and 8 come straight from the message and are returned before the disk is
        // touched, so the presence or absence of a file cannot change them.
        if (detail.getStatus() == 2) {
            return 2;
        }

        if (detail.getStatus() == 8) {
            return 8;
        }

        // From here the answer depends on the file at this path; a null filename makes the File
        // constructor throw NullPointerException.
        File file = new File(filename);
        // With no file on disk only three statuses are remapped (9 to 8, 10 to 5, 4 kept as 4);
        // every other status reads as 0.
        if (!file.exists()) {
            if (detail.getStatus() == 9) {
                return 8;
            }
            if (detail.getStatus() == 10) {
                return 5;
            }

            if (detail.getStatus() == 4) {
                return 4;
            }
            return 0;
        }
        // A cache entry with mode 1, or no entry at all, skips this block and is decided by the
        // final checks below.
        CacheFiles.CacheEntry CacheEntry = CacheFiles.getCacheEntry(file);
        if (CacheEntry != null && CacheEntry.mode != 1) {
            if (CacheEntry.mode == 3) {
                // Mode 3 normally yields 1, but a message already at status 10 yields 5, the same
                // answer status 10 gets when the file is missing.
                if (detail.getStatus() == 10) {
                    return 5;
                }
                return 1;
            } else if (CacheEntry.mode == 4) {
                return 5;
            } else if (CacheEntry.mode == 2) {
                return 3;
            } else if (CacheEntry.mode == 6) {
                return 6;
            } else if (CacheEntry.mode == 5) {
                return 7;
            }
            // A cache entry whose mode is outside 1 to 6 gives 0.
            return 0;
        }
        // Example: an existing file with no cache entry gives 4, unless the message status is 9,
        // which gives 8.
        if (detail.getStatus() == 9) {
            return 8;
        }

        return 4;
    }

    /**
     * The state a file item keeps after a failed or cancelled transfer (3, 5, 6 or 7) before it is
     * cleaned up and fetched again: the same failed state, whoever sent the file.
     */
    public static int resolveFileStatus(Context ctx, String user_key, int file_status) {
        // Returns the input unchanged; ctx and user_key are not read.
        return file_status;
    }

    /**
     * Returns true for file status 1 or 5, or for status 0 when the active account has the given user key.
     */
    public static boolean isSessionAllowed(Context ctx, String user_key, int file_status) {
        if (file_status == 5 || file_status == 1) {
            return true;
        }
        if (file_status == 0) {
            // Status 0 passes only when an active account exists and its user key equals user_key;
            // a null user_key never matches because equals returns false.
            Account t_acc = AccountStore.findActive(ctx);
            return t_acc != null && t_acc.getUserKey().equals(user_key);
        }
        return false;
    }

    /**
     * Checks if a caller identifier is non-empty and carries useful info.
     */
    public static boolean isValidAddress(String callString) {
        // TextUtils.isEmpty treats null and "" alike, and the all-zero address string is rejected
        // as well.
        if (TextUtils.isEmpty(callString) || "0.0.0.0".equals(callString)) {
            return false;
        }
        return true;
    }

    /**
     * Translates raw SIP call action+duration into a UI state constant.
     */
    public static int getSipCallState(String action, boolean isIncoming, long duration) {
        int result;
        // 통화연결 id가 없는경우
        if (TextUtils.isEmpty(action) || "SIP".equals(action)) {
            result = 0;
        } else if (duration > 0) {
            // Any positive duration yields 3 before the action names are compared, so SIPHANGUP
            // with duration 5 gives 3, not 1 or 2.
            result = 3;
        } else if ("SIPHANGUP".equals(action)) {
            // Incoming maps to 2 and outgoing to 1 here; SIPRESULT below uses the opposite
            // mapping.
            if (isIncoming) {
                result = 2;
            } else {
                result = 1;
            }
        } else if ("SIPRESULT".equals(action)) {
            if (isIncoming) {
                result = 1;
            } else {
                result = 2;
            }
        } else if ("SIPCLOSE".equals(action)) {
            // SIPCLOSE with zero or negative duration still gives 3, the same as a positive
            // duration.
            result = 3;
        } else {
            // Unrecognised action names, compared case-sensitively, fall back to the same mapping
            // as SIPHANGUP.
            if (isIncoming) {
                result = 2;
            } else {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Converts an IN/OUT direction string to its numeric representation.
     */
    public static int getDirectionCode(String direction) {
        // Only the exact, case-sensitive "OUT" gives 1; null, empty, "IN", "out" and anything else
        // give 0.
        if (TextUtils.isEmpty(direction)) {
            return 0;
        }
        if ("IN".equals(direction)) {
            return 0;
        }
        if ("OUT".equals(direction)) {
            return 1;
        }
        return 0;
    }

    /**
     * Calculates the download progress percentage for a file.
     */
    public static int getDownloadPercent(MessageDetail detail, String filename) {
        // Status 2 reports 100 without checking the disk, and it is the only path in this method
        // that returns 100.
        if (detail.getStatus() == 2) {
            return 100;
        }
        File file = new File(filename);
        if (!file.exists()) {
            return 0;
        }
        CacheFiles.CacheEntry CacheEntry = CacheFiles.getCacheEntry(file);
        if (CacheEntry != null) {
            long filesize = detail.getFileSize();
            // A missing or zero size is clamped to 1 so the division cannot throw; the cap below
            // then turns the result into 99.
            if (filesize <= 0) {
                filesize = 1;
            }
            // Multiplies before dividing in long arithmetic so the fraction is kept: 512 of 2048
            // bytes gives 51200 / 2048 = 25.
            int percent = (int) ((CacheEntry.length * 100) / filesize);
            // A file still in the cache is capped at 99 even when its length reaches or passes the
            // expected size.
            if (percent >= 100) {
                return 99;
            }
            return percent;
        }
        return 0;
    }

    /**
     * The GROUPSIPMODE of a group call message as sent, "" when absent.
     */
    public static String parseGroupSipMode(String mode) {
        // Normalises null to the empty string; any non-empty mode is returned as given.
        return TextUtils.isEmpty(mode) ? "" : mode;
    }

    /**
     * Parses a string flag into an integer.
     */
    public static int parseFlag(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // Only the exact string "1" maps to 1; "true", " 1" or "2" give 0.
        if ("1".equals(value)) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks whether file download is permitted based on admin/session config.
     */
    /**
     * Whether finished downloads go to the shared download directory rather than the app's own:
     * only where the app may still write there (before scoped storage) and holds the permission.
     */
    public static boolean useCustomDirectory(Context ctx) {
        // Both conditions are required, so on API 29 and above this returns false even when the
        // permission is granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                && ctx.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delegates to the session setting; isAllowedRole falls back to the same check for the types
     * it does not always allow.
     */
    public static boolean isFileDownloadAllowed(Context ctx) {
        return SessionUtil.isFileCanDownload(ctx);
    }

    /**
     * Formats a text for a user mention.
     */
    public static String formatMention(String userTo_ID, String keyword) {
        // Neither value is escaped, and a null id or keyword appears as the text null; id abc with
        // keyword hi gives @abc: "hi".
        String mention = "@" + userTo_ID + ": \"" + keyword + "\"";
        return mention;
    }

    /**
     * Checks if the current user has permission to download a specific message.
     */
    public static boolean isAllowedForUser(Context ctx, Message2 message) {
        // Only the message type is consulted, and the message must be non-null.
        return isAllowedRole(ctx, message.getType());
    }

    /**
     * Evaluates download permission by message type; types 2, 3 and 7 are always allowed.
     */
    private static boolean isAllowedRole(Context ctx, int file_type) {
        if (file_type == 2) {
            return true;
        }
        if (file_type == 3) {
            return true;
        }
        if (file_type == 7) {
            return true;
        }
        // Every other type, including 0 and negatives, depends on the session's download setting.
        return SessionUtil.isFileCanDownload(ctx);
    }

    /**
     * Checks whether file transfer goes through the web.
     */
    public static boolean isConnected(Context ctx) {
        // Reads the session's web-transfer setting, not any network state.
        return SessionUtil.isFileTransferByWeb(ctx);
    }

    /**
     * Checks whether the room with the given key exists and its type is neither 1 nor 2.
     */
    public static boolean isActiveMember(Context context, String to_room_key) {
        ChatRoom roomInfo = ChatDataAccess.getInstance().findRoomByRoomKey(context, to_room_key);
        // A key with no matching room counts as inactive, as do room types 1 and 2; every other
        // type, including 0, is active.
        return !(roomInfo == null
                || roomInfo.getRoomType() == 2
                || roomInfo.getRoomType() == 1);
    }

    /**
     * Appends a quoted message string to a reply body.
     */
    public static String appendQuote(String quoteText, String replyBody) {
        String result = replyBody;
        // With no quote the reply is returned as it is, even when null; with a quote but an empty
        // reply, the quote stands alone without the separator line. Example: reply ok with quote
        // hi gives ok, a blank line, the separator line, then hi.
        if (!TextUtils.isEmpty(quoteText)) {
            if (!TextUtils.isEmpty(result)) {
                result += "\n\n------>>>------\n" + quoteText;
            } else {
                result = quoteText;
            }
        }
        return result;
    }
}
