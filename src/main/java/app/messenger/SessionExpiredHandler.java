/*
 * On a session-expired message, stops the messenger service first and then broadcasts a
 * SESSION_EXPIRED action. The message contents are ignored.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SessionExpiredHandler extends MessengerServiceRef<DefaultMessageInfo>{

	public SessionExpiredHandler(MessengerCenterService svc) {
		super(svc);
	}

	@Override
	public void handle(DefaultMessageInfo msgInfo) {
		MessengerCenterService.stopService(getService());
		Intent intent = new Intent("com.miraria.globalmessenger.action.SESSION_EXPIRED");
		broadcastIntent(intent);		
	}

}
