/*
 * Marks a message as read when a read notice arrives. It updates the room's message URI, flagged
 * by a query parameter, with the notice's number key and user key as values, and leaves the
 * selection to the provider. A null notice is ignored.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.TagValuePair;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class MessageReadHandler extends MessengerServiceRef<TagValuePair> {

	public MessageReadHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(TagValuePair read) {
		if (read != null) {
			Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, read.getRoomKey());
			ContentValues values = new ContentValues();
			values.put("msg_numberKey", read.getNumberKey());
			values.put("msg_userKey", read.getUserKey());
			uri = uri.buildUpon().appendQueryParameter("update_a_message_read_by_room_key_user_key_number_key_ver2", "true").build();
			getService().getContentResolver().update(uri, values, null, null);
		}
	}

}
