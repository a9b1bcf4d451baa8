/*
 * Lets the user pick a contact, a room or a group of contacts to receive the file or text
 * described by the RoomInfo extra, then sends it there. A ContactSearchFragment shows the choices
 * and reports back through SearchListener. A contact or room pick becomes a MessageItem2 shown in
 * a QuickForwardDialog, while a group chosen in InviteContactActivity returns through
 * onActivityResult and is forwarded at once. onForwardRequested then routes the message to a
 * stored room, to the room found for a target user, or to a newly registered room, and closes the
 * activity. Contact lookups share a per-activity cache that is cleared on destroy.
 */
package com.miraria.globalmessenger.ui.screen.messenger.contact_room_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.RecentSearch;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.InviteContactActivity;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.MessengerConfig;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactProviderHelper;
import app.messenger.MessageItem2;
import app.messenger.QuickForwardDialog;
import app.messenger.RoomInfo;

public class ContactRoomSelectorActivity extends ConnectionAwareActivity implements ContactSearchFragment.SearchListener, QuickForwardDialog.ForwardListener {
	/**
	 * Caches successful contact lookups by user key for the life of the activity; contacts not
	 * found are never stored, so they are queried again on each request.
	 */
	private HashMap<String, RosterUser> contactCache = new HashMap<>();

	public static void start(Activity activity, Bundle params) {
		Intent intent = new Intent(activity, ContactRoomSelectorActivity.class);
		if (params != null) {
			intent.putExtras(params);
		}
		activity.startActivity(intent);
	}

	/**
	 * Builds a comma-separated title from the picked names, skipping the logged-in user and
	 * stopping after 20 names. userKeys is read at the same index as names, so it must be at least
	 * as long. The final comma is removed: for Ann and Bo the builder holds "Ann, Bo, " and ends
	 * as "Ann, Bo ". An empty list gives an empty string.
	 */
	private String buildContactNames(ArrayList<String> userKeys, ArrayList<String> names) {
		StringBuilder str = new StringBuilder();
		int k = 0;
		for (int i = 0; i < names.size(); i++) {
			if (!RosterUser.isLoggedInUser(this, userKeys.get(i))) {
				str.append(names.get(i)).append(", ");
				k++;
			}
			if (k >= 20) break;
		}
		if (str.length() > 1) {
			str.deleteCharAt(str.length() - 2);
		}

		return (str.length() > 0) ? str.toString() : "";
	}

