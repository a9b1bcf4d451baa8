package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.packetver2.BookmarkAddPacket;
import com.miraria.globalmessenger.client.packetver2.BookmarkRequest;
import com.miraria.globalmessenger.client.packetver2.CancelMessagePacket;
import com.miraria.globalmessenger.client.packetver2.ChatMessagePacket;
import com.miraria.globalmessenger.client.packetver2.ChatRoomBoardAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.ChatRoomNamePacket;
import com.miraria.globalmessenger.client.packetver2.CloudFileMessage;
import com.miraria.globalmessenger.client.packetver2.TimedPacket;
import com.miraria.globalmessenger.client.packetver2.FavoritePacket;
import com.miraria.globalmessenger.client.packetver2.FileFinishPacket;
import com.miraria.globalmessenger.client.packetver2.FileRequestPacket;
import com.miraria.globalmessenger.client.packetver2.FileSendRequest;
import com.miraria.globalmessenger.client.packetver2.FileSendingPacket;
import com.miraria.globalmessenger.client.packetver2.AlarmGroupSipPacket;
import com.miraria.globalmessenger.client.packetver2.AlertRoomPacket;
import com.miraria.globalmessenger.client.packetver2.RoomCreatePacket;
import com.miraria.globalmessenger.client.packetver2.RoomInvitePacket;
import com.miraria.globalmessenger.client.packetver2.RoomListRequest;
import com.miraria.globalmessenger.client.packetver2.RoomTagPacket;
import com.miraria.globalmessenger.client.packetver2.ReadMessagePacket;
import com.miraria.globalmessenger.client.packetver2.SipClosePacket;
import com.miraria.globalmessenger.client.packetver2.SipHangupPacket;
import com.miraria.globalmessenger.client.packetver2.ThumbnailRequestPacket;
import com.miraria.globalmessenger.client.packetver2.TypingPacket;
import com.miraria.globalmessenger.client.packetver2.UserAddRequest;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import app.messenger.ChatDataAccess;
import messenger.ChatMessageRequest;
import app.messenger.ClientSession;
import app.messenger.ContactTimeCardCache;
import app.messenger.FavoriteRequest;
import app.messenger.FileRequestMessage;
import app.messenger.FileTcpConnection;
import app.messenger.FileTcpTask;
import app.messenger.MessageItem2;
import app.messenger.RoomCreateRequest;
import app.messenger.RoomInfo;
import app.messenger.RoomInviteMessage;
import app.messenger.ServerAddress;
import app.messenger.SipRequestData;
import app.messenger.TaskExecutor;
import app.messenger.XmlMessage;
import app.messenger.XmppConnector;
import app.messenger.AccountStore;

/**
 * Central service for the messenger session. It owns the connector, the session client, the file
 * transfer maps and the pending-message queue, and tears all of them down together in disconnect.
 */
public class MessengerCenterService extends Service implements XmppConnector.ConnectionListener {

	private XmppConnector xmppConnector;
	ClientSession client;
	public LocalBroadcastManager broadcastManager;
	public String authKey;
	ServerAddress accountInfo;
	Handler handler;
	
	String userKey;
	String accountId;
	
	/**
	 * Keyed by task key. These are synchronized maps, but iterating one still needs a synchronized
	 * block on the map itself, as disconnect does.
	 */
	final Map<String, FileTcpTask> downloads = Collections
			.synchronizedMap(new HashMap<String, FileTcpTask>());
	final Map<String, FileTcpConnection> fileConnections = Collections
			.synchronizedMap(new HashMap<String, FileTcpConnection>());
	private final Map<String, Integer> retryCounts = Collections
			.synchronizedMap(new HashMap<String, Integer>());

	/**
	 * Completion markers keyed by buildRoomKey. Only the presence of a key counts; the stored
	 * value is not read here. sendOnce uses this map to suppress repeat sends, and disconnect
	 * clears it, so sends are allowed again after the next login.
	 */
	Map<String, String> fileCompletions = Collections
			.synchronizedMap(new HashMap<String, String>());
	
