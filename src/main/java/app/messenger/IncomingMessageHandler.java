/*
 * Stores an incoming message in the message provider under its room, requests room data when the
 * insert result asks for it, and then posts a notification check. The check plays the notify sound
 * only when the message's room is not the one currently open and the sender is not the active
 * account's user.
 */
package app.messenger;

import android.net.Uri;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

public class IncomingMessageHandler extends MessengerServiceRef<MessageInfo2> {

	public IncomingMessageHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(final MessageInfo2 message) {
		if (message == null) {
			return;
		}

		final String title = message.getTitle();
		// The summary field carries the sender's user key and is also written as the message's
		// user key.
		final String userKey = message.getSummary();

		com.miraria.globalmessenger.provider.Message2 m = new com.miraria.globalmessenger.provider.Message2();
		m.setUserKey(message.getSummary());
		m.setMediaPath(message.getMediaPath());
		// Incoming messages are stored with status 3.
		m.setStatus(3);
		m.setBody(message.getSubtitle());
		// Message kind 2 when the message carries any tags, otherwise 1.
		m.setMessageKind((message.getTags() != null && message.getTags().size() > 0) ? 2 : 1);

		// The title serves as the room key in the insert path and is later compared with the open
		// room.
		Uri uri = Uri.withAppendedPath(com.miraria.globalmessenger.provider.Message2.CONTENT_URI, title);
		uri = uri.buildUpon().appendQueryParameter("insert_message_text", "true").build();

		Uri inserted = getContext().getContentResolver().insert(uri, m.toContentValues());
		// A non-empty response_param on the returned Uri triggers a ChatRoomRequest for this room.
		String qp = inserted.getQueryParameter("response_param");
		if (!TextUtils.isEmpty(qp)) {
			sendPacket(new ChatRoomRequest(title));
		}

		// Posted so that the session and account lookups and the sound run through the service's
		// post queue, after the insert.
		post(new Runnable() {
			@Override
			public void run() {
				String mostRecentOpen = SessionUtil.getRoomKey(getContext());

				// An empty stored room key means no room is open, so a notification is allowed.
				if (mostRecentOpen.equals("") || !mostRecentOpen.equals(title)) {
					if (getService() != null) {
						GlobalMessenger app = (GlobalMessenger)getService().getApplication();

						if (app != null) {
							String currentUser = "";
							Account active = AccountStore.getActiveAccount(getContext());
							currentUser = active != null ? active.getUserKey() : "";

							if (!currentUser.equals(userKey)) {
								app.notifyUser(R.raw.notify);
							}
						}
					}
				}
			}
		});
	}
}
