/*
 * Applies server contact-change notices by action. MOD, and ADD while GroupChecker reports
 * pending, either set the service busy flag when the notice has an extension or request the full
 * user list. DEL deletes the owner's contact record, and any other ADD inserts it; unrecognized
 * actions are ignored.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.UserInfo;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class ContactSyncHandler3 extends MessengerServiceRef<UserInfo> {

	public ContactSyncHandler3(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(UserInfo user) {
		if (user == null) {
			return;
		}
		
		// getAction is dereferenced directly, so a notice must carry an action.
		if (user.getAction().equals("MOD")) {
			if (user.hasExtension()) {
				// The busy flag defers the user-list request. SyncStateHandler clears it and
				// requests the list when a zero timestamp arrives.
				getService().busy = true;
			} else {
				requestUserList();
			}
		} else if (user.getAction().equals("DEL")) {
			Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, user.getOwner().getUserKey());
			uri = uri.buildUpon().appendQueryParameter("delete_contact_record", "true").build();

			getContext().getContentResolver().delete(uri, null, null);
		} else if (user.getAction().equals("ADD")) {
			if (GroupChecker.isPending(super.getContext())) {
				if (user.hasExtension()) {
					getService().busy = true;
				} else {
					requestUserList();
				}
			} else {
				Uri uri = RosterUser.rosterUri;
				uri = uri.buildUpon().appendQueryParameter("insert_contact_record", "true").build();

				ContentValues cv = user.getOwner().toContentValues();
				// The owner's note is stored under gPKey next to the owner's own values.
				cv.put("gPKey", user.getOwner().getNote());

				getContext().getContentResolver().insert(uri, cv);
			}
		}
	}
}
