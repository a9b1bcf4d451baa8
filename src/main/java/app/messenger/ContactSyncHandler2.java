/*
 * Applies a CompanyUserList to the roster content provider, with one provider call per user. A
 * list without a mode, or a handler without a context, does nothing; any mode other than ADD or
 * DEL skips every user.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;

import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * Old-protocol COMPANYUSER push: a user was added to (ADD, with the full record) or removed from
 * (DEL, key only) the company directory; the roster provider takes the change, as
 * ContactSyncHandler3 does for the newer protocol. The contact's PKEY arrives in the note and is
 * stored as its group key.
 */
public class ContactSyncHandler2 extends MessengerServiceRef<CompanyUserList> {

    public ContactSyncHandler2(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(CompanyUserList list) {
        if (list == null || list.getMode() == null || list.getUsers() == null || getContext() == null) {
            return;
        }
        for (RosterUser user : list.getUsers()) {
            // The mode is checked for each user, but it is the same for the whole list.
            if ("ADD".equals(list.getMode())) {
                Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("insert_contact_record", "true").build();
                ContentValues values = user.toContentValues();
                // Stored under gPKey, in addition to the user's own values.
                values.put("gPKey", user.getNote());
                getContext().getContentResolver().insert(uri, values);
            } else if ("DEL".equals(list.getMode())) {
                // Only the user key is needed to delete, matching the key-only DEL records.
                Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, user.getUserKey()).buildUpon()
                        .appendQueryParameter("delete_contact_record", "true").build();
                getContext().getContentResolver().delete(uri, null, null);
            }
        }
    }
}
