/*
 * Loads the photo messages around an anchor message in one room for a background loader. Two
 * queries keyed on the anchor's create date, one with "begin" and one with "end", are read row by
 * row into Message2 objects, with the anchor placed between the two result sets. The list is empty
 * when the room key is empty or the anchor is null.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.util.Logger2;

import java.util.List;
import java.util.Vector;

public class PhotoMessageLoader<E> extends BaseLoader {

    private String roomKey;
    private Message2 anchorMessage;

    public PhotoMessageLoader(Context context, String roomKey, Message2 anchorMessage) {
        super(context);
        this.roomKey = roomKey;
        this.anchorMessage = anchorMessage;
    }

    private List loadMessages() {
        long startTime = System.currentTimeMillis();
        Vector<Message2> messages = new FileItemList();
        if (!TextUtils.isEmpty(this.roomKey) && this.anchorMessage != null) {
            Cursor endCursor = null;
            Cursor beginCursor = null;
            try {
                beginCursor = ChatDataAccess.getInstance().queryPhotoFiles(this.getContext(), this.roomKey, this.anchorMessage.getCreateDate(), 100, "begin");
                // Rows are read from last to first, so each set enters the list in reverse of the
                // cursor's order; a null or empty cursor adds nothing.
                if (beginCursor != null && beginCursor.moveToLast()) {
                    do {
                        Message2 message = new Message2(beginCursor);
                        MessageDetail detail = new MessageDetail(beginCursor);
                        // File details are attached only when the row's detail has a valid id;
                        // otherwise the message has no file set.
                        if (detail.hasValidId()) {
                            message.setFile(detail);
                        }

                        messages.add(message);
                    } while (beginCursor.moveToPrevious());
                }
            } finally {
                // Closed in finally so a failure while reading rows still releases the cursor.
                if (beginCursor != null) {
                    beginCursor.close();
                }
            }

            // The anchor itself is not queried; the caller's object is inserted between the two
            // sets.
            messages.add(this.anchorMessage);
            try {
                endCursor = ChatDataAccess.getInstance().queryPhotoFiles(this.getContext(), this.roomKey, this.anchorMessage.getCreateDate(), 100, "end");
                if (endCursor != null && endCursor.moveToLast()) {
                    do {
                        Message2 message = new Message2(endCursor);
                        MessageDetail detail = new MessageDetail(endCursor);
                        if (detail.hasValidId()) {
                            message.setFile(detail);
                        }

                        messages.add(message);
                    } while (endCursor.moveToPrevious());
                }
            } finally {
                if (endCursor != null) {
                    endCursor.close();
                }
            }

            Logger2.logInfo("PhotoMessageLoader", "Finished Load Messages File List in Time: " + (System.currentTimeMillis() - startTime));
            return messages;
        }

        return messages;
    }

    @Override
    public List loadInBackground() {
        return this.loadMessages();
    }
}
