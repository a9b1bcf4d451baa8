/*
 * Runs with the parsed reply and does nothing unless the status code is positive and a context is
 * available. The two steps are independent. A room key together with a message number clears the
 * bookmark flag on that message, and a bookmark key removes the stored bookmark row. One reply may
 * therefore trigger either step or both.
 */
package app.messenger;

import android.content.ContentValues;

import com.miraria.globalmessenger.client.packetver2.StringIds;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * USER/BOOKMARKDEL reply: on success the bookmarked message loses its bookmark and the stored
 * bookmark-list row under that key is removed.
 */
public class BookmarkDeleteHandler extends MessengerServiceRef<StringIds> {

    public BookmarkDeleteHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(StringIds result) {
        if (result == null || result.getStatusCode() <= 0 || getContext() == null) {
            return;
        }
        if (result.getRoomKey() != null && result.getValue() != null) {
            ContentValues values = new ContentValues();
            values.put("msg_is_bookmark", 0);
            // The key is cleared to an empty string, not null.
            values.put("msg_bookmark_key", "");
            ChatDataAccess.getInstance().updateMessageByNumberKey(getContext(), result.getRoomKey(), result.getValue(), values);
        }
        if (result.getKey() != null) {
            // Keyed by the bookmark key alone; the room is not needed for this removal.
            ChatDataAccess.getInstance().deleteMessageByBookmarkKey(getContext(), result.getKey());
        }
    }
}
