package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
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
import app.messenger.AppException3;
import app.messenger.ChatDataAccess;
import app.messenger.ClientSession;
import app.messenger.FileDownloadCache;
import app.messenger.FileTcpConnection;
import app.messenger.FileTcpTask;
import app.messenger.MessageItem2;
import app.messenger.ServerAddress;
import app.messenger.SipRequestData;
import app.messenger.TaskExecutor;
import app.messenger.XmlMessage;
import app.messenger.XmppConnector;

public class MessengerCenterService extends Service
		implements XmppConnector.ConnectionListener {

	// Debugging constants

	private static final String TAG = "MessengerCenterService";

	// Actions for Intent

	public static final String ACTION_LOGIN = "com.miraria.globalmessenger.action.LOGIN";

	public static final String ACTION_STOP_SERVICE = "com.miraria.globalmessenger.action.STOP_SERVICE";

	public static final String ACTION_RESTART = "com.miraria.globalmessenger.action.RESTART";

	public static final String ACTION_CONNECTED = "com.miraria.globalmessenger.action.CONNECTED";

	public static final String ACTION_CONNECTED_1 = "com.miraria.globalmessenger.action.CONNECTED_1";

	public static final String ACTION_CONNECTING = "com.miraria.globalmessenger.action.CONNECTING";

	public static final String ACTION_DISCONNECTED = "com.miraria.globalmessenger.action.DISCONNECTED";

	public static final String ACTION_LOGOUT = "com.miraria.globalmessenger.action.LOGOUT";
	public static final String REGISTERER = "com.miraria.globalmessenger.room.REGISTERER";
	public static final String ENTER_ROOM = "com.miraria.globalmessenger.room.ONE";
	public static final String OUT = "com.miraria.globalmessenger.room.OUT";
	public static final String INVITE = "com.miraria.globalmessenger.room.INVITE";
	public static final String PUSH_ALERT = "com.miraria.globalmessenger.room.push.ALERT";
	public static final String ADD_FAVOURITE = "com.miraria.globalmessenger.room.add.del.FAVOURITE";
	public static final String CHANGE_NAME = "com.miraria.globalmessenger.room.change.NAME";
	public static final String SEND_MSG = "com.miraria.globalmessenger.room.send.msg";
	public static final String SEND_MSG_BOARDINFO = "com.miraria.globalmessenger.room.send.msg.boardinfo";
	public static final String TAG_NAME = "com.miraria.globalmessenger.room.change.TAG.NAME";
	public static final String TAG_RENAME = "com.miraria.globalmessenger.room.list.change.TAG.NAME";
	public static final String SEND_MSG_FILE = "com.miraria.globalmessenger.room.send.msg.file";
	public static final String SEND_MSG_FILE_CLOUDDISK = "com.miraria.globalmessenger.room.send.msg.file.clouddisk";
	public static final String SEND_MSG_FILE_CLOUDDISK_SAVE = "com.miraria.globalmessenger.room.send.save.clouddisk.file";
	public static final String SEND_MSG_FILE_FAST_HTTP = "com.miraria.globalmessenger.room.send.msg.file.fast.http";
	public static final String SEND_MSG_FILE_FAST_HTTP_NONTCP = "com.miraria.globalmessenger.room.download.msg.file.fast.non.tcp";

	public static final String DOWNLOAD_FILE = "com.miraria.globalmessenger.room.download.msg.file";
	public static final String DOWNLOAD_FILE_NON_TCP = "com.miraria.globalmessenger.room.download.msg.file.non.tcp";
	public static final String DOWNLOAD_FILE_STATE = "com.miraria.globalmessenger.room.stop.download.upload.msg.file";
	public static final String DOWNLOAD_FILE_STATE_LIST = "com.miraria.globalmessenger.room.stop.download.upload.msg.file.list";
	public static final String DOWNLOAD_FILE_STATE_NON_TCP = "com.miraria.globalmessenger.room.stop.download.upload.msg.file.non.tcp";
	public static final String DOWNLOAD_FILE_STATE_LST_NON_TCP = "com.miraria.globalmessenger.room.stop.download.upload.msg.file.list.non.tcp";

	public static final String ADD_REMOVE_FAVOURITE = "com.miraria.globalmessenger.add.remove.favourite";
	public static final String CHANGE_NICKNAME = "com.miraria.globalmessenger.user.change.nickname";
	public static final String CHANGE_STATUS = "com.miraria.globalmessenger.user.change.status";
	public static final String SEND_MSG_READED = "com.miraria.globalmessenger.room.send.msg.readed";
	public static final String SEND_MSG_GET_THUMBNAIL = "com.miraria.globalmessenger.room.send.msg.get_thumbnail";
	public static final String SEND_MSG_GET_TALK = "com.miraria.globalmessenger.room.send.msg.get.talk";
	public static final String SEND_MSG_GET_FILES = "com.miraria.globalmessenger.room.send.msg.get.files";
	public static final String SEND_MSG_GET_BOOKMARK = "com.miraria.globalmessenger.room.send.msg.bookmark.list";
	public static final String ADD_BOOKMARK = "com.miraria.globalmessenger.room.send.msg.add.a_bookmark";
	public static final String DEL_BOOKMARK = "com.miraria.globalmessenger.room.send.msg.del.a_bookmark";
	public static final String SEND_ROOM_LIST = "com.miraria.globalmessenger.room.send.room.list";
	public static final String SEND_MSG_WANT_FILE = "com.miraria.globalmessenger.room.send.msg.file.want";
	public static final String SEND_MSG_FILE_CANCEL = "com.miraria.globalmessenger.room.send.msg.file.cancel";
	public static final String MARK_ALL_MSG_AS_READ = "com.miraria.globalmessenger.mark.all.msg.as.read";
	public static final String WEB_AUTO_LOGIN = "com.miraria.globalmessenger.web.auto.login";

	public static final String SIP_CALL = "com.miraria.globalmessenger.sip.send.call";
	public static final String SIP_RESULT = "com.miraria.globalmessenger.sip.send.result.call";
	public static final String SIP_SEND_CALL = "com.miraria.globalmessenger.sip.answer.call";
	public static final String SIP_CLOSE = "com.miraria.globalmessenger.sip.hangup.call";
	public static final String SIP_HANGUP = "com.miraria.globalmessenger.sip.close.call";
	public static final String SIP_GROUP_CALL = "com.miraria.globalmessenger.sip.group.send.call";
	public static final String SIP_GROUP_CALL_IN = "com.miraria.globalmessenger.sip.group.in.group";
	public static final String SIP_GROUP_CALL_OUT = "com.miraria.globalmessenger.sip.group.out.group";
	public static final String SIP_GROUP_MEMEBERS = "com.miraria.globalmessenger.sip.group.sip.members";

	public static final String PUSH_NOTIFICATION_ENABLE = "com.miraria.globalmessenger.setting.enable.pushnotification";
	public static final String PUSH_GPS_AGREE = "com.miraria.globalmessenger.send_gps_agree";
	public static final String PUSH_HELPER_USER_LIST = "com.miraria.globalmessenger.cj_helper_user_list";

	public static final String FOLDER_CREATE = "com.miraria.globalmessenger.folder_create";
	public static final String FOLDER_DELETE = "com.miraria.globalmessenger.folder_del";
	public static final String ADD_NEW_USER_TO_ROOM = "com.miraria.globalmessenger.add_user_to_folder";
	public static final String UPDATE_USER_TO_ROOM = "com.miraria.globalmessenger.update_user_to_folder";

	public static final String RELOAD_PUSH_KEYWORDS = "com.miraria.globalmessenger.user.push_keyword_list";
	public static final String ADD_PUSH_KEYWORD = "com.miraria.globalmessenger.user.push_keyword_add";
	public static final String DEL_PUSH_KEYWORD = "com.miraria.globalmessenger.user.push_keyword_del";
	public static final String SEND_ROOM_TYPING = "com.miraria.globalmessenger.room.send.typing";


	// Extras for Intent

	public static final String EXTRA_LOGIN_SERVER = "com.miraria.globalmessenger.extra.login.server";

	public static final String EXTRA_LOGIN_USERNAME = "com.miraria.globalmessenger.extra.login.username";

	public static final String EXTRA_LOGIN_PASSWORD = "com.miraria.globalmessenger.extra.login.password";

	public static final String EXTRA_LOGIN_OTP = "com.miraria.globalmessenger.extra.login.otp";

	public static final String EXTRA_LOGIN_SEND_SOCKET_ONLY = "com.miraria.globalmessenger.extra.login.send_socket_only";

	public static final String EXTRA_APP_DISCONNECT_NETWORK = "com.miraria.globalmessenger.extra.app.disconnect_network";
	public static final String EXTRA_MSG_ROOM_KEY = "com.miraria.globalmessenger.extra.msg.room_key";
	public static final String EXTRA_ROOM_KEY = "com.miraria.globalmessenger.extra.room.roomkey";
	public static final String EXTRA_LASTMSG_NUMBER = "com.miraria.globalmessenger.extra.lastmsg.number";
	public static final String EXTRA_MSG_BOOKMARK_KEY = "com.miraria.globalmessenger.extra.msg.bookmarkKey";
	public static final String EXTRA_SIP_REQUEST_DATA = "com.miraria.globalmessenger.extra.sip.request.data";
	public static final String EXTRA_MSG_GENERAL_RESULT = "com.miraria.globalmessenger.extra.msg.general_result";

	Handler handler;
	ClientSession client;
	private XmppConnector xmppConnector;
	private final IBinder binder = new LocalBinder();
	private Timer timer;
	public List<String> inviteList;
	public String authKey;
	ServerAddress accountInfo;
	String userKey;
	String accountId;
	private Vector<XmlMessage> packetQueue;
	public boolean busy;
	private XmlMessage activeRequest;
	public Map<String, ArrayList<MessageItem2>> pendingMessages = Collections.synchronizedMap(new HashMap<String, ArrayList<MessageItem2>>());

	private TaskExecutor downloadManager;
	final Map<String, FileTcpTask> downloads = Collections.synchronizedMap(new HashMap<String, FileTcpTask>());
	final Map<String, FileTcpConnection> connections = Collections.synchronizedMap(new HashMap<String, FileTcpConnection>());
	private final Map<String, Integer> retryCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
	private int folderCount;
	Map<String, String> fileCompletions = Collections.synchronizedMap(new HashMap<String, String>());
	private XmlMessage cloudDiskRoom;


	/**
	 * Builds a DEL_BOOKMARK intent for the service. The service acts on it only if it is connected
	 * when the intent arrives.
	 */
	public static void sendBookmarkDelete(Context context, String roomKey, String lastNumber, String bookmarkKey) {
		Logger2.debug(TAG, "starting message center for send delete bookmark");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction(DEL_BOOKMARK);
		intent.putExtra(MessengerCenterService.EXTRA_MSG_ROOM_KEY, roomKey);
		intent.putExtra(MessengerCenterService.EXTRA_LASTMSG_NUMBER, lastNumber);
		intent.putExtra(MessengerCenterService.EXTRA_MSG_BOOKMARK_KEY, bookmarkKey);
		startServiceSafely(context, intent);
	}

	/**
	 * Sends without the root flag.
	 */
	void sendPacket(XmlMessage xml) {
		sendPacket(xml, false);
	}

	/**
	 * The isRoot argument is ignored. When there is no session the packet is skipped without a
	 * log. A send failure is logged and the packet is dropped with no retry or queueing.
	 */
	void sendPacket(XmlMessage xml, boolean isRoot) {
		if (client != null) {
			try {
				client.send(xml);
			} catch (AppException3 e) {
				Logger2.warn(TAG, "not connected. Dropping packet " + xml);
			}
		}
	}


	/**
	 * Single dispatcher for every intent the service receives. Nothing runs at all until all
	 * runtime permissions are granted.
	 */
	private void handleIntent(Intent intent) {

		if (!PermissionUtils.hasAllPermissionsGranted(MessengerCenterService.this)) {
			return;
		}

		boolean forceReconnect = false;
		// Any intent that is not a login, including a null redelivery, goes through this branch.
		// It first tears every connection down whenever canUseSip reports true, and that happens
		// before the action is even read.
		if (intent == null || !ACTION_LOGIN.equals(intent.getAction())) {
			boolean disconnectNetwork = canUseSip(this);
			if (disconnectNetwork) {
				disconnectAll();
			}
			if (intent != null) {
				String action = intent.getAction();
				boolean networkConnected = isNetworkConnected(this);
				// Most room, message, file and call actions run only when this flag and connected
				// are both true. The flag needs a live network, a canUseSip result of false and a
				// logged-in session.
				boolean osStartedSip = networkConnected && !disconnectNetwork && isLoggedIn();
				// Connected means a session object exists and reports itself active. A session
				// that is still handshaking counts as not connected here.
				boolean connected = client != null && client.isActive();


				// Stopping always disconnects, even when the earlier canUseSip check has already
				// done so.
				if (ACTION_STOP_SERVICE.equals(action)) {
					disconnectAll();
				} else {
					// A restart is a no-op while the session is active. Otherwise forceReconnect
					// is set and shutdown(true) runs, so the reconnect attempt further down starts
					// from a clean state.
					if (ACTION_RESTART.equals(action)) {
						if (!connected) {
							Logger2.debug(TAG, "restarting message center");
							forceReconnect = true;
							shutdown(true);
						}
					} else {
						if (ACTION_CONNECTED.equals(action)) {
							// The reply has three outcomes. An active session answers CONNECTED.
							// Having no connector at all answers DISCONNECTED, with a flag saying
							// whether the network is down. A connector that exists but is not yet
							// active answers CONNECTING.
							if (connected) {
								broadcastAction(ACTION_CONNECTED);
							} else if (xmppConnector == null) {
								sendBroadcast(ACTION_DISCONNECTED, EXTRA_APP_DISCONNECT_NETWORK, !networkConnected);
							} else {
								broadcastAction(ACTION_CONNECTING);
							}
						} else if (ACTION_CONNECTED_1.equals(action)) {
							if (connected) {
								broadcastAction(ACTION_CONNECTED);
							}
						} else if (ACTION_LOGOUT.equals(action)) {
							// With a live session the logout goes to the server. Without one,
							// finishLogout runs locally right away, so callers still see the
							// logout complete.
							if (connected) {
								client.logout();
							} else {
								Logger2.debug(TAG, "Finished logout not connected");
								finishLogout();
							}
						} else if (REGISTERER.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomInvite(intent.getExtras());
							}
						} else if (ENTER_ROOM.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomKey(intent.getExtras());
							}
						} else if (OUT.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomOut(intent.getExtras());
							}

						} else if (INVITE.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomInviteRequest(intent.getExtras());
							}

						} else if (PUSH_ALERT.equals(action)) {
							if (osStartedSip && connected) {
								setRoomAlert(intent.getExtras());
							}
						} else if (ADD_FAVOURITE.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomFavourite(intent.getExtras());
							}
						} else if (CHANGE_NAME.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomAlias(intent.getExtras());
							}
						} else if (SEND_MSG.equals(action)) {
							if (osStartedSip && connected) {
								handleMessageSend(intent.getExtras());
							}

						} else if (SEND_MSG_BOARDINFO.equals(action)) {
							if (osStartedSip && connected) {
								handleBoardInfo(intent.getExtras());
							}

						} else if (TAG_NAME.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomNameUpdate(intent.getExtras());
							}

						} else if (TAG_RENAME.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomRename(intent.getExtras());
							}
						} else if (SEND_MSG_FILE.equals(action)) {
							// File sends still have a fallback when offline or gated, so the
							// request is not silently dropped like most of the other actions.
							if (osStartedSip && connected) {
								handleFileSend(intent.getExtras());
							} else {
								handleFileSendOther(intent.getExtras());
							}
						} else if (SEND_MSG_FILE_CLOUDDISK.equals(action)) {
							if (osStartedSip && connected) {
								sendFileMessage(intent.getExtras());
							}
						} else if (SEND_MSG_FILE_CLOUDDISK_SAVE.equals(action)) {
							if (osStartedSip && connected) {
								handleFileTimestampRequest(intent.getExtras());
							}
						} else if (DOWNLOAD_FILE.equals(action)) {
							if (osStartedSip && connected) {
								handleFileInfo(intent.getExtras());
							}

						} else if (DOWNLOAD_FILE_NON_TCP.equals(action)) {
							if (osStartedSip && connected) {
								handleFileUpload(intent.getExtras());
							}
						} else if (SEND_MSG_FILE_FAST_HTTP_NONTCP.equals(action)) {
							if (osStartedSip && connected) {
								handleFileSendRequest(intent.getExtras());
							}
						} else if (DOWNLOAD_FILE_STATE.equals(action)) {
							if (osStartedSip && connected) {
								downloadSingleFile(intent.getExtras());
							}
						} else if (DOWNLOAD_FILE_STATE_LIST.equals(action)) {
							if (osStartedSip && connected) {
								downloadFileList(intent.getExtras());
							}
						} else if (DOWNLOAD_FILE_STATE_NON_TCP.equals(action)) {
							if (osStartedSip && connected) {
								uploadSingleFile(intent.getExtras());
							}
						} else if (DOWNLOAD_FILE_STATE_LST_NON_TCP.equals(action)) {
							if (osStartedSip && connected) {
								startFileTransferList(intent.getExtras());
							}

						} else if (ADD_REMOVE_FAVOURITE.equals(action)) {
							if (osStartedSip && connected) {
								handleUserAdd(intent.getExtras());
							}

						} else if (CHANGE_NICKNAME.equals(action)) {
							if (osStartedSip && connected) {
								handleUserNickname(intent.getExtras());
							}
						} else if (CHANGE_STATUS.equals(action)) {
							if (osStartedSip && connected) {
								handleUserStatus(intent.getExtras());
							}
						} else if (SEND_MSG_READED.equals(action)) {
							if (osStartedSip && connected) {
								sendMessageNumbers(intent.getExtras());
							}
						} else if (SEND_MSG_GET_THUMBNAIL.equals(action)) {
							if (osStartedSip && connected) {
								handleTimestampNumbers(intent.getExtras());
							}
						} else if (SEND_MSG_GET_TALK.equals(action)) {
							if (osStartedSip && connected) {
								handleGetTalkAll(intent.getExtras());
							}
						} else if (SEND_MSG_GET_FILES.equals(action)) {
							if (osStartedSip && connected) {
								handleGetTalkFiltered(intent.getExtras());
							}
						} else if (SEND_MSG_GET_BOOKMARK.equals(action)) {
							if (osStartedSip && connected) {
								handleGetTalk(intent.getExtras());
							}
						} else if (ADD_BOOKMARK.equals(action)) {
							if (osStartedSip && connected) {
								handleLastMsgNumber(intent.getExtras());
							}
						} else if (DEL_BOOKMARK.equals(action)) {
							if (osStartedSip && connected) {
								handleBookmark(intent.getExtras());
							}
						} else if (SEND_ROOM_LIST.equals(action)) {
							if (osStartedSip && connected) {
								handleDeviceInfo(intent.getExtras());
							}
						} else if (SEND_MSG_WANT_FILE.equals(action)) {
							if (osStartedSip && connected) {
								requestFileByNumber(intent.getExtras());
							}
						} else if (SEND_MSG_FILE_CANCEL.equals(action)) {
							if (osStartedSip && connected) {
								handleFileKeyRequest(intent.getExtras());
							}
						} else if (MARK_ALL_MSG_AS_READ.equals(action)) {
							if (osStartedSip && connected) {
								handleRoomUser(intent.getExtras());
							}
						} else if (WEB_AUTO_LOGIN.equals(action)) {
							if (osStartedSip && connected) {
								sendPresence();
							}
						} else if (SIP_CALL.equals(action)) {
							if (osStartedSip && connected) {
								handleSipCallRequest(intent.getExtras());
							} else {
								loadSipRequest2(intent.getExtras());
							}
						} else if (SIP_RESULT.equals(action)) {
							if (osStartedSip && connected) {
								handleSipRequestFull(intent.getExtras());
							} else {
								handleSipSession(intent.getExtras());
							}
						} else if (SIP_SEND_CALL.equals(action)) {
							if (osStartedSip && connected) {
								handleSipAnswer(intent.getExtras());
							}
						} else if (SIP_CLOSE.equals(action)) {
							if (osStartedSip && connected) {
								handleSipRequestShort(intent.getExtras());
							} else {
								// The offline fallback reads the call data straight from the
								// extras without a null check. An intent sent without extras would
								// throw here.
								SipController.sendSipStatus(this, true, (SipRequestData) intent.getExtras().getParcelable(EXTRA_SIP_REQUEST_DATA));
							}
						} else if (SIP_HANGUP.equals(action)) {
							if (osStartedSip && connected) {
								handleSipClose(intent.getExtras());
							} else {
								// This is the same offline fallback as the branch above, but with
								// false passed as the status flag.
								SipController.sendSipStatus(this, false, (SipRequestData) intent.getExtras().getParcelable(EXTRA_SIP_REQUEST_DATA));
							}
						} else if (SIP_GROUP_CALL.equals(action)) {
							if (osStartedSip && connected) {
								handleSipCall(intent.getExtras());
							} else {
								loadSipRequest2(intent.getExtras());
							}

						} else if (SIP_GROUP_CALL_IN.equals(action)) {
							if (osStartedSip && connected) {
								handleSipRegister(intent.getExtras());
							} else {
								handleSipGroupIn(intent.getExtras());
							}

						} else if (SIP_GROUP_CALL_OUT.equals(action)) {
							if (osStartedSip && connected) {
								handleSipGroupOut(intent.getExtras());
							} else {
								loadSipRequest(intent.getExtras());
							}
						} else if (SIP_GROUP_MEMEBERS.equals(action)) {
							if (osStartedSip && connected) {
								handleGroupSipNumber(intent.getExtras());
							}
						} else if (PUSH_NOTIFICATION_ENABLE.equals(action)) {
							if (osStartedSip && connected) {
								handleGeneralResult(intent.getExtras());
							}
						} else if (PUSH_GPS_AGREE.equals(action)) {
							if (osStartedSip && connected) {
								handleGeneralResultShort(intent.getExtras());
							}
						} else if (PUSH_HELPER_USER_LIST.equals(action)) {
							if (osStartedSip && connected) {
								handleCommon(intent.getExtras());
							}
						} else if (SEND_MSG_FILE_FAST_HTTP.equals(action)) {
							if (osStartedSip && connected) {
								handleFileMessage(intent.getExtras());
							} else {
								handleFileSendFast(intent.getExtras());
							}
						} else if (FOLDER_CREATE.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderExtras(intent.getExtras());
							} else {
								// Offline folder creation is answered with a general result of
								// "0", so a waiting caller is not left hanging. The two
								// user-to-room actions below do the same.
								broadcastGeneralResult(FOLDER_CREATE, EXTRA_MSG_GENERAL_RESULT, "0");
							}
						} else if (FOLDER_DELETE.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderKey(intent.getExtras());
							}

						} else if (ADD_NEW_USER_TO_ROOM.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderUsers2(intent.getExtras());
							} else {
								broadcastGeneralResult(ADD_NEW_USER_TO_ROOM, EXTRA_MSG_GENERAL_RESULT, "0");
							}

						} else if (UPDATE_USER_TO_ROOM.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderUsers(intent.getExtras());
							} else {
								broadcastGeneralResult(UPDATE_USER_TO_ROOM, EXTRA_MSG_GENERAL_RESULT, "0");
							}

						} else if (RELOAD_PUSH_KEYWORDS.equals(action)) {
							if (osStartedSip && connected) {
								handleDisconnectRequest(intent.getExtras());
							}
						} else if (ADD_PUSH_KEYWORD.equals(action)) {
							if (osStartedSip && connected) {
								handlePushKeywordText(intent.getExtras());
							}
						} else if (DEL_PUSH_KEYWORD.equals(action)) {
							if (osStartedSip && connected) {
								handlePushKeyword(intent.getExtras());
							}

						} else if (SEND_ROOM_TYPING.equals(action)) {
							if (osStartedSip && connected) {
								updateUserStatus(intent.getExtras());
							}
						}
					}


				}
				// An intent with no action, such as a plain start, counts as a reconnect request
				// only when the session is down and the application reports a call as running.
				if (TextUtils.isEmpty(action) && !connected) {
					forceReconnect = ((GlobalMessenger) getApplicationContext()).isSipRunning();
				}
				// A reconnect happens only when the gate is open. A restart requested while
				// offline or logged out sets the flag but does nothing more.
				if (osStartedSip && forceReconnect) {
					reconnectIfNeeded();
				}
			} else {
				Logger2.warn(TAG, "restarting after service crash " + ((GlobalMessenger) getApplicationContext()).getSipActivityCount());
				startIfAllowed(getApplicationContext());
			}
		} else {
			// Login is the only action that skips the disconnect and dispatch logic above. Its
			// credentials come straight from the extras, and any of them may be null.
			String server = intent.getStringExtra(EXTRA_LOGIN_SERVER);
			String username = intent.getStringExtra(EXTRA_LOGIN_USERNAME);
			String password = intent.getStringExtra(EXTRA_LOGIN_PASSWORD);
			String otp = intent.getStringExtra(EXTRA_LOGIN_OTP);
			boolean sendSocketOnly = intent.getBooleanExtra(EXTRA_LOGIN_SEND_SOCKET_ONLY, false);
			login(new ServerAddress(server), username, password, otp, sendSocketOnly);
		}
	}

	/**
	 * Asks the service to enter a room. Like other room actions, this one is silently ignored
	 * unless the service is connected and the gate is open.
	 */
	public static void sendRoomOne(Context context, String roomKey) {
		Logger2.debug(TAG, "starting message center for room one");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction(MessengerCenterService.ENTER_ROOM);
		intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
		startServiceSafely(context, intent);
	}


	/**
	 * Reports connected only when an active network exists and says it is connected. A network
	 * that is merely connecting returns false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	public static void startWebAutoLogin(Context context) {
		Logger2.debug(TAG, "web auto login  message center");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction(WEB_AUTO_LOGIN);
		startServiceSafely(context, intent);
	}

	/**
	 * Starts a TCP upload task keyed by id. A second call with an id already in progress returns
	 * immediately, so one id never has two concurrent tasks.
	 */
	public void startFileUpload(final String from, final String to, final String id, final String file_name, final File file, final long start, final boolean resume, final boolean notify, final String server_ip, final String server_port, final String file_path, final String uploadUrl,
	                            final String cookie, final String cookie1, final String pushId, final String file_key, final String file_ext, final long file_length, final long msg_number) {

		if (downloads.containsKey(id)) {
			return;
		}

		prepareTransfer();

		// Reads accountInfo without a null check, so the caller must already hold a logged-in
		// account.
		FileTcpTask task = new FileTcpTask(this, from, to, id, file_name, file, start, resume, notify, server_ip, server_port, file_path, uploadUrl, cookie, cookie1, pushId, file_key, file_ext, file_length, accountInfo.getServerKey(), msg_number);
		// The task is registered before it starts, so a duplicate request arriving during start()
		// is already rejected by the check above.
		downloads.put(id, task);
		task.setListener(new FileDownloadCache.Listener() {
			@Override
			public void onSuccessWithSize(FileDownloadCache cache, boolean isImage, File retFile, String from, String id, String fileName, String roomKey, String userId, String serverIp, String serverPort, String filePath, long fileLength,
			                              String uploadUrl, String cookie, String serverFilePath, String cookie1, String fileKey, String fileExt, long transferred, long msgNumber, long fileSize) {
				// Progress reports go out as "ING" with bytes transferred against the total
				// length.
				sendGroupPacketIfReady("ING", fileName, 1, id, roomKey, serverIp, serverPort, transferred, fileLength, filePath, uploadUrl, msgNumber, "", "", fileKey);
			}

			@Override
			public void onSuccess(FileDownloadCache cache, boolean isImage, File retFile, String from, String id, String fileName, String roomKey, String userId, String serverIp, String serverPort, String filePath, long fileLength,
			                      String uploadUrl, String cookie, String serverFilePath, String cookie1, String fileKey, String fileExt, long msgNumber, long fileSize) {

				Logger2.warn(TAG, "file upload success:" + roomKey + "_" + fileName);
				ContentValues values = new ContentValues();
				// The server-side path is stored before completion is announced. Anything reacting
				// to "COMPLETED" can then already read it from the database.
				values.put("msg_dt_http_server_file_path", serverFilePath);
				ChatDataAccess.getInstance().updateMessageFileDetail(MessengerCenterService.this, id, values);

				// Removing the id first lets the same file be uploaded again once this success has
				// been handled.
				downloads.remove(id);
				// Completion reports transferred equal to the full length, for example 2048 of
				// 2048.
				sendGroupPacketIfReady("COMPLETED", fileName, 1, id, roomKey, serverIp, serverPort, fileLength, fileLength, filePath, uploadUrl, msgNumber, "", "", fileKey);
				sendRecordPacketIfReady(userId, id, fileLength, roomKey, serverIp, serverPort, filePath, uploadUrl, serverFilePath, cookie1, isImage, fileKey, fileName, msgNumber, fileSize);

			}

			@Override
			public void onError(FileDownloadCache cache, int code, boolean isImage, String from, String to, Exception e) {

			}

			@Override
			public void onErrorDetailed(FileDownloadCache cache, int code, boolean isImage, File retFile, String from, String id, String fileName, String roomKey, String userId, String serverIp, String serverPort, String filePath, long fileLength,
			                            String uploadUrl, String cookie, String serverFilePath, String cookie1, String fileKey, String fileExt, long msgNumber, long fileSize, Exception e) {

				Logger2.warn(TAG, "file upload error:" + e.getMessage() + " " + roomKey + "_" + fileName);
				// Error code -9999 marks the stored file message with status 10. Any other code
				// asks the chat screen to reload instead.
				if (code == -9999) {
					ChatDataAccess.getInstance().updateFileStatusByNumber(MessengerCenterService.this, roomKey, fileName, 10);
				} else {
					MessengerCenterService.this.broadcastAction("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
				}
				// The server is told about the cancel only when its API list includes MFILECANCEL.
				// The group cancel packet below is sent regardless.
				if (SessionUtil.hasSupportApi(MessengerCenterService.this, "MFILECANCEL")) {
					MessengerCenterService.sendFileCancel(MessengerCenterService.this, roomKey, id);
				}
				// A failure reports 0 bytes transferred, with the "CANCELD" status string exactly
				// as written.
				sendGroupPacketIfReady("CANCELD", fileName, 1, id, roomKey, serverIp, serverPort, 0L, fileLength, filePath, uploadUrl, msgNumber, "", "", fileKey);
				// The id is freed on error as well, so retrying the same file is allowed.
				downloads.remove(id);
				releaseApplication();

			}

			@Override
			public void onFinished(FileDownloadCache cache, boolean isImage, String from, String to) {

			}
		});
		task.start();
	}
}
