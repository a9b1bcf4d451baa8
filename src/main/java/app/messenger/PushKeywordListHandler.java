/*
 * Handles the push keyword list reply. A positive status stores the listed keywords through
 * KeywordStore, and every non-null reply is then announced by a broadcast carrying the status, so
 * waiting screens learn the outcome either way. A null reply sends nothing.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.ItemListPacket2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * Saves push keywords from a list result and broadcasts completion.
 */
public class PushKeywordListHandler extends MessengerServiceRef<ItemListPacket2> {
    public PushKeywordListHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ItemListPacket2 result) {

        if (result != null) {
            // Keywords are saved only on a positive status. The broadcast is still sent for any
            // non-null result, carrying the raw status so receivers can detect failure.
            if (result.getStatusCode() > 0) {
                KeywordStore.getInstance().saveKeywords(getContext(), result.getItems());
            }

            Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.push_keyword_completed");
            // The fixed type 3 and the raw status travel as extras, and receivers read the outcome
            // from the general_result extra.
            intent.putExtra("com.miraria.globalmessenger.extra.msg.general_type", 3);
            intent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", result.getStatusCode());

            broadcastIntent(intent);
        }

    }
}
