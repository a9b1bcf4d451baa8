/*
 * Handles a text reply: when it is non-null and its status code is positive, its text is stored as
 * the session's web auto-login value, while null replies and status codes of zero or below change
 * nothing.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.TextPacket2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

public class NoticeResultHandler extends MessengerServiceRef<TextPacket2> {
    public NoticeResultHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(TextPacket2 result) {
        if (result != null) {
            if (result.getStatusCode() > 0) {
                SessionUtil.setWebAutoLogin(getContext(), result.getText());
            }
        }
    }
}
