/*
 * Turns a received four-field packet into the incoming-call broadcast. The packet's fields go into
 * a SipRequestData sent under the same action and extra key that SipCallHandler2 uses.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.FourFieldInfo;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SipIncomingCallHandler extends MessengerServiceRef<FourFieldInfo>{
		
	public SipIncomingCallHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(FourFieldInfo result) {
		if (result == null) return;
		
		Intent incomingCallIntent = new Intent("com.miraria.globalmessenger.sip.receive.call");
		// The constructor takes the third, second and fourth fields in that order. The second
		// field is also stored as the message room key below, and the packet's ignored flag marks
		// the call as video.
		SipRequestData requestData = new SipRequestData(result.getThird(), result.getSecond(), result.getFourth());
		requestData.setVideoCall(result.isIgnoredFlag());
		requestData.setMsgRoomKey(result.getSecond());
		incomingCallIntent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", requestData);
		// The intent goes out both locally and globally (the call screen listens globally),
		// matching SipCallHandler2.
		broadcastIntent(incomingCallIntent);
		sendBroadcast(incomingCallIntent);
	}

}