	/**
	 * Sends to the room named by the message's room key, and sends nothing if that room is not
	 * stored locally. Recipients are the room's member names minus the current user's key.
	 */
	private void sendToRoom(Account account, MessageItem2 message) {
		ChatDataAccess chatDataAccess = ChatDataAccess.getInstance();
		ChatRoom room = chatDataAccess.getFullRoomByRoomKey(this, message.getRoomKey());
		if (room != null) {
			ArrayList<String> usernames = room.getMemberNames();
			usernames.remove(account.getUserKey());

			if (message.isTextMessage()) {
				String uuid = UUID.randomUUID().toString();
				String ownerName = account.getUserKey();
				// The local row is marked 2 in online mode and 1 otherwise; the same uuid goes to
				// sendMessage, tying the stored row to the outgoing message.
				int status = MessengerCenterService.isOnlineMode(this) ? 2 : 1;
				chatDataAccess.insertSendingMessage(
						this,
						room.getRoomId(),
						uuid,
						account.getUserKey(),
						message.getMessageText(),
						message.getCaption(),
						status
				);

				connectIfNeeded();
				MessengerCenterService.sendMessage(
						this,
						room.getRoomKey(),
						uuid,
						ownerName,
						message.getMessageText(),
						message.getCaption()
				);
			} else {
				File file = new File(message.getFilePath());
				// A file no longer present at its path is dropped without notice.
				if (file.exists()) {
					// The HTTP upload is used only while connected and still a member of
					// this room. Otherwise the file goes through the regular sendFile path.
					if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, room.getRoomKey())) {
						MessengerCenterService.sendFileHttp(
								this,
								room.getRoomKey(),
								message.getFilePath(),
								file.getName(),
								FileTypeUtil.getFileCategory(file.getName()),
								usernames,
								file.length(),
								false
						);
					} else {
						MessengerCenterService.sendFile(
								this,
								room.getRoomKey(),
								file.length(),
								file.getName(),
								message.getFilePath(),
								FileTypeUtil.getFileCategory(file.getName()),
								usernames
						);
					}
				}
			}
		}
	}

	/**
	 * Resolves a room for a user target, or registers a new room when none is found. Only user
	 * targets are looked up, so any other message reaching this method goes straight to room
	 * registration.
	 */
	private void sendToUserOrRoom(Account account, MessageItem2 message) {
		if (message.isUserTarget() && RosterUser.isLoggedInUser(this, message.getTargetUserKey())) {
			// Sending to oneself needs server support for the MYROOM API; without it the forward
			// is dropped without notice.
			if (!SessionUtil.hasSupportApi(this, "MYROOM")) {
				return;
			}
		}

		ChatRoom room = null;
		if (message.isUserTarget()) {
			room = ChatDataAccess.getInstance().findRoomForUser(this, message.getTargetUserKey());
		}

		if (room != null) {
			if (message.isTextMessage()) { // send text message
				String uuid = UUID.randomUUID().toString();
				String ownerName = account.getUserKey();

				int status = MessengerCenterService.isOnlineMode(this) ? 2 : 1;
				ChatDataAccess.getInstance().insertSendingMessage(
						this,
						room.getRoomId(),
						uuid,
						account.getUserKey(),
						message.getMessageText(),
						message.getCaption(),
						status
				);

				connectIfNeeded();
				MessengerCenterService.sendMessage(
						this,
						room.getRoomKey(),
						uuid,
						ownerName,
						message.getMessageText(),
						message.getCaption()
				);
			} else { // send file message
				ArrayList<String> userKeys = new ArrayList<>();
				userKeys.add(message.getTargetUserKey());
				// The only recipient is the target user, so when that user is the current account
				// the list ends up empty.
				userKeys.remove(account.getUserKey());

				File file = new File(message.getFilePath());
				if (file.exists()) {
					if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, room.getRoomKey())) {
						MessengerCenterService.sendFileHttp(
								this,
								room.getRoomKey(),
								message.getFilePath(),
								file.getName(),
								FileTypeUtil.getFileCategory(file.getName()),
								userKeys,
								file.length(),
								false
						);
					} else {
						MessengerCenterService.sendFile(
								this,
								room.getRoomKey(),
								file.length(),
								file.getName(),
								message.getFilePath(),
								FileTypeUtil.getFileCategory(file.getName()),
								userKeys
						);
					}
				}
			}
		} else { // if room not exists, register a new room with the forwarded message
			// Without create privilege nothing is sent. A random UUID is passed as the temporary
			// room key together with the message to forward.
			if (MessengerConfig.checkCreatePrivilege(this)) {
				String tempRoomKey = UUID.randomUUID().toString();

				ArrayList<String> memberKeys = new ArrayList<>();
				ArrayList<String> memberNames = new ArrayList<>();

				if (message.isUserTarget()) {
					memberKeys.add(message.getTargetUserKey());

					RosterUser user = findContact(message.getTargetUserKey());
					// Unknown contacts get an empty display name, so memberNames stays aligned
					// index for index with memberKeys.
					memberNames.add(user != null ? user.getDisplayName(this) : "");
				} else {
					memberKeys.addAll(message.getUserKeys());
					for (String userKey : message.getUserKeys()) {
						RosterUser user = findContact(userKey);
						memberNames.add(user != null ? user.getDisplayName(this) : "");
					}
				}

				ArrayList<MessageItem2> messages = new ArrayList<>();
				messages.add(message);

				message.setUserKeys(memberKeys);
				MessengerCenterService.registerRoomWithForwardData(this, memberKeys, memberNames, tempRoomKey, message.getRoomTitle(), messages);
			}
		}
	}

	@Override
	public void onForwardRequested(MessageItem2 message) {
		Account account = AccountStore.getCurrentAccount(this);
		if (account != null) {
			// Messages to a room chosen by its key go through sendToRoom, which looks the room up by
			// that key. All others are resolved by user or registered as new.
			if (message.isNewRoom()) {
				sendToRoom(account, message);
			} else {
				sendToUserOrRoom(account, message);
			}
		}

		// The activity closes after every forward request, including when no account is signed in
		// and nothing was sent.
		finish();
	}

	@Override
	public void onAddGroupClicked() {
		boolean mode = getIntent().getBooleanExtra("b_k_u_k_mode", false);
		boolean forceShowAll = getIntent().getBooleanExtra("b_k_u_k_force_show_all", false);
		CodeFlags permission = (CodeFlags) getIntent().getParcelableExtra("b_k_u_k_permission");
		String tag1 = getIntent().getStringExtra("b_k_n_k_tag1");
		String tag2 = getIntent().getStringExtra("b_k_n_k_tag2");
		String tag3 = getIntent().getStringExtra("b_k_n_k_tag3");
		Parcelable tag4 = getIntent().getParcelableExtra("b_k_n_k_tag4");

		Bundle params = new Bundle();
		params.putBoolean("b_k_u_k_mode", mode);
		params.putBoolean("b_k_u_k_force_show_all", forceShowAll);
		params.putBoolean("b_k_u_k_show_disable", false);
		params.putParcelable("b_k_u_k_permission", permission);
		params.putString("b_k_n_k_tag1", tag1);
		params.putString("b_k_n_k_tag2", tag2);
		params.putString("b_k_n_k_tag3", tag3);
		params.putParcelable("b_k_n_k_tag4", tag4);

		InviteContactActivity.startForResult(this, params, 1);
	}

	@Override
	public void onSearchChanged(int screenView, String text) {
		ContactSearchFragment fragment = ContactSearchFragment.newInstance(
				screenView,
				getIntent().getBooleanExtra("b_k_u_k_mode", false),
				getIntent().getBooleanExtra("b_k_u_k_force_show_all", false),
				(CodeFlags) getIntent().getParcelableExtra("b_k_u_k_permission"),
				getIntent().getStringExtra("b_k_n_k_tag1"),
				getIntent().getStringExtra("b_k_n_k_tag2"),
				getIntent().getStringExtra("b_k_n_k_tag3"),
				getIntent().getParcelableExtra("b_k_n_k_tag4"),
				text
		);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.frame_contact_room_selector_content, fragment, "fragment_search_contact_room_tag")
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onContactSelected(RosterUser user) {
		Account account = AccountStore.getCurrentAccount(this);
		if (account != null) {
			// The pick is recorded as a recent search first, even if the permission check below
			// then rejects the user.
			RecentSearch recentSearch = new RecentSearch();
			recentSearch.setUserKey(user.getUserKey());
			recentSearch.setAccountId(account.getId());

			ChatDataAccess.getInstance().insertRecentSearch(this, recentSearch);
		}

		RoomInfo roomInfo = (RoomInfo) getIntent().getParcelableExtra("b_k_n_k_tag4");
		CodeFlags permission = (CodeFlags) getIntent().getParcelableExtra("b_k_u_k_permission");

		if (roomInfo != null) {
			// A missing CodeFlags extra allows every contact; otherwise the user key must pass
			// setTextAndValidate. Without a RoomInfo extra no dialog is shown.
			if (permission == null || permission.setTextAndValidate(user.getUserKey())) {
				MessageItem2 message = new MessageItem2(null, user.getUserKey(), user.getDisplayName(this), "");

				// RoomInfo type 1, 2 and 3 map to direct, group and broadcast chat; any other type
				// leaves all three flags false.
				message.setGroupChat(roomInfo.getType() == 2);
				message.setBroadcast(roomInfo.getType() == 3);
				message.setDirectChat(roomInfo.getType() == 1);

				message.setUserKey(user.getUserKey());
				message.setFilePath(roomInfo.getFilePath());
				message.setThumbPath(roomInfo.getThumbPath());
				message.setFileSize(roomInfo.getFileSize());
				message.setTitle(roomInfo.getTitle());
				message.setThumbnailUrl(roomInfo.getThumbnailUrl());

				// Confirming in the dialog comes back to this activity through onForwardRequested.
				QuickForwardDialog dlg = QuickForwardDialog.newInstance(message);
				dlg.show(getSupportFragmentManager());
			}
		}
	}

	@Override
	public void onRoomSelected(ChatRoom chatRoom) {
		Account account = AccountStore.getCurrentAccount(this);
		if (account != null) {
			RecentSearch recentSearch = new RecentSearch();
			recentSearch.setRoomKey(chatRoom.getRoomKey());
			recentSearch.setAccountId(account.getId());

			ChatDataAccess.getInstance().insertRecentSearch(this, recentSearch);
		}

		// The search fragment supplies the room's display name, so nothing happens if it is not in
		// the fragment manager.
		ContactSearchFragment searchFragment = (ContactSearchFragment)getSupportFragmentManager().findFragmentByTag("fragment_search_contact_room_tag");
		if (searchFragment != null) {
			RoomInfo roomInfo = (RoomInfo) getIntent().getParcelableExtra("b_k_n_k_tag4");
			if (roomInfo != null) {
				MessageItem2 message = new MessageItem2(chatRoom.getRoomKey(), null, searchFragment.getRoomDisplayName(chatRoom), "");

				message.setGroupChat(roomInfo.getType() == 2);
				message.setBroadcast(roomInfo.getType() == 3);
				message.setDirectChat(roomInfo.getType() == 1);
				message.setFilePath(roomInfo.getFilePath());
				message.setThumbPath(roomInfo.getThumbPath());
				message.setFileSize(roomInfo.getFileSize());
				message.setTitle(roomInfo.getTitle());
				message.setThumbnailUrl(roomInfo.getThumbnailUrl());
				message.setUserKeys(chatRoom.getMemberNames());

				QuickForwardDialog dlg = QuickForwardDialog.newInstance(message);
				dlg.show(getSupportFragmentManager());
			}
		}
	}

	@Override
	public RosterUser findContact(String userKey) {
		if (contactCache == null) {
			contactCache = new HashMap<>();
		}

		// A hit returns the cached contact without querying the provider; a miss queries by user
		// key.
		if (contactCache.containsKey(userKey)) {
			return contactCache.get(userKey);
		}

		RosterUser contact = ContactProviderHelper.getInstance().queryContactByUserKey(this, userKey);
		if (contact != null) {
			contactCache.put(userKey, contact);
		}

		return contact;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result is handled, whatever its request code. The chosen keys and names arrive as
		// parallel lists and skip the confirmation dialog, going straight to onForwardRequested.
		if (resultCode == Activity.RESULT_OK) {
			RoomInfo roomInfo = (RoomInfo) getIntent().getParcelableExtra("b_k_n_k_tag4");
			if (roomInfo != null) {
				ArrayList<String> userKeys = data.getStringArrayListExtra("b_k_u_k_list");
				ArrayList<String> userNames = data.getStringArrayListExtra("b_k_n_k_list");

				// With neither a room key nor a target user set, the message's title comes from
				// buildContactNames over the chosen contacts.
				MessageItem2 message = new MessageItem2(null, null, buildContactNames(userKeys, userNames), "");

				message.setGroupChat(roomInfo.getType() == 2);
				message.setBroadcast(roomInfo.getType() == 3);
				message.setDirectChat(roomInfo.getType() == 1);
				message.setUserKeys(userKeys);
				message.setFilePath(roomInfo.getFilePath());
				message.setThumbPath(roomInfo.getThumbPath());
				message.setFileSize(roomInfo.getFileSize());
				message.setTitle(roomInfo.getTitle());
				message.setThumbnailUrl(roomInfo.getThumbnailUrl());

				onForwardRequested(message);
			}
		}
	}

	@Override
	protected void onConnected() {

	}

	@Override
	protected void onDisconnected() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_room_contact_selector);

		// The initial fragment is added only on first creation, because after recreation the
		// fragment manager restores it and adding it again would stack a duplicate. It uses screen
		// view 0 and empty search text and is not on the back stack, so Back from it leaves the
		// activity.
		if (savedInstanceState == null) {
			ContactSearchFragment fragment = ContactSearchFragment.newInstance(
					0,
					getIntent().getBooleanExtra("b_k_u_k_mode", false),
					getIntent().getBooleanExtra("b_k_u_k_force_show_all", false),
					(CodeFlags) getIntent().getParcelableExtra("b_k_u_k_permission"),
					getIntent().getStringExtra("b_k_n_k_tag1"),
					getIntent().getStringExtra("b_k_n_k_tag2"),
					getIntent().getStringExtra("b_k_n_k_tag3"),
					getIntent().getParcelableExtra("b_k_n_k_tag4"),
					""
			);

			getSupportFragmentManager().beginTransaction()
					.add(R.id.frame_contact_room_selector_content, fragment, "fragment_search_contact_room_tag")
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cached contacts are dropped when the activity is destroyed.
		if (contactCache != null) {
			contactCache.clear();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
