/*
 * Mirrors favourite changes pushed by the server into the roster provider. A packet with a
 * positive status carries a key, mode and target. ADD and DEL become an insert or delete on a
 * roster URI built from the key and flagged as a user or group favourite. MOD either marks the
 * service busy or asks for the user list again.
 */
package app.messenger;

import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.TripleResult;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class FavouriteSyncHandler extends MessengerServiceRef<TripleResult> {
    public FavouriteSyncHandler(final MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(TripleResult first) {
        // A status of 0 or below is ignored entirely.
        if (first != null && first.getStatusCode() > 0) {
            // The triple's order is key, mode, target, so the mode is the second item and the
            // target is the third.
            String key = first.getFirst();
            String target = first.getThird();
            String mode = first.getSecond();
            if (mode.equals("ADD"))
                insertFavourite(key, target.equals("U"));
            else if (mode.equals("DEL"))
                deleteFavourite(key, target.equals("U"));
            else if (mode.equals("MOD")) {
                if (first.hasExtension()) {
                    // When an extension is attached, no list request is made here; only the
                    // service's busy flag is set.
                    getService().busy = true;
                } else {
                    requestUserList();
                }
            }
        }
    }

    private void deleteFavourite(String key, boolean user) {
        // The key becomes a path segment of the roster URI, and the query flag tells the provider
        // whether a user or a group favourite is meant.
        Uri rosterBaseUri = Uri.withAppendedPath(RosterUser.rosterUri, key);
        Uri deleteUri = null;
        if (user) {
            deleteUri = rosterBaseUri.buildUpon().appendQueryParameter("delete_user_favourite_with_key", "true").build();
        } else {
            deleteUri = rosterBaseUri.buildUpon().appendQueryParameter("delete_group_favourite_with_key", "true").build();
        }
        getContext().getContentResolver().delete(deleteUri, null, null);
    }

    private void insertFavourite(String key, boolean user) {
        Uri rosterBaseUri = Uri.withAppendedPath(RosterUser.rosterUri, key);
        Uri insertUri = null;
        if (user) {
            insertUri = rosterBaseUri.buildUpon().appendQueryParameter("insert_user_favourite_with_key", "true").build();
        } else {
            insertUri = rosterBaseUri.buildUpon().appendQueryParameter("insert_group_favourite_with_key", "true").build();
        }
        // No values are passed, because the key in the path and the flag carry everything.
        getContext().getContentResolver().insert(insertUri, null);
    }
}
