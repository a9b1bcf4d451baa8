/*
 * Applies a packet of key-value pairs to the roster, using each key as a user key and each value
 * as that user's nickname. All rows go to the content resolver in one bulkInsert on the roster URI
 * flagged with update_contact_with_user_key.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.KeyValueListPacket;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class ContactUpdateHandler extends MessengerServiceRef<KeyValueListPacket> {
    public ContactUpdateHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(KeyValueListPacket first) {
        // A null or empty packet sends nothing to the provider.
        if (first != null && (first.getItems().size()) > 0) {
            ContentValues[] values = new ContentValues[first.getItems().size()];
            for (int i = 0; i < values.length; i++) {
                KeyValueListPacket.KeyValueItem item = (KeyValueListPacket.KeyValueItem) first.getItems().get(i);
                ContentValues value = new ContentValues();
                value.put("uUserKey", item.getKey());
                value.put("uNickName", item.getValue());
                values[i] = value;
            }

            Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("update_contact_with_user_key", "true").build();
            getContext().getContentResolver().bulkInsert(uri, values);
        }
    }
}