	private TaskExecutor downloadManager;
	
	 /**
	  * Pending messages, keyed by the value given to removeFromPending (a file path). This map is
	  * cleared on disconnect.
	  */
	 public Map <String,ArrayList<MessageItem2>>pendingMessages=   Collections.synchronizedMap(new HashMap<String,ArrayList<MessageItem2>>());

	 private XmlMessage cloudDiskRoom;
	 
	 
	 
	 
	 	/**
	 	 * Reports whether a transfer is still active. With a task key, any of the three registries
	 	 * counts as running. Without one, the answer falls back to the room/user completion
	 	 * marker.
	 	 */
	 	public boolean isTaskRunning(String userId, String roomKey, String taskKey) {
			// Without a task key, fall back to the room/user completion marker.
			if (TextUtils.isEmpty(taskKey)) {
				// The arguments here are passed as (userId, roomKey), while sendOnce builds its
				// key as (roomKey, userKey). A match only happens when both callers put the same
				// values in the same order.
				return fileCompletions.containsKey(buildRoomKey(userId, roomKey));
			}
			return downloads.containsKey(taskKey) || fileConnections.containsKey(taskKey)
					|| isKeyRegistered(taskKey);
		}
	 
	 
		/**
		 * Tears down the whole session. It is synchronized with startConnection, so a new
		 * connection cannot be set up halfway through teardown.
		 */
		private synchronized void disconnect(boolean login, boolean stop) {
			// The keep-alive timer is stopped first, so it cannot fire against a connector that is
			// being closed.
			stopKeepAliveTimer();
			ContactTimeCardCache.release(this);
			if (xmppConnector != null) {
				// The login listener is detached before the close, so callbacks fired during
				// shutdown do not reach this service.
				xmppConnector.login(null);
				// Closing runs on a separate thread so network I/O stays off the caller's thread.
				// The field is nulled right away, and this lets startConnection create a new
				// connector while the old one is still closing.
				new ClientCloser(xmppConnector).start();
				xmppConnector = null;
			}
			if (client != null) {
				// The session callback is detached before the asynchronous close, for the same
				// reason.
				client.setCallback(null);
				new SessionCloser(client).start();
				client = null;
			}
			if (downloadManager!=null) {
				downloadManager.cancelAll();
			}
			
			// Listeners are removed under the map's lock, before the cancel thread gets the map.
			// This keeps cancellation from reporting progress or errors back into the service.
			synchronized (fileConnections) {
				for (Map.Entry<String, FileTcpConnection> entry : fileConnections
						.entrySet()) {
					entry.getValue().setListener(null);
				}
				new DownloadCancelThread(MessengerCenterService.this,
						fileConnections, null, false).start();
			}
			synchronized (downloads) {
				for (Map.Entry<String, FileTcpTask> entry : downloads.entrySet()) {
					entry.getValue().setListener(null);
				}
				new MediaCancelThread(MessengerCenterService.this, downloads, null,
						false).start();
			}

			// retryCounts is cleared together with the completion markers. Otherwise a later
			// session would inherit stale retry state.
			if (fileCompletions != null) {
				fileCompletions.clear();
			}
			retryCounts.clear();

			if (pendingMessages!=null) {
				pendingMessages.clear();
			}
			
			// Logged-in state is reset before the unread count is taken, so the notification
			// reflects the idle state.
			unlockApplication();
			((GlobalMessenger) getApplicationContext()).setLoggedIn(false);

			clearPendingState();
			int unReadMsgCount = ChatDataAccess.getInstance()
					.getUnreadMessageCount(this);
			ImageHelper.notifyIfServiceIdleWithCount(this, unReadMsgCount);

			SessionUtil.setShowedGpsRequire(this, false);
			FileStorage.clearFiles(this);
			// The broadcast extra tells receivers whether the disconnect was a stop request. The
			// login argument is not used in this method.
			sendBroadcast("com.miraria.globalmessenger.action.DISCONNECTED",
					"com.miraria.globalmessenger.extra.app.disconnect_network", stop);
		}
	 
	 
	/**
	 * Only starts when there is no client and no connector. A call made while either exists is
	 * silently ignored, and the new account data is dropped.
	 */
	private synchronized void startConnection(ServerAddress ai, String accountId, String usetKey,
			String language, boolean push) {
		if (client == null && xmppConnector == null) {
			client = null;
			accountInfo = ai;
			this.accountId=accountId;
			this.userKey=usetKey;
			xmppConnector = new XmppConnector(this, ai, false);
			// Reconnect is turned off, so a dropped connection ends the session instead of
			// retrying on its own.
			xmppConnector.setReconnect(false);
			Account account = new Account(accountId, usetKey, accountId, -1);
			// The Account display name field carries the language, and the selected flag carries
			// the push setting.
			account.setDisplayName(language);
			account.setSelected(push);
			xmppConnector.setAccount(account);
			xmppConnector.login(this);
			xmppConnector.start();
		}
	}

	
	
