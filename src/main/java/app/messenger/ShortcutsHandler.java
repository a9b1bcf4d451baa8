/*
 * Stores a received shortcuts response in PreferenceStore under the service's context; a null
 * response is ignored and nothing is written.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.ShortCutsResponse;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.PreferenceStore;

public class ShortcutsHandler extends MessengerServiceRef<ShortCutsResponse> {
	public ShortcutsHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(ShortCutsResponse response) {
		if (response == null) {
			return;
		}
		PreferenceStore.setShortCuts(getContext(), response);
	}
}
