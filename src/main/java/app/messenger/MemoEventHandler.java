/*
 * Turns each non-null memo into a message notification whose bundle has type "memo" and the text
 * "title:content", for example "Lunch:Noon at the lobby"; a null title or content appears as the
 * word null.
 */
package app.messenger;

import android.os.Bundle;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;

public class MemoEventHandler extends MessengerServiceRef<MemoMessage> {

	public MemoEventHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(MemoMessage memo) {
		if(memo != null){
			Bundle bundle = new Bundle();
			bundle.putString("type", "memo");
			bundle.putString("msg", memo.getTitle() + ":" + memo.getContent());
			NotificationHelper.showMessageNotificationWithChannel(getService(), bundle);
		}
	}

}
