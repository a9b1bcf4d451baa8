package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.client.packetver2.AgreeItemRequest;
import com.miraria.globalmessenger.client.packetver2.PushEnablePacket;
import com.miraria.globalmessenger.client.packetver2.UserModInfoPacket;
import com.miraria.globalmessenger.client.packetver2.FlagPacket;
import com.miraria.globalmessenger.client.packetver2.OutGroupSipMessage;
import com.miraria.globalmessenger.client.packetver2.FileWantPacket;
import com.miraria.globalmessenger.client.packetver2.MarkReadPacket;
import com.miraria.globalmessenger.client.packetver2.SipResultPacket;
import com.miraria.globalmessenger.client.packetver2.UserListRequest2;
import com.miraria.globalmessenger.client.packetver2.FolderCreatePacket;
import com.miraria.globalmessenger.client.preferencemodel.APISupport;
import com.miraria.globalmessenger.client.talk.PrivilegeData;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.PreferenceStore;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;
import app.messenger.BaseItem;
import app.messenger.FileDownloadCache;
import app.messenger.ServerAddress;
import app.messenger.ContactList;
import app.messenger.SipRequestData;
import app.messenger.TaskExecutor;
import app.messenger.NamedEntryList;
import app.messenger.XmlMessage;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.XmppConnector;
import app.messenger.ClientSession;
import app.messenger.ChatRoomInfo;
import app.messenger.MessageItem;
import app.messenger.StringListParser;
import app.messenger.MessageItem2;
import app.messenger.AccountStore;
import app.messenger.FileDownloadHandler;
import app.messenger.FileTcpTask;
import core.FileSaveTask;

/**
 * Messenger background service: handles server login responses as a
 * XmppConnector.ConnectionListener and runs file downloads; the static start* and send* helpers
 * hand work to it through Intents with an action and extras.
 */
