/*
 * Handles a server reply that lists user keys for the folder named by the packet title. When the
 * status is positive, it removes those users from that folder through the roster content provider
 * in a single bulk call.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.StringListPacket;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class FolderUserDeleteHandler extends MessengerServiceRef<StringListPacket> {

    public FolderUserDeleteHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(StringListPacket stringListPacket) {
        // Replies with a status of zero or below change nothing.
        if (stringListPacket.getStatusCode() > 0) {
            // Each key in the list gets one ContentValues entry under "uUserKey", in list order.
            // An empty list produces an empty array.
            ContentValues[] cvs = new ContentValues[stringListPacket.getValues().size()];
            for (int i = 0; i < stringListPacket.getValues().size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("uUserKey", stringListPacket.getValues().get(i));
                cvs[i] = cv;
            }
            // bulkInsert on this URI removes the listed users from the folder
            final Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, stringListPacket.getTitle()).
                    buildUpon().appendQueryParameter("delete_multi_user_in_folder", "true").build();
            getContext().getContentResolver().bulkInsert(uri, cvs);
        }
    }
}
