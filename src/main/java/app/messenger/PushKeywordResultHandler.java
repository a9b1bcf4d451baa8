package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.TextValuePacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class PushKeywordResultHandler extends MessengerServiceRef<TextValuePacket> {
	public PushKeywordResultHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(TextValuePacket packet) {
		if (packet == null) {
			return;
		}

		int statusCode = packet.getStatusCode();
		// The keyword (its id is the packet's value) is deleted only for a positive status, but
		// completion is broadcast for every status so listeners always get the result.
		if (statusCode > 0) {
			// delete keyword
			KeywordStore.getInstance().deleteKeyword(getContext(), packet.getValue());
		}

		Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.push_keyword_completed");
		intent.putExtra("com.miraria.globalmessenger.extra.msg.general_type", 2);
		intent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", statusCode);
		broadcastIntent(intent);
	}
}