public class MessengerCenterService extends Service implements
		XmppConnector.ConnectionListener {
	ClientSession client;
	private Timer keepAliveTimer;
	String accountId;
	String userKey;

	final Map<String, FileTcpTask> downloads = Collections
			.synchronizedMap(new HashMap<String, FileTcpTask>());
	private final Map<String, Integer> retryCounts = Collections
			.synchronizedMap(new HashMap<String, Integer>());
	public Map<String, ArrayList<MessageItem2>> messageMap = Collections
			.synchronizedMap(new HashMap<String, ArrayList<MessageItem2>>());
	Map<String, String> keyValueMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	private final IBinder binder = new LocalBinder();

	private XmppConnector connector;
	private XmlMessage activeRequest;
	private XmlMessage cloudDiskRoom;
	ServerAddress accountInfo;
	private TaskExecutor downloadManager;

	public String authKey;
	private int folderCount;
	public List<String> keyList;
	
	Handler handler;
	

	/**
	 * Called with the login reply; which item type is handled depends on two connection states.
	 * When isConnected2() holds, NamedEntryList and ContactList replies are processed; otherwise,
	 * when isConnected() holds, ChatRoomInfo and MessageItem replies are. In each state
	 * isLoggedIn() picks between re-login and first login. Whichever branch runs, temp files are
	 * cleared, the keep-alive timer starts, the connector reference is dropped and CONNECTED is
	 * broadcast.
	 */
	@Override
	public void onRequest(ClientSession session, BaseItem item) {
		Logger2.info("MessengerCenterService", "authenticated!");
		ChatDataAccess db;
		if (isConnected2()) {
			if (isLoggedIn()) {
				// A reply of another type still broadcasts LOGIN_SUCCESS below, but no data is
				// stored.
				if (item instanceof NamedEntryList) {
					AccountStore.updateAccountServer(this, accountInfo);

					NamedEntryList nl = (NamedEntryList) item;
					insertRoomRows(nl.getNames());
					// Connection closing runs before the user list and room requests below are
					// sent.
					closeConnection(nl.isClosed());
					if (SessionUtil.isLanguageChanged(this)) {
						Account me = AccountStore.getCurrentAccount(this);
						if (me != null)
							sendUserProfile(me.getUserKey());
					}
					
					sendUserList();
					List<String> idList;
					Account account = AccountStore.getCurrentAccount(this);
					if (account != null) {
						db = ChatDataAccess.getInstance();
						idList = db.getActiveRoomKeysForUser(this,
								account.getId());
					} else {
						// With no current account the list is empty, so no per-room requests are
						// sent.
						idList = new Vector<String>();
					}

					// All room info requests go out before any groupware request.
					for (int i = 0; i < idList.size(); i++) {
						requestRoomInfo(idList.get(i));
					}
					
					for (int i = 0; i < idList.size(); i++) {
						requestGroupware(idList.get(i));
					}
				}
				broadcastAction("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			} else {
				if (item instanceof ContactList) {
					// First-login path: the account must be saved before the profile request
					// below, which uses the author from the same reply.
					ContactList cl = (ContactList) item;
					AccountStore.saveAccount(this, accountInfo,
								accountId, userKey, cl.getAuthor(),
								cl.getPath(), cl.getExpiry());
					SessionUtil.setLastUpdate(this, cl.getTotalBytes());
					SessionUtil.setWebAutoLogin(this, cl.getUrl());
					sendRoomRequest(cl.getUrl());
					SessionUtil.setSaveHistory(this, cl.getCount());
					updateContactStatuses(cl.getItems());
					sendUserProfile(cl.getAuthor());
					ImageHelper.clearCache(this);
				}
				broadcastAction("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			}
		} else if (isConnected()) {
			broadcastAction("com.miraria.globalmessenger.action.AUTHENTICATED");
			if (isLoggedIn()) {
				if (item instanceof ChatRoomInfo) {
					
					// Re-login path. Messages still marked in progress from the previous session
					// are marked interrupted before anything is resent.
					AccountStore.updateAccountServer(this, accountInfo);
					ChatDataAccess.getInstance().markAllMessagesInterrupted(this);
					
					ChatRoomInfo rl = (ChatRoomInfo) item;
					SessionUtil.setNewAuthKey(this, rl.getName());

					// A positive unread flag turns the login flag on; zero or a negative value
					// turns it off.
					PreferenceStore.setLoginFlag(this, rl.getUnreadFlag() > 0);
					PreferenceStore.setLoginLevel(this, rl.getUnreadCount());
					
					PreferenceStore.setSendRoomListCount(this, 1);
					
					SessionUtil.setLastLoginTime(this, rl.getLoginTime());
					SessionUtil.setLoginId(this, rl.getLoginId());
					
					// The mod-info timestamp is set only the first time, while it is still 0.
					// Later logins keep the stored value, so UserModInfoPacket below asks for
					// changes since then.
					if (SessionUtil.getLastUpdateModInfo(this) == 0)
						SessionUtil.setLastUpdateModInfo(this,
								rl.getLoginTime());

					// A SIP message loaded by loadSipRequest is resent after reconnecting. The
					// field is not cleared here, so it is sent again on every re-login.
					if (cloudDiskRoom != null) {
						sendPacket(cloudDiskRoom);
					}

					final String roomId = SessionUtil
							.getRoomKey(this);
					// Only when a room key is stored from the earlier session: its messages are
					// marked read locally and on the server, and the room is reloaded.
					if (!TextUtils.isEmpty(roomId)) {
						db = ChatDataAccess.getInstance();
						ChatRoom room = db.getRoomIdByKey(this, roomId);
						final Account account = AccountStore
								.getCurrentAccount(this);
						if (account != null && room != null) {
							db.markRoomMessagesReadById(this, room.getRoomId());
							sendRequestPacket(room.getRoomKey(),
									account.getUserKey());
						}
						if(activeRequest!=null){
							sendPacket(activeRequest);
						}
						sendRoomMessage(roomId,
								0L,
								"0",
								SessionUtil.getRoomCount(this),
								"");
						requestRoomInfo(roomId);
					}
					// Packets queued while disconnected are sent in queue order, and the queue is
					// cleared only after all of them have been sent.
					for (XmlMessage next : getPendingQueue()) {
						sendPacket(next);
					}
					clearPendingState();
					
					sendLongPacketIfReady(
							SessionUtil.getRoomListLastUpdate(this));

					// User list source, in order of preference: HTTP, then a full list request or
					// own profile (only when the language changed or updates are pending), then
					// incremental mod info (only when both APIs are supported).
					if (SessionUtil.hasSupportApi(this, "HTTPUSERLIST")) {
						requestUserList();
					} else if (SessionUtil.isLanguageChanged(this)
							|| SessionUtil.hasPendingUpdates(this)) {
						Account account = AccountStore.getCurrentAccount(this);
						if (account != null) {
							if (SessionUtil.hasSupportApi(this,
									"PUREUSERLIST"))
								sendPacket(new UserListRequest2());
							else
								sendUserProfile(account.getUserKey());
						}
					} else if (SessionUtil.hasSupportApi(this,
							rl.getRoomLabel())
							&& SessionUtil.hasSupportApi(this,
									"USERMODINFO")) {
						sendPacket(new UserModInfoPacket(
								SessionUtil.getLastUpdateModInfo(this)));
					}
					sendStatusRequest();
					// Servers that support MNEWDATA2 get a sync request; older servers get the
					// full user list instead.
					if (SessionUtil.hasSupportApi(this, "MNEWDATA2"))
						sendSyncRequest();
					else
						sendUserList();
					if (rl.getTitle() == null) {
						Logger2.debug("MessengerCenterService", "Nothing to do");
					} else {
						Account account = AccountStore.getCurrentAccount(this);
						if (account != null)
							ContactProviderHelper.getInstance()
									.updateContactNickName(this, rl.getTitle(),
											account.getUserKey());
					}
					syncContactStatuses(rl.getItems());
					new Bundle();
				}
				
				
				
				broadcastAction("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			} else {
				if (item instanceof MessageItem) {
					MessageItem mi = (MessageItem) item;
					SessionUtil.setWebAutoLogin(this,
								mi.getTimeText());
					SessionUtil.setNewAuthKey(this,
							mi.getAuthKey());
					// First-login path on this connection type: the account, auth key, API support
					// set and privilege settings are all stored before any requests are sent,
					// because the request senders below check them through SessionUtil.
					AccountStore.saveAccount(this, accountInfo,
							accountId, userKey, mi.getAuthor(),
							mi.getLocation(),
							mi.getDeviceId());
					SessionUtil.setLoginId(this, mi.getLoginId());
					SessionUtil.setLastLoginTime(this, mi.getLoginTime());
					SessionUtil.setSaveHistory(this, 0);
					APISupport api = new APISupport(
							StringListParser.parseList(mi.getSubject()));
					SessionUtil.setApiSupport(this, api);
					SessionUtil.setWebAutoLogin(this, mi.getCount());
					SessionUtil.setFeatureEnabled(this, mi.getPage() > 0);
					SessionUtil.setWebAutoLogin(this, mi.getScale() > 0);
					SessionUtil.setPrivilegeData(this,
							new PrivilegeData(mi.getFileName(), mi
									.getAvatarUrl(), mi.getSender()));
					SessionUtil.setExtraFeatureEnabled(this, mi.getPosition() > 0);
					PreferenceStore.applyServiceSettings(this,
							mi.getAttachments());
					PreferenceStore.setLoginFlag(this, mi.getKind() > 0);
					PreferenceStore.setLoginLevel(this, mi.getPriority());
					PreferenceStore.setSendRoomListCount(this, 1);
					ChatDataAccess.getInstance().markAllMessagesInterrupted(
							this);

					ContactProviderHelper.getInstance().updateContactNickName(
							this, mi.getNickName(),
							mi.getAuthor());
					sendLongPacketIfReady(
							SessionUtil.getRoomListLastUpdate(this));
					// If no mod-info time is stored yet, the server timestamp is used when
					// positive; otherwise the login time is used.
					if (SessionUtil.getLastUpdateModInfo(this) == 0) {
						if (mi.getTimestamp() > 0)
							SessionUtil.setLastUpdateModInfo(
									this, mi.getTimestamp());
						else
							SessionUtil.setLastUpdateModInfo(this,
									mi.getLoginTime());
					}
					// Same preference order as on re-login, but own profile is the fallback with
					// no extra condition.
					if (SessionUtil.hasSupportApi(this, "HTTPUSERLIST")) {
						requestUserList();
					} else if (SessionUtil.hasSupportApi(this,
							"PUREUSERLIST")) {
						sendPacket(new UserListRequest2());
					} else {						
						sendUserProfile(mi.getAuthor());
					}
					sendRoomRequest(mi
							.getTimeText());
					sendStatusRequest();
							
					
					ImageHelper.clearCache(this);
					new Bundle();
				}
				
				broadcastAction("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			}
		}
		FileStorage.clearTemp(this);
		startKeepAliveTimer();
		// The connector is cleared once login has been handled.
		connector = null;
		broadcastAction("com.miraria.globalmessenger.action.CONNECTED");
	}

	public void releaseApplication() {
		((GlobalMessenger) this.getApplication()).onDownloadFinished();
	}

	public static void startSipAnswer(Context context, SipRequestData data) {
		Logger2.info("MessengerCenterService", "starting message center for send sip answer");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.answer.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);
	}

	public static void startRoomOut(Context context, String roomKey,
			String userKey) {
		Logger2.info("MessengerCenterService", "starting message center for room out");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.OUT");
		intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		intent.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		startServiceSafely(context, intent);
	}

	public void unlockApplication() {
		((GlobalMessenger) this.getApplication()).resetDownloadCount();
	}

	public static void startFileCancel(Context context, String roomKey,
			String fileKey) {
		Logger2.info("MessengerCenterService", "starting message center for file cancel");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.send.msg.file.cancel");
		intent.putExtra("com.miraria.globalmessenger.extra.msg.file_key", fileKey);
		intent.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
		startServiceSafely(context, intent);
	}

	/**
	 * Sending guard used by all send* helpers: a packet goes out only when isConnected2() is false
	 * and isConnected() is true. AgreeItemRequest also needs the AGREEITEM API.
	 */
	private void sendAgreement(int type) {
		if (!isConnected2() && isConnected()) {
			if (SessionUtil.hasSupportApi(this, "AGREEITEM")) {
				sendPacket(new AgreeItemRequest("GPS", type));
			}
		}
	}

	public void lockApplication() {
		((GlobalMessenger) this.getApplication()).onDownloadStarted();

	}

	public static void startPushKeywordDel(Context context, String id) {
		Logger2.info("MessengerCenterService", "web auto login  message center");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.putExtra("com.miraria.globalmessenger.extra.push_keyword_id", id);
		intent.setAction("com.miraria.globalmessenger.user.push_keyword_del");
		startServiceSafely(context, intent);
	}

	/**
	 * Starts a download unless this fileKey is already running or pending; a repeated call is
	 * ignored.
	 */
	public void startFileDownloadTask(String roomKey, String messageKey,
			String fileKey, String fileName, String filePath, long fileSize,
			boolean primaryFlag, boolean secondaryFlag, String detail1,
			String detail2, String detail3, String detail4, String detail5,
			String detail6, String detail7, String detail8, String detail9,
			long extraTime, String detail10, long msgId) {
		// Keyed by fileKey. Every success or error callback must remove the key, or later attempts
		// for the same file are skipped.
		if (downloads.containsKey(fileKey) || isDownloadPending(fileKey)) {
			return;
		}
		final FileDownloadHandler fdh = new FileDownloadHandler(this);
		final FileTcpTask task = new FileTcpTask(this, roomKey, messageKey,
				fileKey, fileName,
				new File(filePath), fileSize, primaryFlag, secondaryFlag,
				detail1, detail2, detail3, detail4, detail5, detail6,
				detail7, detail8, detail9, extraTime, detail10, msgId);

		task.setListener(new FileDownloadCache.Listener() {
			@Override
			public void onFinished(FileDownloadCache sender, boolean bessTras,
					String method, String file) {
			}

			@Override
			public void onSuccess(FileDownloadCache sender, boolean bessTras,
					File file, String extra1, String extra2,
					String extra3, String extra4, String extra5,
					String extra6, String extra7, String extra8,
					long mid,
					String extra9, String extra10,
					String extra11, String extra12, String extra13,
					String extra14,
					long fSize, long extraLong) {
				Logger2.debug("MessengerCenterService",
						"file download success:" + extra4
								+ "_" + extra3
								+ "_" + extra2
								+ "_" + fSize);
				// In this listener, extra2 is the file key (it is used to remove from downloads)
				// and extra4 is the room key (it is passed to startFileCancel).
				fdh.notifyDownloadFinished(extra4, extra2,
						1, fSize, extra3);
				downloads.remove(extra2);
				removeFromPending(extra2);
				sendRecordPacketIfReady(extra5,
						extra2, mid, extra4, extra6,
						extra7, extra8, extra9, extra11, extra12, bessTras,
						extra13, extra3, fSize, extraLong);

			}

			@Override
			public void onSuccessWithSize(FileDownloadCache sender,
					boolean bessTras, File file, String extra1,
					String extra2, String extra3, String extra4,
					String extra5, String extra6,
					String extra7, String extra8,
					long mid,
					String extra9, String extra10, String extra11,
					String extra12, String extra13, String extra14,
					long fSize, long procsSize, long extraLong) {

			}

			@Override
			public void onErrorDetailed(FileDownloadCache sender, int status,
					boolean bessTras, File file, String extra1,
					String extra2, String extra3, String extra4,
					String extra5, String extra6,
					String extra7, String extra8,
					long mid,
					String extra9, String extra10,
					String extra11, String extra12, String extra13,
					String extra14, long fSize,
					long extraLong, Exception e) {
				Logger2.debug("MessengerCenterService",
						"file download error:" + e.getMessage() + " "
								+ extra4
								+ "_" + extra3 + "_" + status);
				broadcastAction("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
				// A 401 status resends presence. Any status other than 404 asks the server to
				// cancel the transfer when MFILECANCEL is supported.
				if (status == 401)
					sendPresence();
				if (status != 404 && SessionUtil.hasSupportApi(MessengerCenterService.this,
						"MFILECANCEL")) {
					startFileCancel(MessengerCenterService.this, extra4,
							extra2);
				}
				downloads.remove(extra2);
				// Releases the lock taken when the task was accepted. The success path above does
				// not call this.
				releaseApplication();
			}

			@Override
			public void onError(FileDownloadCache sender, int status,
					boolean bessTras, String method, String file, Exception e) {

			}
		});
		// Only when the executor returns 1 is the application locked, the task recorded and the
		// file status set to 4. For any other result nothing is tracked, so a later call may try
		// again.
		if (downloadManager.submitTask(task) == 1) {
			lockApplication();
			downloads.put(fileKey, task);
			ChatDataAccess
					.getInstance()
					.updateFileStatusByNumber(this, roomKey,
							messageKey,
							4);
		}
	}

	private void sendFlagPacket(String arg1, String arg2, boolean arg3) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new FlagPacket(arg1, arg2, arg3));
		}
	}

	private void sendLongPacket(String userKey, String roomKey, long offset) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new FileWantPacket(userKey, roomKey, offset));
		}
	}

	private void startSmallFileDownload(String roomKey,
			String messageKey, final String fileKey,
			String fileName, String filePath,
			long fileSize, boolean secondaryFlag, long msgId) {
		if (downloads.containsKey(fileKey) || isDownloadPending(fileKey)) {
			return;
		}
		// The save task runs only after the TCP transfer finishes, from onFinished.
		final FileSaveTask saveTask = new FileSaveTask(this, roomKey, messageKey,
				fileKey, fileName,
				new File(filePath), fileSize);

		final FileTcpTask task = new FileTcpTask(this, roomKey,
				messageKey, fileKey, fileName,
				new File(filePath), fileSize, true,
				secondaryFlag, msgId);

		task.setListener(new FileDownloadCache.Listener() {
			@Override
			public void onFinished(FileDownloadCache sender, boolean bessTras,
					String method, String file) {
				Logger2.debug("MessengerCenterService",
						"file download success:" + method
								+ "_" + file);
				saveTask.start();				
				downloads.remove(fileKey);
				removeFromPending(fileKey);
				// Both the finish and error paths release the application lock. Only the finish
				// path clears the pending mark.
				releaseApplication();
			}

			@Override
			public void onSuccess(FileDownloadCache sender, boolean bessTras,
					File file, String extra1, String extra2,
					String extra3, String extra4, String extra5,
					String extra6, String extra7, String extra8,
					long mid,
					String extra9, String extra10,
					String extra11, String extra12, String extra13,
					String extra14,
					long fSize, long extraLong) {
			}

			@Override
			public void onSuccessWithSize(FileDownloadCache sender,
					boolean bessTras, File file, String extra1,
					String extra2, String extra3, String extra4,
					String extra5, String extra6,
					String extra7, String extra8,
					long mid,
					String extra9, String extra10, String extra11,
					String extra12, String extra13, String extra14,
					long fSize, long procsSize, long extraLong) {

			}

			@Override
			public void onErrorDetailed(FileDownloadCache sender, int status,
					boolean bessTras, File file, String extra1,
					String extra2, String extra3, String extra4,
					String extra5, String extra6,
					String extra7, String extra8,
					long mid,
					String extra9, String extra10,
					String extra11, String extra12, String extra13,
					String extra14, long fSize,
					long extraLong, Exception e) {
			}

			@Override
			public void onError(FileDownloadCache sender, int status,
					boolean bessTras, String extra1, String extra2,
					Exception e) {
				Logger2.debug("MessengerCenterService",
						"file download error:" + e.getMessage() + " "
								+ extra1
								+ "_" + extra2);
				broadcastAction("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");

				downloads.remove(fileKey);
				releaseApplication();
			}
		});
		if (downloadManager.submitTask(task) == 1) {
			lockApplication();
			downloads.put(fileKey, task);
			ChatDataAccess
					.getInstance()
					.updateFileStatusByNumber(this, roomKey,
							messageKey,
							4);
		}
	}

	private void sendRequestPacket(String roomId, String userId) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new MarkReadPacket(roomId, userId));
		}
	}

	private void sendStringPacket(String arg1, String arg2, String arg3) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new FolderCreatePacket(arg1, arg2, arg3));
		}
	}

	/**
	 * Stores the SIP request as a packet in cloudDiskRoom for the re-login path to send. A missing
	 * extra leaves the earlier value in place.
	 */
	private void loadSipRequest(Bundle extras) {
		SipRequestData data = (SipRequestData) extras
				.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null) {
			cloudDiskRoom = new OutGroupSipMessage(data.getUserKey(),
					data.getSipNumber(), data.getRoomKey(), data.getSubject());
		}
	}

	private synchronized void closeConnection(boolean bySelf) {
		disconnect(bySelf, false);
	}

	private static boolean isOffline(Context context) {
		return SessionUtil.isOfflineMode(context);
	}

	public static void sendRoomFavourite(Context context, String room_key,
			String value) {
		Logger2.info("MessengerCenterService", "starting message center for send enable push notification");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.add.del.FAVOURITE");
		intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", room_key);
		intent.putExtra("com.miraria.globalmessenger.extra.room.favourite_value", value);
		startServiceSafely(context, intent);
	}

	/**
	 * Builds one row per contact with status, login type and user key. The query flag tells the
	 * provider to update existing rows by user key instead of inserting. An empty list gives an
	 * empty bulk call.
	 */
	private void updateContactStatuses(List<ContactList.Item> items) {
		ContentValues[] values = new ContentValues[items.size()];
		for (int i = 0; i < items.size(); i++) {
			ContactList.Item item = items.get(i);
			ContentValues v = new ContentValues();
			v.put("uStatus", item.getIndex());
			v.put("uLoginType", item.getLoginType());
			v.put("uUserKey", item.getLabel());
			values[i] = v;
		}
		Uri bulkUri = RosterUser.rosterUri
				.buildUpon()
				.appendQueryParameter("update_contact_with_user_key",
						"true").build();
		getContentResolver().bulkInsert(bulkUri, values);
	}

	public static void sendCjHelperList(Context context, String common) {
		Logger2.info("MessengerCenterService", "starting message center for send CjHelperList");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.cj_helper_user_list");
		intent.putExtra("com.miraria.globalmessenger.extra.common.common", common);
		startServiceSafely(context, intent);
	}
	
	
	private void sendPushEnable(int enable) {
		if (!isConnected2() && isConnected()) {
			if (SessionUtil.hasSupportApi(this, "ENABLEPUSH")) {
				sendPacket(new PushEnablePacket(enable));
			}
		}
	}

	public static void sendGroupOutSip(Context context, SipRequestData data) {
		Logger2.info("MessengerCenterService", "starting message center for send out group sip");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.group.out.group");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);
	}

	private void sendSipResultPacket(String userKey, String roomKey,
			String type, int resultCode, String code, String number,
			long callTime) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new SipResultPacket(userKey, roomKey, type, resultCode,
					code, number, callTime));
		}
	}

	public static void sendStopDownload(Context context, String fileKey,
			boolean isTcp) {
		Logger2.info("MessengerCenterService", "starting message center for stop download file");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file.non.tcp");
		intent.putExtra("com.miraria.globalmessenger.extra.msg.file_key.download", isTcp);
		intent.putExtra("com.miraria.globalmessenger.extra.msg.file_key", fileKey);
		startServiceSafely(context, intent);
	}


}
