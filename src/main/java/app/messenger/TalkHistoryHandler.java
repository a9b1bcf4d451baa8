/*
 * Stores one received page of chat history and reports it. handle sends text rows and file rows to
 * separate insert paths. Each path returns the earliest create date among its rows, and oldest
 * merges the two results into the time sent with the completion broadcast.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.FileListResult;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.List;

/**
 * GETTALK reply: a page of a room's history. GetTalkRequest's parser puts ROOMKEY in the folder
 * key, the text, call and notice rows in the message list and the file rows in the file list.
 * Every row is stored through the message provider's ver2 insert paths, then the chat screen is
 * told how many rows came and the time of the oldest, which it keeps for the next page.
 */
public class TalkHistoryHandler extends MessengerServiceRef<FileListResult> {

    public TalkHistoryHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FileListResult result) {
        Context context = getContext();
        // A reply without a room key is dropped, since every insert URI is built from it.
        if (result == null || context == null || result.getFolderKey() == null) {
            return;
        }
        String roomKey = result.getFolderKey();
        int count = 0;
        long first = 0L;
        if (result.getFolders() != null) {
            // count adds list sizes, so it is the number of rows received, whatever the inserts
            // return.
            count += result.getFolders().size();
            first = oldest(first, insertTexts(context, roomKey, result.getFolders()));
        }
        if (result.getFiles() != null) {
            count += result.getFiles().size();
            first = oldest(first, insertFiles(context, roomKey, result.getFiles()));
        }
        Intent intent = new Intent("com.miraria.globalmessenger.action.GET.TALK.COMPLETED");
        intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
        intent.putExtra("com.miraria.globalmessenger.extra.talk.count", count);
        intent.putExtra("com.miraria.globalmessenger.extra.talk.first.message_time", first);
        broadcastIntent(intent);
    }

    /**
     * A value of zero or below counts as unset, and the other value is returned as it is.
     * Examples: oldest(0, 500) is 500, oldest(800, -1) is 800, and oldest(800, 500) is 500.
     */
    static long oldest(long a, long b) {
        if (a <= 0) return b;
        if (b <= 0) return a;
        return Math.min(a, b);
    }

    /**
     * Stores text-like rows one by one; returns the oldest create date among them, 0 if none.
     */
    static long insertTexts(Context context, String roomKey, List<Message2> messages) {
        // The room key is appended to the message URI path, and the two query flags select the
        // provider's ver2 text insert for history rows.
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon()
                .appendQueryParameter("insert_message_text_ver2", "true").appendQueryParameter("talk_history", "true").build();
        long first = 0L;
        for (Message2 message : messages) {
            // Rows are inserted one at a time, one provider call each, and the oldest date is
            // updated after each insert.
            context.getContentResolver().insert(uri, message.toContentValues());
            first = oldest(first, message.getCreateDate());
        }
        return first;
    }

    /**
     * Stores file rows as message and detail pairs, the form the file insert path takes; returns
     * the oldest create date among them, 0 if none.
     */
    static long insertFiles(Context context, String roomKey, List<Message2> files) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon()
                .appendQueryParameter("insert_message_file_ver2", "true").build();
        long first = 0L;
        for (Message2 file : files) {
            // Each bulkInsert gets exactly two rows, the message and then its file detail. A
            // message without a file detail gets an empty ContentValues in the second place.
            ContentValues[] values = {
                    file.toContentValues(),
                    file.getFile() != null ? file.getFile().toContentValues() : new ContentValues()
            };
            context.getContentResolver().bulkInsert(uri, values);
            first = oldest(first, file.getCreateDate());
        }
        return first;
    }
}
