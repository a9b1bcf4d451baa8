package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.packetver2.FavoriteRoomPacket;
import com.miraria.globalmessenger.client.packetver2.FileFinishPacket;
import com.miraria.globalmessenger.client.packetver2.HelpCallRequest;
import com.miraria.globalmessenger.client.packetver2.KeyRequestPacket;
import com.miraria.globalmessenger.client.packetver2.LiveAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.NewDataPacket;
import com.miraria.globalmessenger.client.packetver2.PushKeywordRequest;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.client.packetver2.SipAnswerPacket;
import com.miraria.globalmessenger.client.packetver2.TimecardRequest;
import com.miraria.globalmessenger.client.packetver2.UserListPacket;
import com.miraria.globalmessenger.client.packetver2.UserRoomTagPacket;
import com.miraria.globalmessenger.client.packetver2.WebAutoLoginPacket;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.AppException3;
import com.miraria.globalmessenger.client.packetver2.BasePacket;
import app.messenger.ClientSession;
import app.messenger.ConnectionException;
import app.messenger.FileTcpConnection;
import app.messenger.FileTcpTask;
import app.messenger.KeepAliveRequest;
import app.messenger.KeyRequest;
import app.messenger.MessageItem2;
import com.miraria.globalmessenger.client.packetver2.NewDataPacket2;
import app.messenger.NewDataRequest;
import app.messenger.ServerAddress;
import app.messenger.SipRequestData;
import app.messenger.TaskExecutor;
import app.messenger.UserListRequest;
import app.messenger.UserRequest;
import app.messenger.XmppConnector;

/**
 * Bound and started service that owns the messenger connection, queues outgoing packets and
 * dispatches file transfers. It also receives the connection callbacks from XmppConnector.
 */
public class MessengerCenterService extends Service implements XmppConnector.ConnectionListener
{
	/**
	 * These maps are handed to background transfer starters, so they are wrapped as synchronized.
	 * Iterating over them still needs a lock on the map itself.
	 */
	final Map<String, FileTcpTask> downloads = Collections.synchronizedMap(new HashMap<String, FileTcpTask>());
	final Map<String, FileTcpConnection> fileConnections = Collections.synchronizedMap(new HashMap<String, FileTcpConnection>());
	
	String accountId, userKey;
	public String authKey;
	
	public List<String> inviteList;
	
	private Vector<BasePacket> packetQueue;
	private BasePacket activeRequest;
	
	private TaskExecutor downloadManager;
	private int folderCount;
	/**
	 * A key's presence means it is marked pending. The stored value is only ever 1 in this class.
	 */
	private final Map<String, Integer> retryCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
	public boolean busy;
	
	Map<String, String> fileCompletions = Collections.synchronizedMap(new HashMap<String, String>());
	private BasePacket cloudDiskRoom;

	/**
	 * Messages waiting to be forwarded, keyed by room. A later list for the same room replaces the
	 * earlier one.
	 */
	public Map<String, ArrayList<MessageItem2>> pendingMessages = Collections.synchronizedMap(new HashMap<String, ArrayList<MessageItem2>>());
	
	private XmppConnector connector;
	public LocalBroadcastManager broadcastManager;
	private Timer keepAliveTimer;
	
	ClientSession client;
	ServerAddress accountInfo;
	
	private void clearRetryCount(String key)
	{
		retryCounts.remove(key);
	}
	
	public class LocalBinder extends Binder
	{
		public MessengerCenterService getService()
		{
			return MessengerCenterService.this;
		}
	}
	
	/**
	 * The client is null until a session exists, so this reads as "no call" rather than failing.
	 */
	public boolean isCallActive()
	{
		return client != null && client.isActive();
	}
	
	final private IBinder binder = new LocalBinder();
	Handler handler;	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		downloadManager = new TaskExecutor();
		// Created in onCreate, so this Handler is bound to the main thread's looper.
		handler = new Handler();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// onDestroy can run without onCreate having finished, hence the null check. The executor
		// is shut down before the connection is torn down.
		if (downloadManager != null)
		{
			downloadManager.shutdown();
		}
		
