/*
 * On a duplicate-session event, stops the messenger service and then broadcasts the
 * SESSION_DUPLICATE action; the event data is ignored.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SessionDuplicateHandler extends MessengerServiceRef<EmptyResult> {

    public SessionDuplicateHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(EmptyResult data) {
        MessengerCenterService.stopService(getContext());
        broadcastIntent(new Intent("com.miraria.globalmessenger.action.SESSION_DUPLICATE"));
    }

}
