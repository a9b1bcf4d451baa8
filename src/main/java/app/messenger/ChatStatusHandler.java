/*
 * Reacts to a status timestamp from the service. A positive timestamp asks for new data. A zero
 * timestamp while the service is busy clears the busy flag and requests the user list for the
 * current account; negative values do nothing.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class ChatStatusHandler extends MessengerServiceRef<LongHolder> {
	
	public ChatStatusHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(LongHolder result) {
		if (result == null) return;
		if (result.getTimestamp() > 0) {
			NewDataRequest req = new NewDataRequest();
			sendPacket(req);
		}
		else if (getService().busy && result.getTimestamp() == 0) {
			getService().busy = false;
			Account account = AccountStore.getCurrentAccount(getContext());
			// Without a current account there is no user key to send, so busy stays cleared and no
			// request goes out.
			if (account == null) {
				return;
			}
			UserListRequest packetOut = new UserListRequest(getAccountInfo().getIp(), account.getUserKey());
			sendPacket(packetOut);
		}
		
	}

}