		Logger2.info("MessengerCenterService", "Service is destroyed");
		disconnect(true);
	}
	
	private boolean isKeyRegistered(String key)
	{
		return retryCounts.containsKey(key);
	}
	
	private void markPending(String key)
	{
		retryCounts.put(key, 1);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger2.info("MessengerCenterService", "Message Center starting - " + intent);
		
		handleIntent(intent);
		// START_STICKY makes the system recreate the service after it is killed. The redelivered
		// intent may then be null, and handleIntent receives it as is.
		return START_STICKY;
	}
	
	/**
	 * Protocol 2 is preferred. The legacy packet is used only when protocol 2 is not connected,
	 * and nothing is sent when neither connection is up.
	 */
	private void sendSyncRequest()
	{
		if (isConnected2())
		{
			sendPacket(new NewDataPacket2());
		}
		else if (isConnected())
		{
			sendPacket(new NewDataPacket());
		}
	}
	
	// Sends a keep-alive packet every 15 seconds.
	private void startKeepAliveTimer()
	{
		// Cancelling any earlier timer first keeps exactly one keep-alive schedule running.
		// Without it, each restart would add another 15-second sender.
		stopKeepAliveTimer();
		
		keepAliveTimer = new Timer();
		keepAliveTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				sendKeepAlive();
			}
		}, 15000L, 15000L);
	}
	
	private void sendKeepAlive()
	{
		if (isConnected2())
		{
			sendPacket(new KeepAliveRequest());
		}
		else if (isConnected())
		{
			sendPacket(new LiveAlarmRequest());
		}
	}
	
	private void stopKeepAliveTimer()
	{
		if (keepAliveTimer != null)
		{
			// purge drops cancelled tasks from the queue before cancel stops the timer thread. The
			// field is cleared so the next start creates a fresh Timer.
			keepAliveTimer.purge();
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}

	/**
	 * The queue is created lazily. Callers always receive a non-null Vector.
	 */
	private Vector<BasePacket> getPendingQueue()
	{
		if (packetQueue == null)
		{
			packetQueue = new Vector<BasePacket>();
		}
		
		return packetQueue;
	}

	/**
	 * This drops every queued packet and the in-flight request together, so no stale request
	 * survives a reset.
	 */
	private void resetPendingRequests()
	{
		getPendingQueue().clear();
		cloudDiskRoom = null;
		activeRequest = null;
	}
	
	public void clearPendingMarks()
	{
		// Locking on the synchronized map uses the same monitor as its wrapper methods. The clear
		// is therefore atomic with respect to other callers.
		synchronized (retryCounts)
		{
			retryCounts.clear();
		}
	}
	
	private void startFileTransferList(Bundle args)
	{
		ArrayList<String> fileKeys = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.file_key_list");
		// The key list comes straight from the extras and may be null if the sender omitted it.
		new SYaR(this, downloads, fileKeys, false).start();
		
		// These keys are removed from the executor after the transfer starter has been created and
		// started.
		downloadManager.removeAll(fileKeys);
	}
	
	private void downloadFileList(Bundle args)
	{
		ArrayList<String> fileKeys = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.file_key_list");
		new jHoJ(this, fileConnections, fileKeys, false).start();
		
		downloadManager.removeAll(fileKeys);
	}
	
	private void uploadSingleFile(Bundle args)
	{
		String fileKey = args.getString("com.miraria.globalmessenger.extra.msg.file_key");
		// The flag reads false when the extra is absent, because Bundle.getBoolean defaults to
		// false.
		boolean cancel = args.getBoolean("com.miraria.globalmessenger.extra.msg.file_key.download");
		
		ArrayList<String> fileKeys = new ArrayList<String>();
		fileKeys.add(fileKey);
		
		new SYaR(this, downloads, fileKeys, cancel).start();
		
		downloadManager.removeAll(fileKeys);
	}
	
	private void downloadSingleFile(Bundle args)
	{
		String fileKey = args.getString("com.miraria.globalmessenger.extra.msg.file_key");
		boolean cancel = args.getBoolean("com.miraria.globalmessenger.extra.msg.file_key.download");
		
		ArrayList<String> fileKeys = new ArrayList<String>();
		fileKeys.add(fileKey);
		
		// fileConnections is final and initialised at construction, so this check always passes.
		if (fileConnections != null)
		{
			new jHoJ(this, fileConnections, fileKeys, cancel).start();
		}
		
		downloadManager.removeAll(fileKeys);
	}
	
	private void handleRoomKey(Bundle args)
	{
		sendRoomAction(args.getString("com.miraria.globalmessenger.extra.room.roomkey"));
	}
	
	private void handleRoomUserKey(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomkey");
		String userKey = args.getString("com.miraria.globalmessenger.extra.room.user.key");
		
		sendRoomRequest(userKey, roomKey);
	}
	
	private void handleRoomFavourite(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomkey");
		String favourite = args.getString("com.miraria.globalmessenger.extra.room.favourite_value");
		
		sendRoomFavourite(roomKey, favourite);
	}
	
	private void setRoomAlert(Bundle args)
	{
		sendRoomAlert(args.getString("com.miraria.globalmessenger.extra.room.roomkey"),
				args.getInt("com.miraria.globalmessenger.extra.room.alert_value"));
	}
	
	private void handleUserStatus(Bundle args)
	{
		sendUserStatus(args.getString("com.miraria.globalmessenger.extra.msg.room_key"),
				args.getString("com.miraria.globalmessenger.extra.room.user.key"),
				args.getString("com.miraria.globalmessenger.extra.user.nickname"),
				args.getInt("com.miraria.globalmessenger.extra.user.status", 0));
	}
	
	private void handleRoomInvite(Bundle args)
	{
		ArrayList<String> keys = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelist");
		ArrayList<String> names = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelistname");
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomname");
		
		String userKey = args.getString("com.miraria.globalmessenger.extra.room.alias_private");
		
		// Forwarded messages are stored under the room name extra before the invite is sent. A
		// later send can then pick them up by that key.
		ArrayList<MessageItem2> pendingMessages = args.getParcelableArrayList("com.miraria.globalmessenger.extra.room.forward_data");
		if (pendingMessages != null)
		{
			this.pendingMessages.put(roomKey, pendingMessages);
		}
		
		sendItemListPacketIfReady(keys, names, roomKey, userKey);
	}
	
	private void handleRoomNameUpdate(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String name = args.getString("com.miraria.globalmessenger.extra.room.roomname");
		
		sendRoomNameUpdate(roomKey, name);
	}
	
	private void handleRoomRename(Bundle args)
	{
		ArrayList<String> keys = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.room_key");
		String name = args.getString("com.miraria.globalmessenger.extra.room.roomname");
		
		sendUserListPacketIfReady(keys, name);
	}
	
	private void handleInviteList(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomkey");
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelist");
		
		ArrayList<String> ss2 = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelistname");
		
		// The invitee list and room key are kept on public fields before the packet is sent, so
		// other code can read them once the reply arrives.
		inviteList = ss;
		authKey = roomKey;
		
		// The raw List casts widen the String lists to the parameter types the sender expects.
		sendRoomListPacketIfReady(roomKey, (List) ss, (List) ss2);
	}
	
	private void handleFileKeyRequest(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String filekey = args.getString("com.miraria.globalmessenger.extra.msg.file_key");
		
		requestFileKey(roomKey, filekey);
	}
	
	private void requestFileByNumber(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String numberKey = args.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_time_stamp");
		
		sendOnce(roomKey, numberKey, timestamp);
	}
	
	private void handleFileTimestampRequest(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String filekey = args.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_time_stamp");
		
		sendFileNumberTimestamp(roomKey, filekey, timestamp);
	}
	
	private void handleFileSend(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		// The file size extra is read into a variable named timestamp. It reads 0 when the extra
		// is missing.
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_size");
		
		String name = args.getString("com.miraria.globalmessenger.extra.msg.file_name");
		String path = args.getString("com.miraria.globalmessenger.extra.msg.file_path");
		
		String type = args.getString("com.miraria.globalmessenger.extra.msg.file_type");
		
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.receiver_list");
		
		long record = args.getLong("com.miraria.globalmessenger.extra.msg.record_time");
		
		sendEqPacketIfReady(timestamp, name, path, roomKey, type, ss, record);
	}
	
	private void handleFileMessage(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_size");
		
		String name = args.getString("com.miraria.globalmessenger.extra.msg.file_name");
		String url = args.getString("com.miraria.globalmessenger.extra.msg.file_url");
		
		String userKey = args.getString("com.miraria.globalmessenger.extra.msg.sender_userkey");
		
		String type = args.getString("com.miraria.globalmessenger.extra.msg.file_type");
		
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.receiver_list");
				
		String thumbnail = args.getString("com.miraria.globalmessenger.extra.msg.file_thumbnail");
		
		sendListPacketIfReady(timestamp, name, url, thumbnail, roomKey, type, userKey, ss);
	}
	
	private void handleBoardInfo(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		BoardInfo boardInfo = args.getParcelable("com.miraria.globalmessenger.extra.msg.board_info");
		
		// A missing board extra sends nothing.
		if (boardInfo != null)
		{
			sendBoardInfo(roomKey, boardInfo);
		}
	}
	
	private void sendRoomFavourite(String roomKey, String favourite)
	{
		// This request exists only in the legacy protocol. It is skipped whenever protocol 2 is
		// connected, even if the legacy connection is also up.
		if (!isConnected2() && isConnected())
		{
			sendPacket(new FavoriteRoomPacket(roomKey, favourite));
		}
	}
	
	private void sendRoomAction(String roomKey)
	{
		if (isConnected2())
		{
			sendPacket(new NewDataRequest(roomKey));
		}
		else if (isConnected())
		{
			sendPacket(new RoomOnePacket(roomKey));
		}
	}
	
	private void sendKeyRequest(String key)
	{
		if (isConnected2())
		{
			sendPacket(new KeyRequest(key));
		}
		else if (isConnected())
		{
			sendPacket(new KeyRequestPacket(key));
		}
	}
	
	private void sendRoomNameUpdate(String roomKey, String name)
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new UserRoomTagPacket(roomKey, name));
		}
	}
	
	private void sendSipAnswer(String userKey, String clientId, String callId)
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new SipAnswerPacket(userKey, clientId, callId));
		}
	}
	
	private void sendUserRequest(String userKey)
	{
		if (isConnected2())
		{
			sendPacket(new UserRequest(userKey));
		}
		else
		{
			// The result is discarded, so without protocol 2 no user request is sent.
			isConnected();
		}
	}
	
	private void sendHelpCall(String roomKey)
	{
		// This also requires the server to advertise the CJ_HELPCALL API. Otherwise nothing is
		// sent.
		if (!isConnected2() && isConnected() && SessionUtil.hasSupportApi(this, "CJ_HELPCALL"))
		{
			sendPacket(new HelpCallRequest(roomKey));
		}
	}
	
	private boolean isLoggedIn()
	{
		// Being logged in means only that a stored account exists, not that a live connection is
		// up.
		return AccountStore.getAccount(this) != null;
	}
	
	private void sendPresence()
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new WebAutoLoginPacket());
		}
	}
	
	private void sendTimecardRequest()
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new TimecardRequest());
		}
	}
	
	private void sendFileFinish()
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new FileFinishPacket());
		}
	}
	
	private void sendDisconnect()
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new PushKeywordRequest());
		}
	}
	
	private void sendUserProfile(String clientId)
	{
		if (isConnected2())
		{
			// accountInfo is set in startConnection. It must be non-null here, which holds while
			// either protocol is connected.
			sendPacket(new UserListRequest(accountInfo.getHost(), clientId));
		}
		else if (isConnected())
		{
			// The legacy packet additionally carries whether the server supports the SPLIT API.
			sendPacket(new UserListPacket(accountInfo.getHost(), clientId,
					SessionUtil.hasSupportApi(this, "SPLIT")));
		}
	}
	
	private void handleMessageSend(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String userKey = args.getString("com.miraria.globalmessenger.extra.msg.sender_userkey");
		String text = args.getString("com.miraria.globalmessenger.extra.msg.text_content");
		
		String clientId = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		
		String emoticon = args.getString("com.miraria.globalmessenger.extra.msg.emoticon");
		
		sendMessageInfoPacketIfReady(roomKey, clientId, userKey, emoticon, text);
	}
	
	private void sendMessageNumbers(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String userKey = args.getString("com.miraria.globalmessenger.extra.msg.sender_userkey");
		
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.number_key_list");
		
		sendUserPacketsIfReady(roomKey, userKey, ss);
	}
	
	private void handleBookmark(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String lastNumberKey = args.getString("com.miraria.globalmessenger.extra.lastmsg.number");
		
		String bookmarkKey = args.getString("com.miraria.globalmessenger.extra.msg.bookmarkKey");
		sendBookmarkUpdate(roomKey, lastNumberKey, bookmarkKey);
	}
	
	private void handleLastMsgNumber(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String lastMsgNumber = args.getString("com.miraria.globalmessenger.extra.lastmsg.number");
		
		long lastMsgTimestamp = args.getLong("com.miraria.globalmessenger.extra.lastmsg.number_time");
		
		String clientId = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		
		sendLongTextPacketIfReady(roomKey, lastMsgTimestamp, clientId, lastMsgNumber);
	}
	
	private void handleTimestampNumbers(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		
		ArrayList<String> nums = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.timestamp_list");
		ArrayList<String> nums2 = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.number_key_list");
		
		sendTimestampNumbers(roomKey, nums, nums2);
	}
	
	private void handleGetTalk(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		// A missing count or time extra reads 0.
		int count = args.getInt("com.miraria.globalmessenger.extra.msg.gettalk.count");
		long lastTime = args.getLong("com.miraria.globalmessenger.extra.msg.gettalk.lasttime");
		
		sendLongIntPacketIfReady(roomKey, lastTime, count);
	}
	
	private void handleGetTalkFiltered(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		int count = args.getInt("com.miraria.globalmessenger.extra.msg.gettalk.count");
		long lastTime = args.getLong("com.miraria.globalmessenger.extra.msg.gettalk.lasttime");
		
		String type = args.getString("com.miraria.globalmessenger.extra.msg.gettalk.filter_type");
		String ownerKey = args.getString("com.miraria.globalmessenger.extra.room.user.key");
		
		sendTimedPacketIfReady(roomKey, lastTime, type, count, ownerKey);
	}
	
	private void handleGetTalkFrom(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		int count = args.getInt("com.miraria.globalmessenger.extra.msg.gettalk.count");
		long lastTime = args.getLong("com.miraria.globalmessenger.extra.msg.gettalk.lasttime");
		
		String clientId = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		String fromNumber = args.getString("com.miraria.globalmessenger.extra.msg.gettalk.fromnumber");
		
		sendGetTalkFrom(roomKey, lastTime, fromNumber, count, clientId);
	}
	
	private void handleGeneralResult(Bundle args)
	{
		// A missing result extra reads 0.
		int result = args.getInt("com.miraria.globalmessenger.extra.msg.general_result", 0);
		showGeneralResult(result);
	}
	
	private void handleGeneralResultShort(Bundle args)
	{
		int result = args.getInt("com.miraria.globalmessenger.extra.msg.general_result", 0);
		sendAgreement(result);
	}
	
	private void handleSipRequestShort(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		// Each SIP handler ignores intents without the parcelable data instead of sending a
		// partial packet.
		if (data != null)
		{
			sendSipPacketIfReady(data.getKey(), data.getNumber(), data.getRoomKey(), data.getFileKey());
		}
	}
	
	private void handleSipTimeRequest(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendTimePacketIfReady(data.getKey(), data.getNumber(), data.getRoomKey(), data.getFileKey(), data.getTime());
		}
	}
	
	private void handleSipRequestFull(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendSipFull(data.getKey(), data.getNumber(), data.getRoomKey(), data.getUserKey(), data.getFileKey(), data.getPath(), data.getSize());
		}
	}
	
	private void handleSipStringRequest(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendStringPacket(data.getKey(), data.getNumber(), data.getName());
		}
	}
	
	private void handleSipInfoRequest(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendSipInfo(data.getKey(), data.getFileKey(), data.getRoomKey(), data.getName());
		}
	}
	
	private void handleSipAnswerRequest(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendSipAnswer(data.getKey(), data.getNumber(), data.getRoomKey());
		}
	}
	
	private void handleFolderUsers(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.folder_key.value");
		ArrayList<String> keys = args.getStringArrayList("com.miraria.globalmessenger.extra.folder_user_key_list.value");
		
		sendStringListPacketIfReady(roomKey, keys);
	}
	
	private void handleDeviceInfo(Bundle args)
	{
		// The stored time of the last room list update goes with the request, so the server can
		// answer with changes since then.
		long lastModifiedDate = SessionUtil.getRoomListLastUpdate(this);
		
		sendLongPacketIfReady(lastModifiedDate);
	}
	
	private void handlePushKeyword(Bundle args)
	{
		String keyId = args.getString("com.miraria.globalmessenger.extra.push_keyword_id");
		sendUserRequest2(keyId);
	}
	
	private void handlePushKeywordText(Bundle args)
	{
		String txt1 = args.getString("com.miraria.globalmessenger.extra.push_keyword_text");
		String txt2 = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		
		sendPacketStrings(txt2, txt1);
	}
	
	private void handleDisconnectRequest(Bundle args)
	{
		sendDisconnect();
	}
	
	/**
	 * This is synchronized because onError may call it from the connector's thread while intents
	 * arrive on the main thread. The null guard ensures only one connector is ever started.
	 */
	private synchronized void startConnection()
	{
		if (client == null && connector == null)
		{
			// Listeners are told that a connection attempt is starting before login begins.
			broadcastAction("com.miraria.globalmessenger.action.CONNECTING");
			
			client = null;
			accountInfo = SessionUtil.getServerInfo(this);
			connector = new XmppConnector(this, accountInfo, false);
			connector.login(this);
			connector.start();
		}
	}
	
	// Retries the connection up to five times before asking for a session restart.
	@Override
	public void onError(Exception e)
	{
		Logger2.error("MessengerCenterService", "connection closed with error", e);
		if (isLoggedIn())
		{
			if (canUseSip(this))
			{
				// folderCount counts reconnect attempts and is not reset in this class. Errors one
				// to five each trigger a reconnect, and from the sixth on a session restart is
				// broadcast instead.
				if (folderCount < 5)
				{
					folderCount++;
					// resetConnection must run first to clear client and connector. Otherwise the
					// guard in startConnection would skip the new attempt.
					resetConnection(true);
					startConnection();
				}
				else
				{
					resetConnection(true);
					broadcastAction("com.miraria.globalmessenger.action.SESSION_RESTART");
				}
			}
			else
			{
				disconnect(true, true);
			}
		}
		else
		{
			// Network-type failures get the network error text, and all other failures get the
			// generic login error. Everything is then torn down.
			broadcastAction("com.miraria.globalmessenger.action.LOGIN_UNKNOWN_ERROR", "com.miraria.globalmessenger.extra.msg.error",
					getString((e instanceof ConnectionException || e instanceof AppException3) ? R.string.err_login_network_error : R.string.err_login_error));
			disconnectAll();
		}
	}
}