	/**
	 * Inserts one row per room key for the current account through a bulk insert. The URI is
	 * tagged with insert_multi_room. With no current account nothing is written. An empty list
	 * gives an empty bulk insert.
	 */
	private void insertRoomRows(List<String> rooms) {
		Account account = AccountStore.getCurrentAccount(this);
		if (account == null) {
			return;
		}
		ContentValues[] array = new ContentValues[rooms.size()];
		for (int i = 0; i < rooms.size(); i++) {
			String key = rooms.get(i);
			ContentValues cv = new ContentValues();
			cv.put("rAccID", account.getId());
			cv.put("rRoomKey", key);
			cv.put("rCreateDate", TimeUtils.currentTimeMillis());
			cv.put("rStatus", 1);
			array[i] = cv;
		}
		Uri uri = Message2.CONTENT_URI.buildUpon()
				.appendQueryParameter("insert_multi_room", "true").build();
		getContentResolver().bulkInsert(uri, array);
	}

	
	
	/**
	 * The IfReady senders that follow share one rule. Packets of the legacy type go out only when
	 * isConnected() is true and isConnected2() is false. Some senders switch to a request type
	 * when isConnected2() is true. If neither check passes, the packet is dropped without notice.
	 */
	private void sendSipPacketIfReady(String roomKey, String requestNumber,
			String receiverName, String receiverSipNumber) {
		if (this.isConnected2() == false && this.isConnected()) {
			// The call start time is cleared before the hangup is sent. This happens only when the
			// hangup is actually sent.
			SipController.clearStartTime(receiverName);
			this.sendPacket(new SipHangupPacket(roomKey, requestNumber,
					receiverName, receiverSipNumber));
		} 
	}
	
