/*
 * Handles the result of creating a group SIP call for the current account. When the account itself
 * sent the call, it broadcasts the call request data. Otherwise it gathers the account's SIP
 * credentials and server settings, works out a room name to display, and posts a task that opens
 * the SIP call screen if SIP is available. Nothing happens without a result or a current account.
 */
package app.messenger;

import android.content.Intent;
import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.CreateGroupSipResult;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.ui.screen.sip.MirariaSipActivity;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.lib.pjsipclient.util.CallStateStore;

public class SipCallHandler2 extends MessengerServiceRef<CreateGroupSipResult> {

	public SipCallHandler2(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(final CreateGroupSipResult result) {
		if (result == null) return;
		
		final Account account = AccountStore.getCurrentAccount(getContext());
		if (account == null) return;
		
		// The account's user key must be non-null here or equals throws; a null sender key just
		// takes the else branch.
		if (account.getUserKey().equals(result.getFromUserKey())) {
			Intent incomingCallIntent = new Intent("com.miraria.globalmessenger.sip.receive.call");
			SipRequestData requestData = new SipRequestData();
			requestData.setFromUserKey(result.getFromUserKey());
			requestData.setVideoCall(result.isVideoCall());
			requestData.setGroupSipNumber(result.getGroupSipNumber());
			requestData.setTargetNumber(result.getTargetNumber());
			incomingCallIntent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", requestData);
			broadcastIntent(incomingCallIntent);
			// The same intent goes out locally and globally, so both kinds of receivers get the
			// request data.
			sendBroadcast(incomingCallIntent);
		}
		else {
			final String sipId = account.getSipNumber();
			final String sipPassword = account.getSipPassword();
			final VoiceIPServer voiceIPServer = SessionUtil.getVoiceIPServer(getContext());
			// Every SIP setting is read now and held in finals, so the posted task uses these
			// values even if the settings change before it runs.
			final String sipIp = voiceIPServer.getSipIP(getContext());
			final int sipPort = voiceIPServer.getSipPort();
			final boolean udp = voiceIPServer.isUDP();
			final String targetNumber = result.getTargetNumber();
			final String groupSipNumber = result.getGroupSipNumber();
			ChatDataAccess access = ChatDataAccess.getInstance();
			// Looks up the chat room by group SIP number. With no room, or an empty display name,
			// the name is rebuilt below by joinUserNames from the result's room name.
			ChatRoom room = access.findRoomByGroupNumber(getContext(), groupSipNumber);
			String roomName = "";
			if (room != null) {
				// The ProviderFactory resolves each user key to a contact through
				// ContactProviderHelper; "" is passed as the last argument.
				roomName = room.getDisplayName(getContext(), new ProviderFactory() {
					@Override
					public RosterUser createProvider(String userKey) {
						return ContactProviderHelper.getInstance().queryContactByUserKey(getContext(), userKey);
					}
				}, "");
			}
			if (TextUtils.isEmpty(roomName)) {
				roomName = ChatRoom.joinUserNames(getContext(), new ProviderFactory() {
					@Override
					public RosterUser createProvider(String userKey) {
						return ContactProviderHelper.getInstance().queryContactByUserKey(getContext(), userKey);
					}
				}, result.getRoomName());
			}

			// roomName is reassigned above, so it is not effectively final; this copy lets the
			// anonymous Runnable capture it.
			final String name = roomName;
			post(new Runnable() {
				@Override
				public void run() {
					SipController sipController = SipController.getInstance();
					sipController.prepareCall(getContext());
					if (sipController.isSipAvailable(getContext())) {
						// The call screen opens only when prepareCall leaves SIP available. The
						// arguments are positional, so their order must match startSipIntent.
						MirariaSipActivity.startSipIntent(getContext(), true, sipIp, sipPort, "", name, udp, sipId, sipPassword, "", targetNumber,
								4, result.isVideoCall(), groupSipNumber);
					}
					else {
						String sipkey = CallStateStore.getSipKey(getContext());
						targetNumber.equals(sipkey);
					}
				}
			});
		}
	}

}
