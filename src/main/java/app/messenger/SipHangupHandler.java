/*
 * Handles a hang-up packet for the current call. Only when the packet's fourth field equals the
 * stored SIP key does it stop ringing, build request data from the packet's fields, and send a
 * hang-up broadcast both in-process and to the app's own package. When that request names a room,
 * it then asks for the room list and for that room's files.
 */
package app.messenger;

import android.content.Intent;
import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.PacketFields;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.lib.pjsipclient.util.CallStateStore;

public class SipHangupHandler extends MessengerServiceRef<PacketFields> {

	public SipHangupHandler(MessengerCenterService context) {
		super(context);
	}

	@Override
	public void handle(PacketFields param) {
		String sipKey = CallStateStore.getSipKey(getContext());
		if (sipKey.equals(param.getFourth())) {
			SipController.getInstance().stopRinging(getContext());
			Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.sip.hangup.call");
			SipRequestData requestData = new SipRequestData(param.getThird(), param.getSecond(), param.getFourth());
			requestData.setRoomKey(param.getFirst());
			intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", requestData);
			broadcastIntent(intent);

			intent.setPackage(getContext().getPackageName());
			sendBroadcast(intent);

			if (!TextUtils.isEmpty(requestData.getRoomKey())) {
				MessengerCenterService.sendRoomList(getContext());
				MessengerCenterService.requestFiles(getContext(), requestData.getRoomKey(), 0L, "", 20, "TRUE");
			}
		}
	}
}
