/*
 * Runs for each COMPANYGROUP push and changes one group record through the roster content
 * provider, choosing the operation from the mode string.
 */
package app.messenger;

import android.net.Uri;

import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * Old-protocol COMPANYGROUP push: CompanyGroupParser keeps the MODE in the result's name and the
 * one group of the element as its provider. ADD inserts the group record, DEL removes it, as
 * GroupRecordHandler2 does for the newer protocol.
 */
public class GroupRecordHandler extends MessengerServiceRef<CompanyGroupResult> {

    public GroupRecordHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(CompanyGroupResult result) {
        if (result == null || result.getProvider() == null || getContext() == null) {
            return;
        }
        KeywordGroup group = result.getProvider();
        // ADD inserts the group's own content values without checking its key.
        if ("ADD".equals(result.getName())) {
            Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("insert_group_record", "true").build();
            getContext().getContentResolver().insert(uri, group.toContentValues());
        } else if ("DEL".equals(result.getName()) && group.getKey() != null) {
            // The key becomes a path segment of the roster Uri, and the query parameter marks the
            // delete as one of a group record.
            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, group.getKey()).buildUpon()
                    .appendQueryParameter("delete_group_record", "true").build();
            getContext().getContentResolver().delete(uri, null, null);
        }
    }
}
