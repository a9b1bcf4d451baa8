/*
 * Loads a room's bookmarked messages on a background thread. loadInBackground reads a page from
 * ChatDataAccess.queryBookmarkList and turns each cursor row into a Message2. Bookmark key, room
 * key and bookmark time are copied from named columns, and file detail is attached for sendable
 * types. The rows are collected into a FileItemList, which is a Vector of Message2, and the
 * elapsed time is logged.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;

import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.util.Logger2;

import java.util.List;
import java.util.Vector;

public class FileListLoader<E> extends BaseLoader {
    private int offset;
    private int limit;
    private long time;
    private String roomKey;

    public FileListLoader(Context context, String roomKey, int offset, int limit, long showTime) {
        super(context);
        this.offset = offset;
        this.limit = limit;
        this.roomKey = roomKey;
        this.time = showTime;
    }

    @Override
    public List loadInBackground() {
        return loadFiles();
    }

    private List loadFiles() {
        long starttime = System.currentTimeMillis();
        Vector<Message2> list = new FileItemList();
        // A time of 0 forces the first page of 20 rows. This overwrites the fields, so later loads
        // on the same loader keep offset 0 and limit 20.
        if (time == 0) {
            offset = 0;
            limit = 20;
        }

        Cursor c = null;
        try {
            ChatDataAccess db = ChatDataAccess.getInstance();
            c = db.queryBookmarkList(getContext(), roomKey, offset, limit, time);
            // Rows are walked from the last to the first, so the list holds them in reverse of the
            // query's order. An empty or null cursor yields an empty list.
            if (c != null && c.moveToLast()) {
                do {
                    Message2 item = new Message2(c);
                    item.setMediaPath(c.getString(c.getColumnIndex("flMSGBookmarkKey")));
                    item.setRoomKey(c.getString(c.getColumnIndex("flMSGRoomKey")));
                    item.setBookmarkTime(c.getLong(c.getColumnIndex("flMSGBookMarkCreateTime")));
                    // Only sendable types get a MessageDetail built from the same cursor row;
                    // other messages keep no file detail.
                    if (item.isSendableType()) {
                        item.setFile(new MessageDetail(c));
                    }
                    list.add(item);
                } while (c.moveToPrevious());

            }
        } finally {
            // Closing in finally releases the cursor even if reading a column throws.
            if (c != null) {
                c.close();
            }
        }

        Logger2.logInfo("FileListMessageLoader", "Finished Load Messages File List in Time: " + (System.currentTimeMillis() - starttime));
        return list;
    }
}
