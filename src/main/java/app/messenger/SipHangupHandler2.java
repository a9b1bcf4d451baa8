/*
 * Handles a hangup notice for a SIP call. It acts only when the notice's phone matches the SIP key
 * stored in CallStateStore: it stops the SIP service, broadcasts a hangup intent carrying a
 * SipRequestData built from the notice, and refreshes the room list and files when there is a room
 * key. If an account is signed in and the notice's email is not the own user key, it then shows a
 * busy toast when the stored recipient is the own user. Otherwise it shows a missed-call
 * notification for the matching contact.
 */
package app.messenger;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.packetver2.ContactInfo;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.lib.pjsipclient.util.CallStateStore;

public class SipHangupHandler2 extends MessengerServiceRef<ContactInfo> {

	public SipHangupHandler2(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(ContactInfo entity) {
		String destinationSipKey = CallStateStore.getSipKey(getService());
		// A null stored SIP key throws here; notices for any other call are ignored.
		if (destinationSipKey.equals(entity.getPhone())) {
			SipController.getInstance().stopSipService(getService());

			Intent sipHangupIntent = new Intent("com.miraria.globalmessenger.action.broadcast.sip.hangup.call");
			SipRequestData requestData = new SipRequestData(entity.getEmail(), entity.getUserKey(), entity.getPhone());
			requestData.setRoomKey(entity.getRoomKey());
			sipHangupIntent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", requestData);

			// The intent is sent twice: first through broadcastIntent, then through sendBroadcast
			// after setPackage limits it to this app.
			broadcastIntent(sipHangupIntent);
			sipHangupIntent.setPackage(getService().getPackageName());
			sendBroadcast(sipHangupIntent);
			if (!TextUtils.isEmpty(requestData.getRoomKey())) {
				MessengerCenterService.sendRoomList(getService());
				MessengerCenterService.requestFiles(getService(), requestData.getRoomKey(), 0L, "", 20, "TRUE");
			}

			Account account = AccountStore.getAccount(getService());
			if (account != null) {
				String destinationName = entity.getEmail();
				boolean ownEntry = false;

				// When the sender is the current user, the other party is taken from getUserKey() (TO_USERKEY),
				// and no notification follows.
				if (destinationName.equals(account.getUserKey())) { // the own user is the first party
					destinationName = entity.getUserKey();
					ownEntry = true;
				}

				if (!ownEntry) {
					// The recipient and the video flag come from the stored call state, not from
					// the notice.
					String toUserName = CallStateStore.getToUserKey(getService()); 
					boolean isVideoCall = CallStateStore.isSipVideoCall(getService()); 
					if (toUserName.equals(account.getUserKey())) { 
						post(new Runnable() {
							public void run() {
								Toast.makeText(getService(), R.string.call_state_busy, Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						RosterUser rosterUser = ContactProviderHelper.getInstance().queryContactByUserKey(getService(), destinationName);
						// No notification is shown when the other party is not among the local
						// contacts.
						if (rosterUser != null) { 
							NotificationHelper.showCallNotification(getService(), 1,
									getService().getString(R.string.call_state_miss_call), rosterUser.getDisplayLabel(getService()), isVideoCall,
									entity.getRoomKey(), rosterUser.getUserKey());
						}
					}
				}
			}
		}
	}

}
