/*
 * Applies a key/value nickname push to the local roster through ContactProviderHelper.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.KeyValue;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * USER/NICKNAME push: NicknameRequest.NicknameParser puts NAME in the key and USERKEY in the
 * value; the roster row of that user takes the new nickname.
 */
public class NicknameHandler2 extends MessengerServiceRef<KeyValue> {

    public NicknameHandler2(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(KeyValue packet) {
        // The roles are reversed from NicknameHandler. The value is the user key and must be
        // present; the key is the name and becomes "" when it is null.
        if (packet != null && packet.getValue() != null && getContext() != null) {
            ContactProviderHelper.getInstance().updateContactNickName(getContext(),
                    packet.getKey() == null ? "" : packet.getKey(), packet.getValue());
        }
    }
}
