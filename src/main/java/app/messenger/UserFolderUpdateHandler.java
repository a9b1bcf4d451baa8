/*
 * Handles the server's reply to a folder-membership update. On success, it bulk-inserts one row
 * per returned user key into the roster provider under the folder's URI. It then broadcasts the
 * update_user_to_folder action with a general result of "1". On failure, it broadcasts the same
 * action with "0".
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.FolderUpdateResponse;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class UserFolderUpdateHandler extends MessengerServiceRef<FolderUpdateResponse> {

    public UserFolderUpdateHandler(MessengerCenterService conn) {
        super(conn);
    }

    @Override
    public void handle(FolderUpdateResponse responsePacket) {
        // Only a positive status code counts as success; zero and negative codes take the failure
        // branch.
        if(responsePacket.getStatusCode() > 0) {
            // Each ContentValues holds just the user key under uUserKey, in the same order as the
            // reply's key list.
            ContentValues[] values = new ContentValues[responsePacket.getUserKeys().size()];
            ContentValues value;
            for (int i = 0; i < responsePacket.getUserKeys().size(); i++) {
                value = new ContentValues();
                value.put("uUserKey", (String) responsePacket.getUserKeys().get(i));
                values[i] = value;
            }

            // The folder key is appended to the roster URI, and the update_batch_user_in_folder
            // query flag is added to tell the provider this is a batch folder update.
            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, responsePacket.getFolderKey()).buildUpon().appendQueryParameter("update_batch_user_in_folder", "true").build();
            getService().getContentResolver().bulkInsert(uri, values);
            Intent intent = new Intent("com.miraria.globalmessenger.update_user_to_folder");
            intent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", "1");
            broadcastIntent(intent);
        } else {
            // Listeners receive the same action in both branches and tell the outcomes apart only
            // by the result extra.
            Intent intent = new Intent("com.miraria.globalmessenger.update_user_to_folder");
            intent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", "0");
            broadcastIntent(intent);
        }

    }
}
