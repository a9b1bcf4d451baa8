/*
 * Handles the server's reply to adding users to a folder: on success it stores the listed user
 * keys under the folder in the roster provider, then broadcasts a result of "1". On failure it
 * broadcasts "0". Listeners tell the outcomes apart only by the general-result extra on the same
 * action.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.KeywordListPacket;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class AddUserToFolderHandler extends MessengerServiceRef<KeywordListPacket> {
    public AddUserToFolderHandler(MessengerCenterService context) {
        super(context);
    }

    @Override
    public void handle(KeywordListPacket keywordListPacket) {
        // Any status code above zero counts as success. Zero or a negative code skips the database
        // write and falls through to the failure broadcast.
        if (keywordListPacket.getStatusCode() > 0) {
            int i;
            ContentValues user;
            // Builds one row per user key of the packet, stored as uUserKey.
            ContentValues[] insertValues = new ContentValues[keywordListPacket.getUserKeys().size()];
            for (i = 0; i < keywordListPacket.getUserKeys().size(); i++) {
                user = new ContentValues();
                user.put("uUserKey", (String) keywordListPacket.getUserKeys().get(i));
                insertValues[i] = user;
            }
            // The folder name is appended as a path segment, and the query flag selects the
            // provider's multi-user folder insert. For example, three keys become three rows in
            // one bulkInsert call.
            getContext().getContentResolver().bulkInsert(Uri.withAppendedPath(RosterUser.rosterUri, keywordListPacket.getName()).buildUpon().appendQueryParameter("insert_multi_user_in_folder", "true").build(), insertValues);
            Intent tempIntent = new Intent("com.miraria.globalmessenger.add_user_to_folder");
            tempIntent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", "1");
            broadcastIntent(tempIntent);
            return;
        }
        Intent tempIntent = new Intent("com.miraria.globalmessenger.add_user_to_folder");
        tempIntent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", "0");
        broadcastIntent(tempIntent);
    }
}
