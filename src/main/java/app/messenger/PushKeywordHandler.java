/*
 * Handles the reply to a push keyword request. A positive status saves the keyword for the room.
 * Every non-null packet, success or not, is followed by a completion broadcast that carries the
 * status code.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.PushKeywordPacket;
import com.miraria.globalmessenger.provider.KeywordEntry;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class PushKeywordHandler extends MessengerServiceRef<PushKeywordPacket> {

    public PushKeywordHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(PushKeywordPacket packet) {
        if (packet == null) {
            return;
        }

        if (packet.getStatusCode() > 0) {
            // The room key fills both the first and the third constructor argument.
            KeywordEntry item = new KeywordEntry(packet.getRoomKey(), packet.getKeyword(), packet.getRoomKey());
            KeywordStore.getInstance().saveKeyword(getContext(), item);
        }

        // The broadcast is sent for every status with general type 1, and the raw status code is
        // the result, so receivers can tell failure apart.
        Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.push_keyword_completed");
        intent.putExtra("com.miraria.globalmessenger.extra.msg.general_type", 1);
        intent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", packet.getStatusCode());

        broadcastIntent(intent);
    }

}
