/*
 * Stores the GPS-enabled preference from a status-only reply. A positive status turns it on, and
 * zero or below turns it off. A null reply leaves the preference unchanged.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.NoOpResponse;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.PreferenceStore;

public class ReadStateHandler extends MessengerServiceRef<NoOpResponse> {

    public ReadStateHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(NoOpResponse response) {
        if (response != null) {
            PreferenceStore.setGpsEnabled(getContext(), response.getStatusCode() > 0);
        }
    }

}
