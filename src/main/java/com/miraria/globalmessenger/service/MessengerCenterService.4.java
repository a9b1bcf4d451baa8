package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.packetver2.FileSendRequest;
import com.miraria.globalmessenger.client.packetver2.SipRequestPacket;
import com.miraria.globalmessenger.client.talk.HTTPUserListRequest;
import com.miraria.globalmessenger.client.talk.HTTPUserListResult;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;
import app.messenger.FileRequestMessage;
import app.messenger.FileTcpConnection;
import app.messenger.ServerAddress;
import app.messenger.ContactList;
import app.messenger.SipRequestData;
import app.messenger.TaskExecutor;
import app.messenger.AppException;
import app.messenger.XmlMessage;
import app.messenger.XmppConnector;
import app.messenger.ClientSession;
import app.messenger.RequestManager;
import app.messenger.MessageItem2;
import app.messenger.RequestCallbacks;
import app.messenger.Request;

public class MessengerCenterService extends Service implements
		XmppConnector.ConnectionListener {
	/**
	 * These maps are wrapped as synchronized, so single calls are atomic, but iterating over them
	 * still needs a lock on the map itself.
	 */
	final Map<String, FileTcpConnection> fileUploads = Collections
			.synchronizedMap(new HashMap<String, FileTcpConnection>());
	private final Map<String, Integer> retryCounts = Collections
			.synchronizedMap(new HashMap<String, Integer>());

	Handler handler;
	ClientSession client;
	private TaskExecutor downloadManager;
	private XmppConnector connector;
	ServerAddress accountInfo;
	String accountId;
	public boolean busy;
	private Timer timer;

	private Vector<XmlMessage> packetQueue;
	private XmlMessage activeRequest;
	private XmlMessage cloudDiskRoom;

	public String authKey;
	public List<String> inviteList;

	public Map<String, ArrayList<MessageItem2>> pendingMessages = Collections
			.synchronizedMap(new HashMap<String, ArrayList<MessageItem2>>());

	Map<String, String> keyValueMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	public class LocalBinder extends Binder {
		public MessengerCenterService getService() {
			return MessengerCenterService.this;
		}
	}

	public static void startIfAllowed(Context context) {
		// A true result from canUseSip ends the call before the network check, so no intent is
		// sent at all.
		if (canUseSip(context)) {
			Logger2.debug("MessengerCenterService", "offline mode enable - abort service start");
			return;
		}

		if (isNetworkAvailable(context)) {
			Logger2.debug("MessengerCenterService", "starting message center");
			Intent intent = buildServiceIntent(context);
			startServiceSafely(context, intent);
		} else {
			Logger2.debug("MessengerCenterService",
					"network not available or background data disabled - abort service start");
		}
	}

	/**
	 * Stopping goes through the same start path, carrying a STOP action, so the running service
	 * handles its own shutdown.
	 */
	public static void stopService(Context context) {
		Logger2.debug("MessengerCenterService", "shutting down message center");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.STOP_SERVICE");
		startServiceSafely(context, intent);
	}

	/**
	 * A client and account info alone are not enough; the account must also report type one.
	 */
	private boolean isConnected() {
		return (client != null && accountInfo != null && accountInfo
				.isTypeOne());
	}

	public static void restartService(Context context) {
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.RESTART");
		ServerAddress server = SessionUtil.getServerInfo(context);
		// The server extra is added only when session info exists, so the receiving side must
		// handle a RESTART intent without it.
		if (server != null) {
			intent.putExtra("com.miraria.globalmessenger.extra.server", server.toString());
		}
		startServiceSafely(context, intent);
	}

	public static void sendConnected(Context context) {
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.CONNECTED");
		startServiceSafely(context, intent);
	}

	public static void sendConnected1(Context context) {
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.CONNECTED_1");
		startServiceSafely(context, intent);
	}

	private void loadSipRequest2(Bundle extras) {
		SipRequestData data = (SipRequestData) extras
				.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		// A missing parcel leaves cloudDiskRoom unchanged rather than clearing it.
		if (data != null) {
			cloudDiskRoom = new SipRequestPacket(data.getFromUserKey(),
					data.getTargetKey(), data.getSipNumber());
		}
	}

	private void loadPendingFileRequest(Bundle extras) {
		// Nothing is read unless the add-pending flag is set. A missing long extra reads as 0 and
		// a missing string or list as null.
		if (extras.getBoolean("com.miraria.globalmessenger.extra.msg.add_pending")) {
			String roomKey = extras.getString("com.miraria.globalmessenger.extra.msg.room_key");
			long fileSize = extras.getLong("com.miraria.globalmessenger.extra.msg.file_size");
			String fileName = extras.getString("com.miraria.globalmessenger.extra.msg.file_name");
			String filePath = extras.getString("com.miraria.globalmessenger.extra.msg.file_path");
			String fileType = extras.getString("com.miraria.globalmessenger.extra.msg.file_type");
			ArrayList<String> receivers = extras
					.getStringArrayList("com.miraria.globalmessenger.extra.msg.receiver_list");
			long recordTime = extras.getLong("com.miraria.globalmessenger.extra.msg.record_time");
			// the request type depends on the server version
			if (isServerVersionZero(this)) {
				activeRequest = new FileRequestMessage(fileSize, fileName,
						filePath, roomKey, fileType, receivers);
			} else if (isServerVersionOne(this)) {
				activeRequest = new FileSendRequest(this, fileSize, fileName,
						filePath, roomKey, fileType, receivers, recordTime);
			}
		}
	}

	@Override
	public void onComplete() {
		broadcastAction("com.miraria.globalmessenger.action.ACTION_LOGIN_REQUIRE_OTP");
	}

	@Override
	public void onCodeMessage(int code, String errorMessage) {
		Logger2.debug("MessengerCenterService", "authentication failed!");
		clearPendingState();
		if (isLoggedIn()) {
			disconnectAll();
			if (code == 0) {
				broadcastAction("com.miraria.globalmessenger.action.SESSION_EXPIRED");
			} else if (code == -1) {
				Logger2.debug("MessengerCenterService", "Send login api if need");
				broadcastAction("com.miraria.globalmessenger.action.SESSION_RESTART");
			} else {
				broadcastAction("com.miraria.globalmessenger.action.SESSION_VALID_SERVER_ERROR");
				NotificationHelper.logAuthFailure(MessengerCenterService.this);

			}
		} else {
			// Code 100 takes priority over any server message. Otherwise a non-empty server
			// message is shown as is, and only when it is empty does the code choose a built-in
			// text (0, -1, anything else).
			if (code == 100) {

				sendBroadcastExtra(
						"com.miraria.globalmessenger.action.LOGIN_SERVER_NOT_SUPPORT",
						"com.miraria.globalmessenger.extra.msg.error",
						getString(R.string.err_login_server_not_support));

			} else if (!TextUtils.isEmpty(errorMessage)) {
				sendBroadcastExtra("com.miraria.globalmessenger.action.LOGIN_FAILED_ERROR",
						"com.miraria.globalmessenger.extra.msg.error", errorMessage);
			} else {
				sendBroadcastExtra(
						"com.miraria.globalmessenger.action.LOGIN_FAILED_ERROR",
						"com.miraria.globalmessenger.extra.msg.error",
						getString(code == 0 ? R.string.err_login_auth_error
								: code == -1 ? R.string.err_login_auth_error_1
										: R.string.err_login_network_error));
			}
		}

	}

	@Override
	public void onConnected(ClientSession session) {
		Logger2.info("MessengerCenterService", "Connected!");
	}

	@Override
	public void onDisconnected() {
		Logger2.info("MessengerCenterService", "connection closed");
	}

	public void requestUserList2() {
		// Without account info no request is queued and nothing is reported to the caller.
		if (accountInfo != null) {
			Request<HTTPUserListResult> request = new HTTPUserListRequest(
					MessengerCenterService.this,
					new RequestCallbacks.ResponseListener<HTTPUserListResult>() {

						@Override
						public void onResponse(HTTPUserListResult response) {
							Logger2.info("MessengerCenterService",
									response.isSuccess() + "  "
											+ response.getCreateTime());
							// A keep-alive is sent only for a successful response. Errors are only
							// logged.
							if (response.isSuccess()) {
								sendKeepAlive();
							}
						}
					}, new RequestCallbacks.ErrorListener() {

						@Override
						public void onError(AppException apEx) {
							Logger2.info("MessengerCenterService", apEx.getMessage());
						}
					});
			// This tag is the one cancelUserListRequest uses to cancel every queued user list
			// request.
			request.setTag("tagHTTPUserListRequest");
			RequestManager.getInstance(this).addToRequestQueue(request);
		}
	}

	private void cancelUserListRequest() {
		RequestManager.getInstance(this)
				.getQueue()
				.cancelAll("tagHTTPUserListRequest");
	}

	private void downloadFile(String serverHost, int serverPort, String key,
			File download) {
		// One connection per key: a second call for a key already in flight is ignored until the
		// listener removes the entry on completion or error.
		if (fileUploads.containsKey(key))
			return;

		prepareUpload();
		int type = 0;
		int sslPort = 0;
		int sslFlag = 0;
		int zipFlag = 0;
		// With no account info every value stays 0 and the caller's host and port are used as
		// given, even when the host is empty.
		if (accountInfo != null) {
			type = accountInfo.getType();
			// The caller's port is replaced together with an empty host, so a port passed without
			// a host is discarded in favour of the account's port.
			if (TextUtils.isEmpty(serverHost)) {
				serverHost = accountInfo.getHost();
				serverPort = accountInfo.getPort();
			}
			sslPort = accountInfo.getSslPort();
			sslFlag = accountInfo.getSsl();
			zipFlag = accountInfo.getZip();
		}

		ServerAddress server = new ServerAddress("", serverHost, serverPort,
				type);
		server.setSslPort(sslPort);
		server.setSsl(sslFlag);
		server.setZip(zipFlag);

		FileTcpConnection connection = new FileTcpConnection(this, server,
				download, key, false);
		// The entry is stored before start() so that a listener callback can never run before the
		// key is registered.
		fileUploads.put(key, connection);
		connection.setListener(new FileTcpConnection.NoOpListener() {
			@Override
			public void onError(Exception error) {
				Logger2.info("MessengerCenterService", "file upload error:" + error.getMessage());
				MessengerCenterService.this.broadcastAction(
						"com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
				// Both outcomes remove the key, which lets the same key be requested again
				// afterwards.
				fileUploads.remove(key);
				releaseApplication();
			}

			@Override
			public void onComplete() {
				Logger2.info("MessengerCenterService", "file upload finished");
				fileUploads.remove(key);
				sendRoomRequest(key);
			}
		});
		connection.start();
	}

	public static void addPushKeyword(Context context, String clientId, String keyword) {
		Logger2.debug("MessengerCenterService", "web auto login  message center");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.putExtra("com.miraria.globalmessenger.extra.msg.client.id", clientId);
		intent.putExtra("com.miraria.globalmessenger.extra.push_keyword_text", keyword);
		intent.setAction("com.miraria.globalmessenger.user.push_keyword_add");
		startServiceSafely(context, intent);
	}

	public static void startWebAutoLogin2(Context context) {
		Logger2.debug("MessengerCenterService", "web auto login  message center");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.user.push_keyword_list");
		startServiceSafely(context, intent);
	}

	public static void sendSipCall(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService", "starting message center for send sip");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.send.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);
	}

	public static void cancelSipCall(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService", "starting message center for send sip hangup");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.hangup.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);
		// After the hangup intent, the room list and the room's latest entries, in a page of 20,
		// are requested again, but only when the room key is non-empty.
		if (data != null && !TextUtils.isEmpty(data.getRoomKey())) {

			sendRoomList(context);
			requestFiles(context, data.getRoomKey(), 0L, "", 20, "TRUE");
		}
	}

	public static void closeSipCall(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService", "starting message center for send sip close");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.close.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);

		if (data != null && !TextUtils.isEmpty(data.getRoomKey())) {
			sendRoomList(context);
			requestFiles(context, data.getRoomKey(), 0L, "", 20, "TRUE");
		}

	}

	public static void sendSipResult(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService", "starting message center for send sip result");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.send.result.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);

		// State 1 does not trigger the refresh; every other state with a room key does.
		if (data != null && data.getState() != 1
				&& !TextUtils.isEmpty(data.getRoomKey())) {
			sendRoomList(context);
			requestFiles(context, data.getRoomKey(), 0L, "", 20, "TRUE");
		}

	}

	public static boolean isServerVersionZero(Context context) {
		return SessionUtil.getServerVersion(context) == 0;
	}

	public static boolean isServerVersionOne(Context context) {
		return SessionUtil.getServerVersion(context) == 1;
	}

	public static void startGroupSipMembers(Context context, String sipNumber,
			String roomKey) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send group sip member");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.group.sip.members");
		intent.putExtra("com.miraria.globalmessenger.extra.group.sip.number",
				sipNumber);
		intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		startServiceSafely(context, intent);
	}

	public static void sendRoomList(Context context) {
		Logger2.debug("MessengerCenterService", "starting message center for send room list");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.send.room.list");
		startServiceSafely(context, intent);
	}

	private void updateContactStatuses(List<ContactList.Item> items) {
		// Convert list to ContentValues[] for bulk insert/update
		ContentValues[] valuesArray = new ContentValues[items.size()];
		for (int i = 0; i < items.size(); i++) {
			ContactList.Item item = items.get(i);
			ContentValues values = new ContentValues();
			values.put("uStatus", item.getIndex()); // online status
			values.put("uLoginType", item.getLoginType());
			// uUserKey is the key used to find the row to update. It comes from the item's label.
			values.put("uUserKey", item.getLabel()); // match userKey
			valuesArray[i] = values;
		}

		// Add the special query param for exclusion
		Uri contactUri = RosterUser.rosterUri
				.buildUpon()
				.appendQueryParameter(
						"update_contact_with_user_key_exclude_offline_status",
						"true").build();

		// Bulk update/insert
		getContentResolver().bulkInsert(contactUri, valuesArray);
	}
}
