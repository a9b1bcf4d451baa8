/*
 * Handles a folder-creation response. On a positive status it stores the new folder as a favourite
 * KeywordGroup of type 1 through the roster content provider and broadcasts success with the
 * folder key. Otherwise it broadcasts failure with no key.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.TagValueItem;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class FolderCreateHandler extends MessengerServiceRef<TagValueItem> {

	public FolderCreateHandler(MessengerCenterService svc) {
		super(svc);
	}

	@Override
	public void handle(TagValueItem result) {
		if (result.getStatusCode() > 0) {
			KeywordGroup group = new KeywordGroup();
			group.setKey(result.getFolderKey());
			group.setAlias(result.getFolderName());
			// The single folder name fills the alias, the short name and the full name alike.
			group.setShortName(result.getFolderName());
			group.setFullName(result.getFolderName());
			group.setPrimaryKey(result.getParentKey());
			group.setType(1);
			group.setFavourite(true);
			final Uri uri = RosterUser.rosterUri.buildUpon()
				.appendQueryParameter("insert_or_update_user_folder", "true")
				.build();
			ContentValues values = group.toContentValues();
			// The row is inserted before the success broadcast is sent, so receivers of the
			// broadcast can already query the new folder.
			getService().getContentResolver().insert(uri, values);
			Intent intent = new Intent("com.miraria.globalmessenger.folder_create");
			// The general result extra is the string "1" on success and "0" on failure, not a
			// boolean.
			intent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", "1");
			intent.putExtra("com.miraria.globalmessenger.extra.folder_key.value", result.getFolderKey());
			broadcastIntent(intent);
		} else {
			Intent intent = new Intent("com.miraria.globalmessenger.folder_create");
			intent.putExtra("com.miraria.globalmessenger.extra.msg.general_result", "0");
			broadcastIntent(intent);
		}
	}

}
