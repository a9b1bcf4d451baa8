/*
 * Turns a memo packet into a message notification. The sender key in the packet's second value is
 * looked up among contacts, and only a known sender produces a notification, whose text is the
 * memo with HTML stripped and the sender's display name in front.
 */
package app.messenger;

import android.os.Bundle;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.client.packetver2.PairResult;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;

public class MemoNotificationHandler extends MessengerServiceRef<PairResult> {
    public MemoNotificationHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(PairResult pkt) {
        if (pkt != null) {
            ContactProviderHelper contactProvider = ContactProviderHelper.getInstance();
            RosterUser user = contactProvider.queryContactByUserKey(getContext(), pkt.getSecond());
            if (user != null) {
                Bundle data = new Bundle();
                data.putString("type", "memo");
                String msg = HangulViewUtils.stripHtml(pkt.getFirst());
                // For a display name "Team" and stripped text "hi", msg becomes "[Team]: hi".
                String attachedMsg = "[" + user.getDisplayName(getContext()) + "]: " + msg;
                data.putString("msg", attachedMsg);
                data.putString("sender", pkt.getSecond());
                NotificationHelper.showMessageNotification(getContext(), data);
            }
        }
    }
}
