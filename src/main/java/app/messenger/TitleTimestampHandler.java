/*
 * Inserts a type 5 Message2 through insertRoomOut for the room given by the holder's title, using
 * the holder's subtitle as the user key and its timestamp as the create date. Nothing is stored
 * when there is no active account or when the subtitle matches the active account's user key.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class TitleTimestampHandler extends MessengerServiceRef<TitleTimestampHolder> {
	public TitleTimestampHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(TitleTimestampHolder packet) {
		if (packet == null) {
			return;
		}

		Account activeAccount = AccountStore.findActive(getContext());
		if (activeAccount == null) {
			return;
		}

		String userKey = packet.getSubtitle();
		// The subtitle must not be null here, since equals is called on it.
		if (!userKey.equals(activeAccount.getUserKey())) {
			Message2 message = new Message2();
			message.setType(5);
			message.setCreateDate(packet.getTimestamp());
			message.setUserKey(packet.getSubtitle());

			ChatDataAccess chatData = ChatDataAccess.getInstance();
			chatData.insertRoomOut(getContext(), packet.getTitle(), message);
		}
	}
}
