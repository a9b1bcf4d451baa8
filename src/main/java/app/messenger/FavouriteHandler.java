/*
 * Applies a favourite add or remove response to the local roster provider. handle accepts only
 * results with a positive status code and maps mode "ADD" to an insert and "DEL" to a delete; any
 * other mode does nothing. Target "U" selects the user operation and any other target the group
 * one.
 */
package app.messenger;

import android.net.Uri;

import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class FavouriteHandler extends MessengerServiceRef<FavoriteResponse> {

    public FavouriteHandler(MessengerCenterService service) {
        super(service);
    }

    /**
     * The roster URI with the key appended identifies the entry, and the query flag tells the
     * provider which delete to run; no selection is passed.
     */
    private void deleteFavourite(String key, boolean isUser) {
        Uri baseUri = Uri.withAppendedPath(RosterUser.rosterUri, key);
        Uri uri;
        if (isUser) {
            uri = baseUri.buildUpon().appendQueryParameter("delete_user_favourite_with_key", "true").build();
        } else {
            uri = baseUri.buildUpon().appendQueryParameter("delete_group_favourite_with_key", "true").build();
        }

        this.getContext().getContentResolver().delete(uri, null, null);
    }

    @Override
    public void handle(FavoriteResponse result) {
        if (result != null && result.getStatusCode() > 0) {
            String key = result.getKey();
            String type = result.getTarget();
            String action = result.getMode();
            if (action.equals("ADD")) {
                this.insertFavourite(key, type.equals("U"));
            } else if (action.equals("DEL")) {
                this.deleteFavourite(key, type.equals("U"));
            }
        }

    }

    private void insertFavourite(String key, boolean isUser) {
        Uri baseUri = Uri.withAppendedPath(RosterUser.rosterUri, key);
        Uri uri;
        if (isUser) {
            uri = baseUri.buildUpon().appendQueryParameter("insert_user_favourite_with_key", "true").build();
        } else {
            uri = baseUri.buildUpon().appendQueryParameter("insert_group_favourite_with_key", "true").build();
        }

        // The insert passes no values; the key in the path and the query flag carry everything the
        // provider needs.
        this.getContext().getContentResolver().insert(uri, null);
    }
}
