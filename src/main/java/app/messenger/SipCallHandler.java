/*
 * Starts SIP voice or video calls. handle serves server notices: it collects the active account's
 * SIP credentials, the voice server address, port and transport, and the caller's contact label,
 * then on a posted runnable prepares SipController. It opens the call screen when SIP is
 * available; otherwise it reports the request through sendSipResult. startSipCall does the same
 * for a call started from an activity on its UI thread, with no availability check.
 */
package app.messenger;

import android.app.Activity;

import com.miraria.globalmessenger.client.packetver2.MemberInfo;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.ui.screen.sip.MirariaSipActivity;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.SessionUtil;

public class SipCallHandler extends MessengerServiceRef<MemberInfo> {

	public SipCallHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(final MemberInfo envelope) {
		if (envelope == null) {
			return;
		}

		Account active = AccountStore.getActiveAccount(getContext());
		// Without an active account there are no SIP credentials, so nothing happens.
		if (active == null) {
			return;
		}

		// The contact may be missing; the label then falls back to an empty string.
		final RosterUser contact = ContactProviderHelper.getInstance().queryContactByUserKey(getContext(), envelope.getUserKey());
		final String sipNumber = active.getSipNumber();
		final String sipPassword = active.getSipPassword();

		// Settings are read before posting, so the runnable uses the captured values.
		VoiceIPServer ipServer = SessionUtil.getVoiceIPServer(getContext());
		final String sipIp = ipServer.getSipIP(getContext());
		final int sipPort = ipServer.getSipPort();
		final boolean udp = ipServer.isUDP();

		post(new Runnable() {
			@Override
			public void run() {
				// prepareCall runs before the availability check on each notice.
				SipController.getInstance().prepareCall(getContext());

				if (SipController.getInstance().isSipAvailable(getContext())) {
					// The sip key goes in the argument position where startSipCall passes
					// groupName; the fixed 2 is used in both places.
					MirariaSipActivity.startSipIntent(getContext(), true, sipIp, sipPort, envelope.getUserKey(), contact == null ? "" : contact.getContactLabel(getContext()), udp, sipNumber, sipPassword, "", envelope.getSipKey(), 2, envelope.isVideoEnabled(), envelope.getPhone());
				} else {
					// When SIP is unavailable, the same user key, label, sip key and phone are
					// sent back as a result instead of opening the call screen.
					SipRequestData rd = new SipRequestData(envelope.getUserKey(), contact == null ? "" : contact.getContactLabel(getContext()), envelope.getSipKey(), 2);
					rd.setExtraInfo(envelope.getPhone());
					MessengerCenterService.sendSipResult(getContext(), rd);
				}
			}
		});
	}

	/**
	 * Reads the account and server settings on the calling thread and only opens the call screen
	 * on the UI thread. It returns silently without an active account.
	 */
	public static void startSipCall(final Activity activity, final String userKey, final String groupName, final boolean isVideo, final String extraInfo) {
		Account active = AccountStore.getActiveAccount(activity);
		if (active == null) {
			return;
		}

		final RosterUser contact = ContactProviderHelper.getInstance().queryContactByUserKey(activity, userKey);
		final String sipNumber = active.getSipNumber();
		final String sipPassword = active.getSipPassword();

		VoiceIPServer ipServer = SessionUtil.getVoiceIPServer(activity);
		final String sipIp = ipServer.getSipIP(activity);
		final int sipPort = ipServer.getSipPort();
		final boolean udp = ipServer.isUDP();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String name = "";
				if (contact != null) {
					name = contact.getContactLabel(activity);
				}
				MirariaSipActivity.startSipIntent(activity, true, sipIp, sipPort, userKey, name, udp, sipNumber, sipPassword, "", groupName, 2, isVideo, extraInfo);
			}
		});
	}
}
