/*
 * Updates chat file messages when the server answers a file request and when a download finishes,
 * both keyed by room key and file number. Each path reads the message's stored file info from
 * ChatDataAccess as a vector of source name, sender user key, privacy value, local path and
 * recording time. It then updates the message date and file status and removes the
 * resumable-transfer state and the temporary file. handle also stores server file details when
 * this account sent the file from another device, and notifyDownloadFinished copies the file to a
 * download location and broadcasts that it is done.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.packetver2.FileRequestPacket2;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.Logger2;

import java.io.File;
import java.util.Vector;

public class FileDownloadHandler extends MessengerServiceRef<FileRequestPacket2> {
    public FileDownloadHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FileRequestPacket2 packet) {
        // Packet accessors are read under the parser's names: getIp is the file number, getName
        // the file key, getRoomKey the server path.
        if (packet != null) {
            String roomKey = packet.getChatRoomKey();
            String fileNumber = packet.getIp();
            int resultCode = packet.getResultCode();
            long date = packet.getTimestamp();
            String msgKey = packet.getName();
            String path = packet.getRoomKey();
            String fname = packet.getServerFileName();
            String host = packet.getHost();
            // Without a room key and a file number nothing can be looked up, so the packet is
            // dropped without touching the database or calling release.
            if (!TextUtils.isEmpty(roomKey) && !TextUtils.isEmpty(fileNumber)) {
                String upFilePath = FileStorage.resolveFilePath(getContext(), fileNumber);
                boolean cancelDown = false;
                // A null vector means no file message matched; the date is still updated and the
                // download is not cancelled.
                Vector<String> fileMsgInfo = ChatDataAccess.getInstance().getFileMessageInfo(getContext(), fileNumber, roomKey);
                if (fileMsgInfo != null) {
                    String sourceName = fileMsgInfo.get(0);
                    String userKey = fileMsgInfo.get(1);
                    String talkPrivacyStr = fileMsgInfo.get(2);
                    int talkPrivacy = 0;
                    if (!TextUtils.isEmpty(talkPrivacyStr)) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric value; an
                        // empty value keeps privacy 0.
                        talkPrivacy = Integer.parseInt(talkPrivacyStr);
                    }
                    String filePath = fileMsgInfo.get(3);
                    String recordingTimeStr = fileMsgInfo.get(4);
                    Account account = AccountStore.getAccount(getContext());
                    if (account != null) {
                        File file = new File(filePath);
                        // File sent by this account from another device: only store the server details
                        if (account.getUserKey().equals(userKey) && !file.exists() && TextUtils.isEmpty(recordingTimeStr)) {
                            Logger2.log("DKM", "new file finished response from other device");
                            ContentValues values = new ContentValues();
                            values.put("msg_create_date", Long.valueOf(date));
                            values.put("msg_third_party_id", 2);
                            ChatDataAccess.getInstance().updateMessageByKey(getContext(), roomKey, msgKey, values);
                            ContentValues fileValues = new ContentValues();
                            // The packet's recording-time value is written as the file size.
                            fileValues.put("msg_dt_file_size", Long.valueOf(packet.getRecordingTime()));
                            fileValues.put("msg_dt_status", 8);
                            // Server path, name and host are stored only when present, so empty
                            // values never overwrite what the row already holds.
                            if (!TextUtils.isEmpty(path)) {
                                fileValues.put("msg_dt_http_server_file_path", path);
                            }
                            if (!TextUtils.isEmpty(fname)) {
                                fileValues.put("msg_dt_http_server_file_name", fname);
                            }
                            if (!TextUtils.isEmpty(host)) {
                                fileValues.put("msg_dt_http_server_host_name", host);
                            }
                            ChatDataAccess.getInstance().updateMessageFileDetail(getContext(), fileNumber, fileValues);
                            // Returning here skips the date update, the cancel cleanup and release
                            // below.
                            return;
                        } else if (talkPrivacy == 1) {
                            // Privacy value 1 marks the download as cancelled whether or not an
                            // account is loaded.
                            cancelDown = true;
                        }
                    } else if (talkPrivacy == 1) {
                        cancelDown = true;
                    }
                }
                ChatDataAccess.getInstance().updateMessageDateByKey(getContext(), roomKey, msgKey, date);
                if (cancelDown) {
                    ChatDataAccess.getInstance().updateFileStatus(getContext(), fileNumber, 2, resultCode);
                    // Deletion runs only for a plain file name, so a file number such as "../x" or
                    // "a/b" cannot point the deletes outside the app's file area.
                    if (isBareName(fileNumber)) {
                        FileUtils.deleteRecursively(ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(getContext()), fileNumber));
                        FileUtils.deleteRecursively(upFilePath);
                    }
                }
                // release is reached on every path past the key check except the other-device
                // branch, which returns first.
                release();
            }
        }
    }

    /**
     * True only for a single path segment: "abc" passes, while "a/b" fails because getName gives
     * "b", and "." and ".." are rejected outright.
     */
    private static boolean isBareName(String name) {
        return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Completes a download: copies the temporary file to a unique destination when another user
     * sent it (or privacy is 4), records status 2 with the result code, deletes the transfer state
     * and temporary file, and broadcasts completion.
     */
    public void notifyDownloadFinished(String roomKey, String fileNumber, int result, long lastDate, String msgKey) {
        String shortPath = "";
        boolean isPublic = FeatureUtils.useCustomDirectory(getContext());
        if (!TextUtils.isEmpty(roomKey) && !TextUtils.isEmpty(fileNumber)) {
            String upFilePath = FileStorage.resolveFilePath(getContext(), fileNumber);
            boolean noticeOtherDevice = false;
            // Cancel is the default; only a successful copy below clears it, so a missing message
            // or account records status 2 without a path.
            boolean cancelDown = true;
            Vector<String> fileMsgInfo = ChatDataAccess.getInstance().getFileMessageInfo(getContext(), fileNumber, roomKey);
            if (fileMsgInfo != null) {
                String sourceName = fileMsgInfo.get(0);
                String userKey = fileMsgInfo.get(1);
                String talkPrivacyStr = fileMsgInfo.get(2);
                int talkPrivacy = 0;
                if (!TextUtils.isEmpty(talkPrivacyStr)) {
                    talkPrivacy = Integer.parseInt(talkPrivacyStr);
                }
                Account account = AccountStore.getAccount(getContext());
                // Copy the downloaded file to its final place unless this account sent it
                if (account != null && (!account.getUserKey().equals(userKey) || talkPrivacy == 4)) {
                    // Only the last segment of the stored source name is kept, so a name like
                    // "dir/photo.jpg" becomes "photo.jpg" in the chosen folder.
                    sourceName = new File(sourceName).getName();
                    // The custom-directory setting picks between the default shared location and
                    // the app download folder; getUniqueFileName avoids overwriting an existing
                    // file.
                    shortPath = FileUtils.getUniqueFileName(isPublic ? FileStorage.resolveDefaultFile(sourceName) : FileStorage.resolveDownloadFile(getContext(), sourceName));
                    FileUtils.copyFile(upFilePath, shortPath);
                    noticeOtherDevice = true;
                    cancelDown = false;
                }
            }
            ChatDataAccess.getInstance().updateMessageDateByKey(getContext(), roomKey, msgKey, lastDate);
            if (cancelDown) {
                ChatDataAccess.getInstance().updateFileStatus(getContext(), fileNumber, 2, result);
            } else {
                ChatDataAccess.getInstance().updateFilePathStatus(getContext(), fileNumber, 2, shortPath, result);
            }
            // Cleanup here runs on every path, whether or not the file was copied.
            FileUtils.deleteRecursively(ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(getContext()), fileNumber));
            FileUtils.deleteRecursively(upFilePath);
            // Outside the custom directory a finished broadcast is always sent, with an empty path
            // when nothing was copied; with the custom directory a broadcast goes out only after a
            // copy.
            if (!isPublic) {
                Intent intent = new Intent("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED");
                intent.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
                intent.putExtra("com.miraria.globalmessenger.extra.msg.file_number_key", msgKey);
                intent.putExtra("com.miraria.globalmessenger.extra.msg.file_path", shortPath);
                broadcastIntent(intent);
            } else if (noticeOtherDevice) {
                Intent intent2 = new Intent("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER");
                intent2.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
                intent2.putExtra("com.miraria.globalmessenger.extra.msg.file_number_key", msgKey);
                broadcastIntent(intent2);
            }
        }
    }
}
