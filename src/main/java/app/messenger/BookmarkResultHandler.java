/*
 * Runs with the parsed reply and ignores it unless the status is positive and the room key,
 * message number and context are all present. The update sets msg_is_bookmark to 1 and stores the
 * bookmark key, which BookmarkDeleteHandler later clears.
 */
package app.messenger;

import android.content.ContentValues;

import com.miraria.globalmessenger.client.packetver2.StringIds;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * USER/BOOKMARKADD reply: on success the message with the returned number in that room is
 * marked as bookmarked under the returned bookmark key.
 */
public class BookmarkResultHandler extends MessengerServiceRef<StringIds> {

    public BookmarkResultHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(StringIds result) {
        if (result == null || result.getStatusCode() <= 0 || result.getRoomKey() == null
                || result.getValue() == null || getContext() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msg_is_bookmark", 1);
        // getKey is not checked, so the bookmark key is stored exactly as the reply gives it, null
        // included.
        values.put("msg_bookmark_key", result.getKey());
        ChatDataAccess.getInstance().updateMessageByNumberKey(getContext(), result.getRoomKey(), result.getValue(), values);
    }
}
