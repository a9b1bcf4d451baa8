/*
 * Turns a bookmark-list response for one room into content-provider rows and announces completion.
 * When the response has a positive count, each folder entry becomes one message row, and each file
 * entry becomes a message row plus its file-detail row, with a thumbnail written to storage when
 * the entry carries payload bytes; the two row sets go to two bulk inserts on the message
 * provider. With a zero count an empty bulk insert is sent for the room instead. Either way a
 * completion broadcast carries the room key, count and first message time.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.packetver2.FolderContents;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.io.File;
import java.util.Locale;

public class BookmarkListHandler extends MessengerServiceRef<FolderContents> {

    public BookmarkListHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FolderContents contents) {
        if (contents != null) {
            if (contents.getCount() > 0) {
                // One row per folder entry; entries are expected to be Message2 instances, and any
                // other type fails the cast below.
                ContentValues[] bookmarkValues = new ContentValues[contents.getFolders().size()];

                for (int i = 0; i < contents.getFolders().size(); ++i) {
                    Message2 message = (Message2) contents.getFolders().get(i);
                    ContentValues values = message.toContentValues();
                    // The room key, media path and bookmark time go into the temporary bookmark
                    // columns, and the read, recipient, client and send-status columns get fixed
                    // values whatever the message held.
                    values.put("msg_room_key_bookmark_temp", message.getRoomKey());
                    values.put("msg_key_bookmark_temp", message.getMediaPath());
                    values.put("msg_timestamp_bookmark_temp", message.getBookmarkTime());
                    values.put("msg_readed_key", "");
                    values.put("msg_unreaded_key", "");
                    values.put("msg_total_user", 0);
                    values.put("msg_mark_as_readed", 2);
                    values.put("msg_client_id", "");
                    values.put("msg_send_status", 0);
                    bookmarkValues[i] = values;
                }

                String userKey;
                // With no active account the fallback is an empty key, so file entries without
                // their own user key keep an empty one.
                Account account = AccountStore.findActive(this.getContext());
                if (account != null) {
                    userKey = account.getUserKey();
                } else {
                    userKey = "";
                }

                int fileCount = contents.getFiles().size();
                // First half holds the message rows, second half the matching file rows
                ContentValues[] fileValues = new ContentValues[fileCount * 2];

                // Message row i and its file row at fileCount + i stay paired: with 3 files,
                // message rows fill slots 0 to 2 and file rows fill slots 3 to 5.
                for (int i = 0; i < fileCount; ++i) {
                    Message2 message = (Message2) contents.getFiles().get(i);
                    // Only an empty user key is replaced; a key sent with the entry is kept.
                    if (TextUtils.isEmpty(message.getUserKey())) {
                        message.setUserKey(userKey);
                    }

                    ContentValues values = message.toContentValues();
                    values.put("msg_room_key_bookmark_temp", message.getRoomKey());
                    values.put("msg_key_bookmark_temp", message.getMediaPath());
                    values.put("msg_timestamp_bookmark_temp", message.getBookmarkTime());
                    values.put("msg_readed_key", "");
                    values.put("msg_unreaded_key", "");
                    values.put("msg_total_user", 0);
                    values.put("msg_mark_as_readed", 2);
                    values.put("msg_client_id", "");
                    values.put("msg_send_status", 0);
                    fileValues[i] = values;
                    fileValues[fileCount + i] = message.getFile().toContentValues();
                    byte[] thumbnail = message.getPayload();
                    // A thumbnail is written only when payload bytes exist; entries without them
                    // still get both rows but no file on disk.
                    if (thumbnail != null) {
                        String fileKey = message.getFile().getFileKey();
                        if (TextUtils.isEmpty(fileKey)) {
                            // Without a file key the thumbnail name is built from room key and
                            // message number, e.g. room "R1" and number 42 give "R1_42".
                            fileKey = String.format(Locale.ENGLISH, "%s_%s", contents.getRoomKey(), message.getNumber());
                        }

                        if (isSingleName(fileKey)) {
                            String thumbPath = FileStorage.resolveFilesSubPath(this.getContext(), fileKey, "thumb");
                            // An existing thumbnail is left untouched, so loading the same list
                            // again does not rewrite it.
                            if (!(new File(thumbPath)).exists()) {
                                FileUtils.writeBytes(thumbPath, thumbnail);
                            }
                        }
                    }
                }

                Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("insert_multi_message_bookmark_list_ver2", "true").appendQueryParameter("EXTRA_ROOM_KEY", contents.getRoomKey()).build();
                this.getContext().getContentResolver().bulkInsert(uri, bookmarkValues);
                Uri fileUri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("insert_multi_message_file_bookmark_list_ver2", "true").appendQueryParameter("EXTRA_ROOM_KEY", contents.getRoomKey()).build();
                this.getContext().getContentResolver().bulkInsert(fileUri, fileValues);
            } else {
                // The empty case addresses a URI with the room key appended as a path segment,
                // unlike the two non-empty inserts.
                Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, contents.getRoomKey()).buildUpon().appendQueryParameter("insert_multi_message_bookmark_list_ver2", "true").appendQueryParameter("EXTRA_ROOM_KEY", contents.getRoomKey()).build();
                this.getContext().getContentResolver().bulkInsert(uri, new ContentValues[0]);
            }

            Intent intent = new Intent("com.miraria.globalmessenger.action.GET.BOOKMARK.LIST.COMPLETED");
            intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", contents.getRoomKey());
            intent.putExtra("com.miraria.globalmessenger.extra.talk.count", contents.getCount());
            long firstMessageTime;
            // An empty first message time becomes 0; a non-numeric one makes parseLong throw
            // NumberFormatException, and then no broadcast is sent.
            if (!TextUtils.isEmpty(contents.getFirstMessageTime())) {
                firstMessageTime = Long.parseLong(contents.getFirstMessageTime());
            } else {
                firstMessageTime = 0L;
            }

            intent.putExtra("com.miraria.globalmessenger.extra.talk.first.message_time", firstMessageTime);
            this.broadcastIntent(intent);
        }

    }

    /**
     * True for null, or for a name equal to its own last path component that is not "." or "..";
     * for example "abc" passes while "a/b" and ".." fail.
     */
    private static boolean isSingleName(String name) {
        return name == null || (new File(name).getName().equals(name) && !name.equals(".") && !name.equals(".."));
    }
}
