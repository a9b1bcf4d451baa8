/*
 * On a positive status, deletes the group whose key is the packet's text. The key is appended to
 * the roster URI under the "delete_group_record" flag and sent as a provider delete. Other
 * statuses leave the provider untouched.
 */
package app.messenger;

import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.TextItem;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class GroupDeleteHandler extends MessengerServiceRef<TextItem> {

    public GroupDeleteHandler(MessengerCenterService s) {
        super(s);
    }

    @Override
    public void handle(TextItem p) {

        if (p.getStatusCode() > 0) {
            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, p.getText()).buildUpon()
                    .appendQueryParameter("delete_group_record", "true").build();
            getContext().getContentResolver().delete(uri, null, null);

        }


    }
}
