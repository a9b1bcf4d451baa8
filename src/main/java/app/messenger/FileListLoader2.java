/*
 * Loads, on the background thread, the file-bearing messages of one chat room as Message2 objects,
 * attaching a MessageDetail to each when that detail has a valid id. The loader framework calls
 * loadInBackground, which runs loadMessages. That method returns an empty list for a negative room
 * id and forces the first page when no last timestamp was given. It then queries ChatDataAccess,
 * walks the cursor backwards and closes it.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;

import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.util.Logger2;

import java.util.List;

public class FileListLoader2<E> extends BaseLoader {
    private long roomId;
    private int fileType;
    private int offset = 0;
    private int limit = 0;
    private long lastTimestamp = 0;

    public FileListLoader2(Context context, long roomId, String keyword, int fileType, int offset, int limit, long lastTimestamp) {
        super(context);
        this.roomId = roomId;
        this.offset = offset;
        this.limit = limit;
        this.lastTimestamp = lastTimestamp;
        this.fileType = fileType;
    }


    private List loadMessages() {
        long start = System.currentTimeMillis();
        FileItemList messages = new FileItemList();
        if (roomId < 0) {
            return messages;
        }

        // A zero last timestamp means the first page: offset and limit from the constructor are
        // overwritten with 0 and 20. They are fields, so these values stay for later loads by this
        // instance.
        if (lastTimestamp == 0){
            offset = 0;
            limit  = 20;
        }
        Cursor cursor = null;

        try {
            //query cursor
            cursor = ChatDataAccess.getInstance().queryMessageFileList(getContext(), roomId, fileType, offset, limit, lastTimestamp);

            if (cursor != null) {

                // Rows are read from last to first, so the list comes out in the reverse of the
                // cursor's order. An empty cursor makes moveToLast false and leaves the list
                // empty.
                if (cursor.moveToLast()) {
                    do {
                        Message2 message = new Message2(cursor);
                        MessageDetail file = new MessageDetail(cursor);
                        if (file.hasValidId()) {
                            message.setFile(file);
                        }

                        messages.add(message);
                    } while (cursor.moveToPrevious());
                }
            }
        } finally {
            // Runs even if building a message throws, so the cursor is not left open.
            if (cursor != null)
                cursor.close();
        }

        // Logs the load time in milliseconds.
        Logger2.logDebug("FileListMessageLoader", "Finished Load Messages File List in Time: " + (System.currentTimeMillis() - start));
        return messages;
    }

    public int getFileType() {
        return fileType;
    }

    @Override
    public List loadInBackground() {
        return loadMessages();
    }
}