	private void sendTimePacketIfReady(String requestNumber, String roomKey,
			String receiverNumbers, String types, long timestamp) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new SipClosePacket(requestNumber, roomKey,
					receiverNumbers, types, timestamp));
		}
	}
	
	private void sendBoolPacketIfReady(String key, String userKey,
			String sipGroupNumber, boolean requesterSip) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new AlarmGroupSipPacket( key,  userKey,
					 sipGroupNumber,  requesterSip));
		}
	}
	
	/**
	 * The logged-in flag is cleared on every call, whether or not the room list request is sent.
	 */
	private void sendLongPacketIfReady(long date) {
	((GlobalMessenger) getApplicationContext()).setLoggedIn(false);
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new RoomListRequest(date));
		} 
	}
	private void sendRecordPacketIfReady(String title, String callResult,
			long seconds, String receiverNumbers, String requestNumber,
			String roomKey, String diskType, String gProcUrl, String userKey,
			String overwrite, boolean flag, String subDir, String encryptAlgorithm,
			long encryptThreshold, long userBizNum2) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new FileFinishPacket(title, callResult, seconds,
					receiverNumbers, requestNumber, roomKey, diskType, gProcUrl,
					userKey, overwrite, flag, subDir, encryptAlgorithm,
					encryptThreshold, userBizNum2));
		}
	}
	
	private void sendGroupPacketIfReady(String roomKey, String key, int from,
			String silenceCodes, String category, String title,
			String callNumber, long numbers, long fileSeconds, String fileName,
			String userKey, long contentSize, String mac,
			String formatPacketType, String departPacketType) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new FileSendingPacket(roomKey, key, from,
					silenceCodes, category, title, callNumber, numbers,
					fileSeconds, fileName, userKey, contentSize, mac,
					formatPacketType, departPacketType));
		}
	}
	
	/**
	 * On the isConnected2() path, only the users and owner are sent. The type and location values
	 * are dropped.
	 */
	private void sendItemListPacketIfReady(List<String> users,
			List<String> type, String ownerUserKey, String locationUrl) {
		if (this.isConnected2() == true) {
			this.sendPacket(new RoomCreateRequest(users,ownerUserKey));
		} else {
			if(isConnected()){
				this.sendPacket(new RoomCreatePacket(users, type, ownerUserKey,
						locationUrl));
				}
		}
	}
	
	private void sendIntPacketIfReady(String groupKey,int status) {

		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new AlertRoomPacket(groupKey, status));
		}
	}
	
	/**
	 * The legacy invite needs the current account's user key. Without an account nothing is sent.
	 */
	private void sendRoomListPacketIfReady(String groupKey,
			List<String> users, List<String> type) {
		if (this.isConnected2() == true) {
			this.sendPacket(new RoomInviteMessage(groupKey,users));
		} else {
			if(this.isConnected()){
				Account account = AccountStore.getCurrentAccount(this);
				if (account != null) {
					this.sendPacket(new RoomInvitePacket(groupKey,
							account.getUserKey(), users, type));
				}
			}
		}
	}
	
	private void sendBoolTextPacketIfReady(String roomKey,
			boolean addFlag, String roomName) {
		if (this.isConnected2() == false && this.isConnected()) {
				this.sendPacket(new ChatRoomNamePacket(roomKey,
						addFlag, roomName));
		}
	}
	
	/**
	 * On the isConnected2() path, msgKey and ownerUserKey are not sent.
	 */
	private void sendFilePacketIfReady(String key, String msgKey, String text,
			String ownerUserKey, String userKey) {
		if (this.isConnected2() == true) {
			this.sendPacket(new ChatMessageRequest(key, text, userKey));
		} else {
			if(this.isConnected()){
			this.sendPacket(new ChatMessagePacket(key, msgKey,
					text, ownerUserKey, userKey));
			}
		}
	}
	
	private void sendRoomTagPacketIfReady(ArrayList<String> roomKey,
			String type) {
		if (this.isConnected2() == false && this.isConnected()) {

			this.sendPacket(new RoomTagPacket(roomKey, type));
		}

	}
	
	private void sendBoardPacketIfReady(String roomKey, BoardInfo mi) {
		if (this.isConnected2() == false && this.isConnected()) {
				this.sendPacket(new ChatRoomBoardAlarmRequest(roomKey, mi));

		}
	}
	/**
	 * One read packet is sent per entry in from. An empty list sends nothing.
	 */
	private void sendUserPacketsIfReady(String key, String userKey,
			ArrayList<String> from) {
		if (this.isConnected2() == false && this.isConnected()) {

				for (String name : from) {
					this.sendPacket(new ReadMessagePacket(key, userKey, name));
				}
		}
	}
	
	private void sendUserPairPacketIfReady(String roomKey,
			ArrayList<String> groupKeys, ArrayList<String> roomKeys) {
		if (this.isConnected2() == false && this.isConnected()) {

			// The arguments are passed in a different order from the parameters (roomKeys before
			// groupKeys). Keep this order when changing the signature.
			this.sendPacket(new ThumbnailRequestPacket(roomKey, roomKeys,
					groupKeys));
		}

	}
	
	private void sendTimedPacketIfReady(String title, long cmd,
			String category, int toDouble, String sentAt) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new TimedPacket(title, cmd, category, toDouble, sentAt));
		}
	}
	
	private void sendLongIntPacketIfReady(String id, long groupKey, int length) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new BookmarkRequest(id, groupKey, length));
		}
	}
	
	private void sendLongTextPacketIfReady(String id, long userKey,
			String name, String startDate) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new BookmarkAddPacket(id, userKey, name, startDate));
		}
	}
	
	private void sendListPacketIfReady(long chatHistoryObj, String title,
			String category, String callNumber, String startDate,
			String silenceCodes, String userKey, List<String> right) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new CloudFileMessage(startDate, chatHistoryObj,
					title, category, silenceCodes, callNumber, userKey, right));
		}
	}

	private void sendOtsPacketIfReady(String title, long secretKey,
			String hashAlgorithm, String encryptAlgorithm, String category,
			List<String> callerNumber, long timestamp, String passPricePolicy) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new FileRequestPacket(this, title, category,
					hashAlgorithm, encryptAlgorithm, callerNumber, secretKey,
					timestamp, passPricePolicy));
		}
	}
	
	/**
	 * On the isConnected2() path, timeCard is not sent.
	 */
	private void sendEqPacketIfReady(long timestamp, String title,
			String category, String callNumber, String startDate,
			List<String> right, long timeCard) {
		if (this.isConnected2() == true) {
			this.sendPacket(new FileRequestMessage(timestamp,title,category,callNumber,startDate, right));
		} else {
		if(isConnected()){
		this.sendPacket(new FileSendRequest(this, timestamp, title, category,
				callNumber, startDate, right, timeCard));
		}
		}
	}
	
	
	private void sendFlagsPacketIfReady(String userId, boolean authKey,
			boolean authResult) {
		if (this.isConnected2() == true) {
			this.sendPacket(new FavoriteRequest(userId, authKey, authResult));
		} else {
			if(isConnected()){
				this.sendPacket(new FavoritePacket(userId, authKey, authResult));

			}

		}
	}
	
	private void sendStringListPacketIfReady(String userId, ArrayList<String> key) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new UserAddRequest(userId, key));
		}
	}
	
	private void sendKeyPacketIfReady(String key, String name, String category,
			int count) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new TypingPacket(key, name, category, count));
		}
	}

	/**
	 * Sends at most once per room/user pair until the markers are cleared in disconnect. For
	 * example, room "r1" and user "u2" give the key "r1_u2". A second call with the same pair
	 * returns without sending.
	 */
	public void sendOnce(String roomKey, String userKey, long seq) {
		String key = buildRoomKey(roomKey, userKey);
		if (fileCompletions.containsKey(key)) {
			return;
		}
		// The marker is set before sending. A failed send therefore still blocks any retry through
		// this method.
		fileCompletions.put(key, "true");
		sendLongPacket(roomKey, userKey, seq);
	}
	
	/**
	 * Unpacks a file send request bundle and forwards it with both flags set to true. Missing
	 * string extras arrive as null, and missing long extras arrive as 0.
	 */
	public void handleFileSendRequest(Bundle args) {
		String roomKey = args
				.getString("com.miraria.globalmessenger.extra.room.roomkey");
		String fileNumber = args
				.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
		String requiredUser = args
				.getString("com.miraria.globalmessenger.extra.msg.file_key");

		String file_path = args
				.getString("com.miraria.globalmessenger.extra.msg.file_path");
		long file_size = args.getLong("com.miraria.globalmessenger.extra.msg.file_size");
		String sender_userKey = args
				.getString("com.miraria.globalmessenger.extra.msg.sender_userkey");
		String file_type = args
				.getString("com.miraria.globalmessenger.extra.msg.file_type");
		String file_name = args
				.getString("com.miraria.globalmessenger.extra.msg.file_name");
		String receiver_list = args
				.getString("com.miraria.globalmessenger.extra.msg.receiver_list");
		String file_http_storage_path = args
				.getString("com.miraria.globalmessenger.extra.msg.file.http.storage_path");
		String file_server_file_path = args
				.getString("com.miraria.globalmessenger.extra.msg.file.server_file_path");
		String file_server_file_name = args
				.getString("com.miraria.globalmessenger.extra.msg.file.server_file_name");
		String file_thumbnail = args
				.getString("com.miraria.globalmessenger.extra.msg.file_thumbnail");
		long file_time_stamp = args
				.getLong("com.miraria.globalmessenger.extra.msg.file_time_stamp");
		String http_host_name = args
				.getString("com.miraria.globalmessenger.extra.msg.http_host_name");
		long record_time = args.getLong("com.miraria.globalmessenger.extra.msg.record_time");
		String url = String.format(Locale.ENGLISH, "%s%s/winapp/devuser/messenger_file.php",
				"https://", accountInfo.getWebHost());
		// file_path is passed twice, as file_path and as file_path2.
		sendFileMessage(roomKey, fileNumber, requiredUser, url, file_path, file_size,
				true, true, sender_userKey, file_type, file_path, file_name,
				receiver_list, file_http_storage_path, file_server_file_path,
				file_server_file_name, file_thumbnail, file_time_stamp,
				http_host_name, record_time);
	}

	
	public void sendMessageInfoPacketIfReady(String roomKey, RoomInfo info) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new CancelMessagePacket(roomKey,info.getExtra(),info.getMimeType(),info.getTimestamp()));
		}
	}

	/**
	 * Closes a connector off the caller's thread. Exceptions are swallowed, because teardown has
	 * already moved on.
	 */
	private static final class ClientCloser extends Thread {
		private final XmppConnector connector;

		ClientCloser(XmppConnector connector) {
			this.connector = connector;
		}

		@Override
		public void run() {
			try {
				connector.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes a session off the caller's thread, and swallows exceptions in the same way.
	 */
	private static final class SessionCloser extends Thread {
		private final ClientSession session;

		SessionCloser(ClientSession session) {
			this.session = session;
		}

		@Override
		public void run() {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

	public void downloadFile(String key, int roomKey, String hostName,
			File downloadDir) {
		downloadFileTask(key, roomKey, hostName, downloadDir);
	}

	public void queueFileDownload(String roomKey, String callResult, String hostName,
			int seconds, String receiverNumbers, String requestNumber, long overwrite) {
		startFileDownload(roomKey, callResult, hostName, seconds, receiverNumbers,
				requestNumber, overwrite);
	}

	public void sendFileMessage(String roomKey, String fileNumber,
			String requiredUser, String url, String file_path, long file_size,
			boolean flag, boolean flag2, String sender_userKey,
			String file_type, String file_path2, String file_name,
			String receiver_list, String file_http_storage_path,
			String file_server_file_path, String file_server_file_name,
			String file_thumbnail, long file_time_stamp,
			String http_host_name, long record_time) {
		sendFileMessageInternal(roomKey, fileNumber, requiredUser, url, file_path,
				file_size, flag, flag2, sender_userKey, file_type, file_path2,
				file_name, receiver_list, file_http_storage_path,
				file_server_file_path, file_server_file_name, file_thumbnail,
				file_time_stamp, http_host_name, record_time);
	}

	public void sendFileMessageShort(String roomKey, String fileNumber,
			String requiredUser, String url, String file_path, long file_size,
			boolean flag, long record_time) {
		sendFileMessageShortInternal(roomKey, fileNumber, requiredUser, url,
				file_path, file_size, flag, record_time);
	}


	
	/**
	 * Joins the two keys with an underscore using a fixed locale. If either key contains "_", two
	 * different pairs can give the same key.
	 */
	public String buildRoomKey(String roomKey, String userKey) {
		return String.format(Locale.ENGLISH, "%s_%s", roomKey, userKey);
	}

	public void removeFromPending(String filePath) {
		pendingMessages.remove(filePath);
	}


	/**
	 * The static helpers below only build an Intent for this service with an action and extras,
	 * then hand it to startMessengerService. The work itself runs when the service handles that
	 * action.
	 */
	public static void markAllMessagesAsRead(Context context, String roomKey,
			String userKey) {
		Logger2.debug("MessengerCenterService","starting message center for mark all message as read");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.mark.all.msg.as.read");
		i.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		i.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		startMessengerService(context, i);
	}
	
	public static void changeUserStatus(Context context, String userKey,
			int status) {
		Logger2.debug("MessengerCenterService","starting message center for change status");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.user.change.status");
		i.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		i.putExtra("com.miraria.globalmessenger.extra.user.status", status);
		startMessengerService(context, i);
	}
	
	public static void addOrRemoveFavourite(Context context, String userKey,
			boolean isGroup, boolean isAdd) {
		Logger2.debug("MessengerCenterService","starting message center for add or remove favourite");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.add.remove.favourite");
		i.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		i.putExtra("com.miraria.globalmessenger.extra.user.isgroup", isGroup);
		i.putExtra("com.miraria.globalmessenger.extra.user.isadd", isAdd);
		startMessengerService(context, i);
	}
	
	public static void createFolder(Context context, String folderName,
			String folderKey, String parentKey) {
		Logger2.debug("MessengerCenterService","starting message center for creator folder");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.folder_create");
		i.putExtra("com.miraria.globalmessenger.extra.folder_name.value", folderName);
		i.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
		i.putExtra("com.miraria.globalmessenger.extra.folder_parent_key.value", parentKey);
		startMessengerService(context, i);
	}
	
	public static void deleteFolder(Context context, String folderKey) {
		Logger2.debug("MessengerCenterService","starting message center for delete folder");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.folder_del");
		i.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
		startMessengerService(context, i);
	}
	
	public static void addUsersToFolder(Context context, String folderKey,
			ArrayList<String> key) {
		Logger2.debug("MessengerCenterService","starting message center for creator folder");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.add_user_to_folder");
		i.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
		i.putExtra("com.miraria.globalmessenger.extra.folder_user_key_list.value", key);
		startMessengerService(context, i);
	}
	
	public static void setRoomPushAlert(Context context, String roomKey,
			boolean isPushAlert) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send enable push notification");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.room.push.ALERT");
		i.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		// The boolean is sent as 1 or 0 because the receiving side reads an int extra.
		i.putExtra("com.miraria.globalmessenger.extra.room.alert_value", isPushAlert ? 1 : 0);
		startMessengerService(context, i);
	}

	public static void sendGpsAgree(Context context, int value) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send agree gps");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.send_gps_agree");
		i.putExtra("com.miraria.globalmessenger.extra.msg.general_result", value);
		startMessengerService(context, i);

	}

	public static void changeRoomName(Context context,
			String roomKey, boolean isPublic,
			String roomName) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send sip");

		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.room.change.NAME");
		i.putExtra("com.miraria.globalmessenger.extra.room.alias_public", isPublic);
		i.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		i.putExtra("com.miraria.globalmessenger.extra.room.roomname", roomName);
		startMessengerService(context, i);

	}
	
	
	public static void sendGroupSipCall(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send group sip");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.sip.group.send.call");
		i.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startMessengerService(context, i);

	}

	public static void stopDownloadFileList(Context context,
			ArrayList<String> fileNameArrayList) {
		Logger2.debug("MessengerCenterService",
				"starting message center for stop download file list");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file.list");
		i.putExtra("com.miraria.globalmessenger.extra.msg.file_key_list", fileNameArrayList);
		startMessengerService(context, i);

	}
	
	/**
	 * The extra is added only when dataKey is non-null. broadcastManager must be set before this
	 * is called.
	 */
	private void sendBroadcast(String action, String dataKey, boolean value) {
		Intent intent = new Intent(action);
		if (dataKey != null) {
			intent.putExtra(dataKey, value);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * The server info is carried as its string form under the class name key, and is left out when
	 * no server info is stored.
	 */
	private static Intent buildServiceIntent(Context context) {
		Intent i = new Intent(context, MessengerCenterService.class);
		ServerAddress ai = SessionUtil.getServerInfo(context);
		if (ai != null) {
			i.putExtra(ServerAddress.class.getName(), ai.toString());
		}
		return i;
	}
	

}
