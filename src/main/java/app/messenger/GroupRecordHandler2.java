/*
 * Applies an account message to the roster group record according to its action. MOD requests the
 * user list or, when the message carries an extension, only marks the service busy. DEL deletes
 * the group record for the account's key. ADD behaves like MOD when group records already exist
 * and otherwise inserts the account as the group record. Other actions and a null message do
 * nothing.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.AccountMessage;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class GroupRecordHandler2 extends MessengerServiceRef<AccountMessage> {

	public GroupRecordHandler2(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(AccountMessage account) {
		if (account != null) {
			// equals is called on the action itself, so a null action throws.
			if (account.getAction().equals("MOD")) {
				if (!account.hasExtension()) {
					requestUserList();
				} else {
					getService().busy = true;
				}
			} else if (account.getAction().equals("DEL")) {
				// 그룹 레코드만 삭제됨
				Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, account.getAccount().getKey())
						.buildUpon().appendQueryParameter("delete_group_record", "true").build();
				getService().getContentResolver().delete(uri, null, null);
			} else if (account.getAction().equals("ADD")) {
				if (GroupChecker.hasGroupRecords(getService())) {
					if (!account.hasExtension()) {
						requestUserList();
					} else {
						getService().busy = true;
					}
				} else {
					Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("insert_group_record", "true").build();
					ContentValues values = account.getAccount().toContentValues();
					getService().getContentResolver().insert(uri, values);
				}
			}
		}
	}

}
