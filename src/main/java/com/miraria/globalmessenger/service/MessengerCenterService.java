/*
 * Runs the messenger's network session as an Android service that is both started and bound. The
 * static helpers in this class pack an action and extras into an Intent and start the service;
 * onStartCommand passes each Intent to handleIntent, which reads the extras and turns them into
 * packets sent over the current ClientSession. A connection is built by an XmppConnector, whose
 * callbacks install packet parsers and handlers, finish the login, replay requests saved while
 * offline and start the keep-alive timer. Two packet families exist, chosen by isConnected2
 * (server type zero) and isConnected (server type one), and most send helpers act only when the
 * type-one check passes. File transfers are tracked in synchronized maps keyed by file key, run
 * through a TaskExecutor or started directly, and cancelled on background threads; disconnect
 * tears this down, clears the shared maps and broadcasts DISCONNECTED through
 * LocalBroadcastManager.
 */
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
import com.miraria.globalmessenger.client.packetver2.LiveAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.NewDataPacket;
import com.miraria.globalmessenger.client.packetver2.PushKeywordRequest;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.client.packetver2.SipAnswerPacket;
import com.miraria.globalmessenger.client.packetver2.TimecardRequest;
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
import app.messenger.ClientSession;
import app.messenger.ConnectionException;
import app.messenger.FileTcpConnection;
import app.messenger.FileTcpTask;
import app.messenger.MessageItem2;
import com.miraria.globalmessenger.client.packetver2.NewDataPacket2;
import app.messenger.NewDataRequest;
import app.messenger.ServerAddress;
import app.messenger.SipRequestData;
import app.messenger.TaskExecutor;
import app.messenger.UserListRequest;
import app.messenger.UserRequest;
import app.messenger.XmppConnector;
import com.miraria.globalmessenger.client.packetver2.BookmarkDeletePacket;
import com.miraria.globalmessenger.client.packetver2.DeleteFolderPacket;
import com.miraria.globalmessenger.client.packetver2.FileCancelRequest;
import com.miraria.globalmessenger.client.packetver2.FileRequestPacket;
import com.miraria.globalmessenger.client.packetver2.GroupMembersPacket;
import com.miraria.globalmessenger.client.packetver2.KeywordAddPacket;
import com.miraria.globalmessenger.client.packetver2.NicknameRequest;
import com.miraria.globalmessenger.client.packetver2.PushKeywordDeletePacket;
import com.miraria.globalmessenger.client.packetver2.RoomOutPacket;
import com.miraria.globalmessenger.client.packetver2.SipResultPacket;
import com.miraria.globalmessenger.util.FeatureUtils;
import java.io.File;
import app.messenger.AccountCredentials;
import com.android.volley.VolleyError;
import app.messenger.ChatDataAccess;
import app.messenger.ChatRoomOutRequest;
import app.messenger.NicknameRequestBody;
import com.android.volley.Response;
import app.messenger.RequestManager;
import app.messenger.TokenRequest;
import app.messenger.XmlMessage;
import android.content.Context;
import app.messenger.ActionResultHandler;
import app.messenger.AlertRoomHandler;
import app.messenger.BookmarkDeleteHandler;
import app.messenger.BookmarkListHandler;
import app.messenger.BookmarkResultHandler;
import app.messenger.ChatMessageHandler;
import app.messenger.RoomMessageHandler;
import app.messenger.ChatRoomNewMessageRequest;
import app.messenger.ChatRoomRequest;
import app.messenger.ChatStatusHandler;
import app.messenger.CloseStatusParser;
import app.messenger.CloudFileHandler;
import app.messenger.CompanyGroupParser;
import app.messenger.CompanyUserParser;
import app.messenger.ContactSyncHandler;
import app.messenger.ContactSyncHandler2;
import app.messenger.ContactSyncHandler3;
import app.messenger.ContactUpdateHandler;
import app.messenger.DeptConfigHandler;
import app.messenger.EmptyParserFactory;
import app.messenger.FavouriteHandler;
import app.messenger.FavoriteRequest;
import app.messenger.FavouriteSyncHandler;
import app.messenger.FileDownloadFinishedHandler;
import app.messenger.FileDownloadHandler;
import app.messenger.FileFinishRequest;
import app.messenger.FileFinishedHandler;
import app.messenger.FileMessageHandler;
import app.messenger.FileReceivedHandler;
import app.messenger.FileRequestMessage;
import app.messenger.FileRequestParser;
import app.messenger.CloudDiskTransferHandler;
import app.messenger.FileMessageHandler2;
import app.messenger.GroupCreateHandler;
import app.messenger.FileSendResultHandler;
import app.messenger.FileStatusHandler;
import app.messenger.FileUploadHandler;
import app.messenger.FileMessageResultHandler;
import app.messenger.FolderCreateHandler;
import app.messenger.FolderUserDeleteHandler;
import app.messenger.GetFilesHandler;
import app.messenger.GroupDeleteHandler;
import app.messenger.GroupRecordHandler;
import app.messenger.GroupRecordHandler2;
import app.messenger.HelperListHandler;
import app.messenger.IncomingMessageHandler;
import app.messenger.ItemUpdateHandler;
import app.messenger.ListResultHandler;
import app.messenger.ListResultHandler2;
import app.messenger.PacketListHandler;
import app.messenger.AlarmStatusRequest;
import app.messenger.LogonStatusParser;
import app.messenger.RoomInfoHandler;
import app.messenger.MemoEventHandler;
import app.messenger.MemoNotificationHandler;
import app.messenger.MemoReceiveParser;
import app.messenger.MessageDeleteHandler;
import app.messenger.MessageFileHandler;
import app.messenger.MessageReadHandler;
import app.messenger.MessageSendResultHandler;
import app.messenger.NicknameHandler;
import app.messenger.NicknameHandler2;
import app.messenger.NoticeHandler;
import app.messenger.NoticeResultHandler;
import app.messenger.PacketHandler;
import app.messenger.PendingListHandler;
import app.messenger.PushEnableHandler;
import app.messenger.PushKeywordListHandler;
import app.messenger.PushKeywordHandler;
import app.messenger.PushKeywordResultHandler;
import app.messenger.ReadStateHandler;
import app.messenger.ReloadHandler;
import app.messenger.RoomCreateHandler;
import app.messenger.RoomCreateRequest;
import app.messenger.FileMessageInsertHandler;
import app.messenger.RoomInviteMessage;
import app.messenger.RoomListHandler;
import app.messenger.ThumbnailSyncHandler;
import app.messenger.RoomNewMsgCountRequest;
import app.messenger.RoomOneHandler;
import app.messenger.TitleTimestampHandler;
import app.messenger.RoomExitHandler;
import app.messenger.RoomTagHandler;
import app.messenger.RoomUpdateHandler;
import app.messenger.SessionDuplicateHandler;
import app.messenger.SessionExpiredHandler;
import app.messenger.SessionExpiredHandler2;
import app.messenger.SessionExpiredHandler3;
import app.messenger.SessionStatusHandler;
import app.messenger.ShortcutsHandler;
import app.messenger.SipAnswerHandler;
import app.messenger.SipCallHandler;
import app.messenger.SipCallHandler2;
import app.messenger.SipHangupHandler;
import app.messenger.SipHangupHandler2;
import app.messenger.SipIncomingCallHandler;
import app.messenger.SipMemberHandler;
import app.messenger.SipResultHandler;
import app.messenger.SipStatusHandler;
import app.messenger.StatusHandler;
import app.messenger.SettingUpdateHandler;
import app.messenger.SyncStateHandler;
import app.messenger.TalkHistoryHandler;
import app.messenger.ThumbnailHandler;
import app.messenger.TypingHandler;
import app.messenger.UnreadCountHandler;
import app.messenger.AddUserToFolderHandler;
import app.messenger.UserFolderUpdateHandler;
import app.messenger.ItemListHandler;
import app.messenger.UserStatusRequest;
import com.miraria.globalmessenger.client.packetver2.AgreeItemRequest;
import com.miraria.globalmessenger.client.packetver2.AlarmDocParser;
import com.miraria.globalmessenger.client.packetver2.AlarmGroupSipPacket;
import com.miraria.globalmessenger.client.packetver2.AlarmPacket;
import com.miraria.globalmessenger.client.packetver2.AlertRoomPacket;
import com.miraria.globalmessenger.client.packetver2.BookmarkAddPacket;
import com.miraria.globalmessenger.client.packetver2.BookmarkRequest;
import com.miraria.globalmessenger.client.packetver2.CancelMessagePacket;
import com.miraria.globalmessenger.client.packetver2.ChatRoomBoardAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.ChatRoomNamePacket;
import com.miraria.globalmessenger.client.packetver2.CloseParser;
import com.miraria.globalmessenger.client.packetver2.CloudFileMessage;
import com.miraria.globalmessenger.client.packetver2.CompanyUserXmlParser;
import com.miraria.globalmessenger.client.packetver2.CreateGroupSipPacket;
import com.miraria.globalmessenger.client.packetver2.DefaultParser;
import com.miraria.globalmessenger.client.packetver2.DefaultParser2;
import com.miraria.globalmessenger.client.packetver2.FavoritePacket;
import com.miraria.globalmessenger.client.packetver2.FavoriteUserListPacket;
import com.miraria.globalmessenger.client.packetver2.FileFinishPacket2;
import com.miraria.globalmessenger.client.packetver2.FileSaveRequestPacket;
import com.miraria.globalmessenger.client.packetver2.FileSendRequest;
import com.miraria.globalmessenger.client.packetver2.FileSendingPacket;
import com.miraria.globalmessenger.client.packetver2.FileWantPacket;
import com.miraria.globalmessenger.client.packetver2.FolderCreatePacket;
import com.miraria.globalmessenger.client.packetver2.FolderUpdateRequest;
import com.miraria.globalmessenger.client.packetver2.GetFilesMessage;
import com.miraria.globalmessenger.client.packetver2.GetTalkRequest;
import com.miraria.globalmessenger.client.packetver2.HttpFileRequestParser;
import com.miraria.globalmessenger.client.packetver2.LogonOffResponseParser;
import com.miraria.globalmessenger.client.packetver2.MarkReadPacket;
import com.miraria.globalmessenger.client.packetver2.MemoRevDataParser;
import com.miraria.globalmessenger.client.packetver2.NicknamesRequest;
import com.miraria.globalmessenger.client.packetver2.OutGroupSipMessage;
import com.miraria.globalmessenger.client.packetver2.PushEnablePacket;
import com.miraria.globalmessenger.client.packetver2.ReadMessagePacket;
import com.miraria.globalmessenger.client.packetver2.RoomCreatePacket;
import com.miraria.globalmessenger.client.packetver2.RoomInvitePacket;
import com.miraria.globalmessenger.client.packetver2.RoomListRequest;
import com.miraria.globalmessenger.client.packetver2.RoomTagPacket;
import com.miraria.globalmessenger.client.packetver2.ShortCutsXmlParser;
import com.miraria.globalmessenger.client.packetver2.SipClosePacket;
import com.miraria.globalmessenger.client.packetver2.SipHangupPacket;
import com.miraria.globalmessenger.client.packetver2.SipResponseParser;
import com.miraria.globalmessenger.client.packetver2.StatusRequest;
import com.miraria.globalmessenger.client.packetver2.ThumbnailRequestPacket;
import com.miraria.globalmessenger.client.packetver2.TypingPacket;
import com.miraria.globalmessenger.client.packetver2.UserAddRequest;
import com.miraria.globalmessenger.client.packetver2.UserDeleteParser;
import com.miraria.globalmessenger.client.packetver2.UserModInfoPacket;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import com.miraria.globalmessenger.client.talk.HTTPUserListRequest;
import com.miraria.globalmessenger.client.talk.HTTPUserListResult;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;
import app.messenger.ContactList;
import com.android.volley.Request;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.client.packetver2.UserListRequest2;
import com.miraria.globalmessenger.client.preferencemodel.APISupport;
import com.miraria.globalmessenger.client.talk.PrivilegeData;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.util.PreferenceStore;
import app.messenger.BaseItem;
import app.messenger.FileDownloadCache;
import app.messenger.NamedEntryList;
import app.messenger.ContactProviderHelper;
import app.messenger.ChatRoomInfo;
import app.messenger.MessageItem;
import app.messenger.StringListParser;
import app.messenger.FileSaveTask;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.client.packetver2.ChatMessagePacket;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.util.TimeUtils;
import java.util.Locale;
import app.messenger.ContactTimeCardCache;
import app.messenger.RoomInfo;
import com.miraria.globalmessenger.util.FileTypeUtil;
import app.messenger.CacheFiles;
import app.messenger.ResumableFileTransfer;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Implements XmppConnector.ConnectionListener, so the connector created in startConnection calls
 * back into this instance for session creation, login results, errors and logout. client and
 * connector are set by startConnection and onConnectionCreated, and cleared by disconnect;
 * onRequest also clears connector once login is done.
 */
public class MessengerCenterService extends Service implements XmppConnector.ConnectionListener
{

    /**
     * Running HTTP transfers (FileTcpTask) keyed by file key or upload id. Downloads are added
     * only after the executor accepts the task, and uploads just before the task starts. Entries
     * are removed by the task's listener or by MediaCancelThread. Every start method returns at
     * once when its key is already present, so a second request for the same key is ignored.
     */
    final Map<String, FileTcpTask> downloads = Collections.synchronizedMap(new HashMap<String, FileTcpTask>());
	/**
	 * Running TCP transfers (FileTcpConnection) keyed by file key: downloads from
	 * startFileDownloadWithAddress and uploads from the four-argument startFileUpload. Iterating
	 * it requires holding the wrapper's lock, as disconnect does. DownloadCancelThread closes
	 * entries and removes them.
	 */
	final Map<String, FileTcpConnection> fileConnections = Collections
			.synchronizedMap(new HashMap<String, FileTcpConnection>());
	/**
	 * Room key of the most recent INVITE request. In this class it is written only by
	 * handleInviteList, together with inviteList, before the invite packet is sent.
	 */
	public String authKey;
    public List<String> inviteList;

    /**
     * Packets to send after the next type-one login. getPendingQueue creates it lazily, onRequest
     * replays it in insertion order, and resetPendingRequests then empties it.
     */
    private Vector<XmlMessage> packetQueue;
    /**
     * One file-send request built while the service could not send (loadPendingFileRequest,
     * handleFileRequest). A later request replaces it. onRequest sends it only when SessionUtil
     * holds a saved room key.
     */
    private XmlMessage activeRequest;
	
	/**
	 * Executor for file transfers, created in onCreate. The code counts a transfer as started only
	 * when submitTask returns 1. removeAll drops the listed keys when transfers are cancelled, and
	 * cancelAll drops every queued task on disconnect.
	 */
	private TaskExecutor downloadManager;

    /**
     * Reconnect attempts made by onError. Once it reaches 5, the next error gives up and
     * broadcasts SESSION_RESTART instead of reconnecting.
     */
    private int folderCount;
	/**
	 * Keys recorded by markPending. Only whether a key is present is read: a present key blocks
	 * new downloads for it and counts as running in isTaskRunning. Cleared by disconnect and
	 * clearPendingMarks.
	 */
	private final Map<String, Integer> retryCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
    public boolean busy = false;

	/**
	 * Markers set by sendOnce under buildRoomKey(room, file number), so the file-want packet for a
	 * pair goes out once. removeFileCompletion and disconnect clear them, and isTaskRunning reads
	 * them when no task key is given.
	 */
	Map<String, String> fileCompletions = Collections
			.synchronizedMap(new HashMap<String, String>());
    /**
     * One SIP-related packet built while disconnected (SIP_CALL, SIP_RESULT and the group-call
     * actions). Each new offline request replaces the previous one. onRequest sends it after a
     * type-one login, and resetPendingRequests then clears it.
     */
    private XmlMessage cloudDiskRoom;
	
	 /**
	  * Messages to forward into a room being created, keyed by the room name given to REGISTERER.
	  * removeFromPending deletes entries by key, and disconnect clears the map.
	  */
	 public Map <String,ArrayList<MessageItem2>>pendingMessages=   Collections.synchronizedMap(new HashMap<String,ArrayList<MessageItem2>>());
	
	/**
	 * Connector for the connection being set up. startConnection builds a new one only while both
	 * this field and client are null; onRequest and disconnect set it back to null.
	 */
	private XmppConnector connector;

    /**
     * Set in onCreate, and every status broadcast goes through it. Receivers must therefore
     * register with LocalBroadcastManager inside this app process.
     */
    public LocalBroadcastManager broadcastManager;
    /**
     * Keep-alive timer; it is non-null only between startKeepAliveTimer and stopKeepAliveTimer.
     */
    private Timer keepAliveTimer;
	/**
	 * Live session, set by onConnectionCreated and cleared by disconnect. While it is null,
	 * sendPacket drops every packet and both connection checks are false.
	 */
	ClientSession client;
    /**
     * Server for the current connection. Its type picks the packet family: isConnected2 for type
     * zero, isConnected for type one. onInfo rewrites its host, port and version, and file
     * transfers copy host, port, SSL and zip settings from it.
     */
    ServerAddress accountInfo;
	
	/**
	 * Removes the pending marker for a key, so isKeyRegistered stops blocking a new transfer for
	 * that key.
	 */
	private void clearRetryCount(String key)
	{
		retryCounts.remove(key);
	}


    /**
     * Binder for clients in the same process: getService returns this service instance directly,
     * with no IPC involved.
     */
    public class LocalBinder extends Binder {

        public MessengerCenterService getService() {
            return MessengerCenterService.this;
        }
    }
	
	/**
	 * True only when a session exists and reports itself active. It is false before the first
	 * connection and after disconnect.
	 */
	public boolean isCallActive()
	{
		return client != null && client.isActive();
	}
    // Binder for clients
    private final IBinder binder = new LocalBinder();
    /**
     * Created in onCreate, so it is bound to the looper of the thread running onCreate, which for
     * a Service is the main thread.
     */
    Handler handler;	
	
	/**
	 * Every bind gets the same LocalBinder. Binding does not reach handleIntent, so it never
	 * starts a connection by itself.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	/**
	 * Android calls onCreate before any onStartCommand, so the broadcast manager, executor and
	 * handler exist before handleIntent first runs. Without broadcastManager, every sendBroadcast
	 * helper would throw a NullPointerException.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		downloadManager = new TaskExecutor();
		handler = new Handler();
	}
	
	/**
	 * Stops the executor first. shutdown(true) then disconnects, closing the session, transfers
	 * and timer, and cancels the tagged Volley requests.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (downloadManager != null)
		{
			downloadManager.shutdown();
		}
		
		Logger2.info("MessengerCenterService", "Service is destroyed");
		shutdown(true);
	}
	
	/**
	 * True when markPending has recorded the key; the stored count itself is not consulted.
	 */
	private boolean isKeyRegistered(String key)
	{
		return retryCounts.containsKey(key);
	}
	
	/**
	 * Records a key as pending. The value 1 is stored, but only the key's presence is read.
	 */
	private void markPending(String key)
	{
		retryCounts.put(key, 1);
	}
	
	/**
	 * Runs on the main thread for each start request. START_STICKY lets Android recreate the
	 * service after it is killed and call this again with a null Intent. handleIntent treats that
	 * null Intent as a restart after a crash.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger2.info("MessengerCenterService", "Message Center starting - " + intent);
		
		handleIntent(intent);
		return START_STICKY;
	}
	
	/**
	 * The newer sync packet is sent on either connection, and nothing is sent when neither
	 * connection is up.
	 */
	private void sendSyncRequest()
	{
		if (isConnected2())
		{
			sendPacket(new NewDataPacket2());
		}
		else if (isConnected())
		{
			sendPacket(new NewDataPacket2());
		}
	}
	
	// Sends a keep-alive packet every 15 seconds.
	private void startKeepAliveTimer()
	{
		// Cancels any earlier timer first, so at most one keep-alive schedule exists. The first
		// run waits one full period. The task runs on the Timer's own thread, so sendPacket is
		// also called off the main thread.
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
	
	/**
	 * Picks the keep-alive packet of the active family: AlarmStatusRequest for type zero and
	 * LiveAlarmRequest for type one, matching the <LIVE parser registerHandlers installs for each.
	 * With no session nothing is sent. requestUserList2 also calls this once, right after a
	 * successful HTTP user list.
	 */
	private void sendKeepAlive()
	{
		if (isConnected2())
		{
			sendPacket(new AlarmStatusRequest());
		}
		else if (isConnected())
		{
			sendPacket(new LiveAlarmRequest());
		}
	}
	
	/**
	 * purge drops cancelled tasks and cancel ends the timer thread. A cancelled java.util.Timer
	 * cannot schedule again, so the field is set to null and startKeepAliveTimer always builds a
	 * new timer.
	 */
	private void stopKeepAliveTimer()
	{
		if (keepAliveTimer != null)
		{
			keepAliveTimer.purge();
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}

	/**
	 * Creates the queue on first use, so callers never see null.
	 */
	private Vector<XmlMessage> getPendingQueue()
	{
		if (packetQueue == null)
		{
			packetQueue = new Vector<XmlMessage>();
		}
		
		return packetQueue;
	}

	/**
	 * Drops every request saved for replay: the queued packets, the saved SIP packet and the saved
	 * file request. Called after onRequest has replayed them, on authentication failure and in
	 * disconnect.
	 */
	private void resetPendingRequests()
	{
		getPendingQueue().clear();
		cloudDiskRoom = null;
		activeRequest = null;
	}
	
	/**
	 * Clears every pending marker while holding the map's own lock, the same monitor the
	 * synchronized wrapper uses.
	 */
	public void clearPendingMarks()
	{
		synchronized (retryCounts)
		{
			retryCounts.clear();
		}
	}
	
	/**
	 * Handles DOWNLOAD_FILE_STATE_LST_NON_TCP. It cancels the listed HTTP tasks in downloads on a
	 * MediaCancelThread, then removes the same keys from the executor's queue. The flag passed is
	 * false; the thread uses it only when exactly one key has no running task.
	 */
	private void startFileTransferList(Bundle args)
	{
		ArrayList<String> fileKeys = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.file_key_list");
		new MediaCancelThread(this, downloads, fileKeys, false).start();
		
		downloadManager.removeAll(fileKeys);
	}
	
	/**
	 * Handles DOWNLOAD_FILE_STATE_LIST, the TCP counterpart. It closes the listed
	 * FileTcpConnections on a DownloadCancelThread, then removes the keys from the executor.
	 */
	private void downloadFileList(Bundle args)
	{
		ArrayList<String> fileKeys = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.file_key_list");
		new DownloadCancelThread(this, fileConnections, fileKeys, false).start();
		
		downloadManager.removeAll(fileKeys);
	}
	
	/**
	 * Handles DOWNLOAD_FILE_STATE_NON_TCP for one HTTP task. The boolean extra, put by
	 * sendStopDownloadNonTcp, reaches MediaCancelThread. The thread writes it to the key's
	 * resumable state file when no task is running for that key.
	 */
	private void uploadSingleFile(Bundle args)
	{
		String fileKey = args.getString("com.miraria.globalmessenger.extra.msg.file_key");
		boolean cancel = args.getBoolean("com.miraria.globalmessenger.extra.msg.file_key.download");
		
		ArrayList<String> fileKeys = new ArrayList<String>();
		fileKeys.add(fileKey);
		
		new MediaCancelThread(this, downloads, fileKeys, cancel).start();
		
		downloadManager.removeAll(fileKeys);
	}
	
	/**
	 * Handles DOWNLOAD_FILE_STATE for one TCP connection, as sent by sendStopDownload. The boolean
	 * extra plays the same role as in the HTTP version.
	 */
	private void downloadSingleFile(Bundle args)
	{
		String fileKey = args.getString("com.miraria.globalmessenger.extra.msg.file_key");
		boolean cancel = args.getBoolean("com.miraria.globalmessenger.extra.msg.file_key.download");
		
		ArrayList<String> fileKeys = new ArrayList<String>();
		fileKeys.add(fileKey);
		
		if (fileConnections != null)
		{
			new DownloadCancelThread(this, fileConnections, fileKeys, cancel).start();
		}
		
		downloadManager.removeAll(fileKeys);
	}
	
	/**
	 * Handles ENTER_ROOM from sendRoomOne by asking the server for one room's data.
	 */
	private void handleRoomKey(Bundle args)
	{
		sendRoomAction(args.getString("com.miraria.globalmessenger.extra.room.roomkey"));
	}
	
	/**
	 * Handles OUT; startRoomOut writes the two extras read here.
	 */
	private void handleRoomUserKey(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomkey");
		String userKey = args.getString("com.miraria.globalmessenger.extra.room.user.key");
		
		// The room-out packets take the user key first, and sendRoomRequest passes its arguments on
		// in the same order.
		sendRoomRequest(userKey, roomKey);
	}
	
	/**
	 * Handles ADD_FAVOURITE from the static sendRoomFavourite. The value stays a string, and only
	 * the type-one family sends it.
	 */
	private void handleRoomFavourite(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomkey");
		String favourite = args.getString("com.miraria.globalmessenger.extra.room.favourite_value");
		
		sendRoomFavourite(roomKey, favourite);
	}
	
	/**
	 * Handles PUSH_ALERT. setRoomPushAlert stores 1 for on and 0 for off, and that int goes into
	 * AlertRoomPacket unchanged; a missing extra reads as 0.
	 */
	private void setRoomAlert(Bundle args)
	{
		sendIntPacketIfReady(args.getString("com.miraria.globalmessenger.extra.room.roomkey"),
				args.getInt("com.miraria.globalmessenger.extra.room.alert_value"));
	}
	
	/**
	 * Handles SEND_ROOM_TYPING from sendTyping. Room key, user key, nickname and state go into a
	 * TypingPacket in that order; a missing state reads as 0.
	 */
	private void handleUserStatus(Bundle args)
	{
		sendKeyPacketIfReady(args.getString("com.miraria.globalmessenger.extra.msg.room_key"),
				args.getString("com.miraria.globalmessenger.extra.room.user.key"),
				args.getString("com.miraria.globalmessenger.extra.user.nickname"),
				args.getInt("com.miraria.globalmessenger.extra.user.status", 0));
	}
	
	/**
	 * Handles REGISTERER (room creation) from registerRoomWithForwardData. The room name fills the
	 * third argument of sendItemListPacketIfReady and the alias the fourth. On type zero,
	 * RoomCreateRequest gets the key list and the room name; on type one, RoomCreatePacket gets
	 * keys, names, room name and alias.
	 */
	private void handleRoomInvite(Bundle args)
	{
		ArrayList<String> keys = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelist");
		ArrayList<String> names = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelistname");
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomname");
		
		String userKey = args.getString("com.miraria.globalmessenger.extra.room.alias_private");
		
		ArrayList<MessageItem2> pendingMessages = args.getParcelableArrayList("com.miraria.globalmessenger.extra.room.forward_data");
		// Forward data is stored under the room name before the create packet is sent, replacing
		// any earlier list for that name. registerRoom and registerRoomWithAlias pass null, which
		// leaves the map untouched.
		if (pendingMessages != null)
		{
			this.pendingMessages.put(roomKey, pendingMessages);
		}
		
		sendItemListPacketIfReady(keys, names, roomKey, userKey);
	}
	
	/**
	 * Handles TAG_NAME: one room key and a tag name, sent only on the type-one family.
	 */
	private void handleRoomNameUpdate(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String name = args.getString("com.miraria.globalmessenger.extra.room.roomname");
		
		sendRoomNameUpdate(roomKey, name);
	}
	
	private void handleRoomRename(Bundle args)
	{
		// For TAG_RENAME the room-key extra holds a list, because updateRoomTagByRoomKey puts an
		// ArrayList there. It is read with getStringArrayList, and all the keys share one
		// RoomTagPacket.
		ArrayList<String> keys = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.room_key");
		String name = args.getString("com.miraria.globalmessenger.extra.room.roomname");
		
		sendRoomTagPacketIfReady(keys, name);
	}
	
	/**
	 * Handles INVITE from inviteToRoom. The public fields inviteList and authKey are overwritten
	 * with this request before sending. The raw List casts only bridge the ArrayList values to the
	 * parameters of sendRoomListPacketIfReady.
	 */
	private void handleInviteList(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.room.roomkey");
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelist");
		
		ArrayList<String> ss2 = args.getStringArrayList("com.miraria.globalmessenger.extra.room.invitelistname");
		
		inviteList = ss;
		authKey = roomKey;
		
		sendRoomListPacketIfReady(roomKey, (List) ss, (List) ss2);
	}
	
	/**
	 * Handles SEND_MSG_FILE_CANCEL from startFileCancel. cancelFile takes the file key first and
	 * the room key second, and builds FileCancelRequest(room key, file key).
	 */
	private void handleFileKeyRequest(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String filekey = args.getString("com.miraria.globalmessenger.extra.msg.file_key");
		
		cancelFile(filekey, roomKey);
	}
	
	/**
	 * Handles SEND_MSG_WANT_FILE from startFileWant. sendOnce sends the file-want packet only the
	 * first time for this room and file number.
	 */
	private void requestFileByNumber(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String numberKey = args.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_time_stamp");
		
		sendOnce(roomKey, numberKey, timestamp);
	}
	
	/**
	 * Handles SEND_MSG_FILE_CLOUDDISK_SAVE. startSaveClouddiskFile puts its path argument under
	 * the file-number-key extra, so filekey carries that path. It reaches FileSaveRequestPacket as
	 * (timestamp, key, room key).
	 */
	private void handleFileTimestampRequest(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String filekey = args.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_time_stamp");
		
		sendFileSavePacket(filekey, roomKey, timestamp);
	}
	
	/**
	 * Handles SEND_MSG_FILE while connected. The file-size extra is read into timestamp and
	 * becomes the first packet argument. Record time is -1 unless the sender gave RECORD as the
	 * file type.
	 */
	private void handleFileSend(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_size");
		
		String name = args.getString("com.miraria.globalmessenger.extra.msg.file_name");
		String path = args.getString("com.miraria.globalmessenger.extra.msg.file_path");
		
		String type = args.getString("com.miraria.globalmessenger.extra.msg.file_type");
		
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.receiver_list");
		
		long record = args.getLong("com.miraria.globalmessenger.extra.msg.record_time");
		
		// On type zero, sendEqPacketIfReady sends FileRequestMessage(size, name, path, room key,
		// type, receivers), which leaves out the record time. On type one it sends FileSendRequest
		// with the record time added. loadPendingFileRequest builds the same two packets for the
		// offline case.
		sendEqPacketIfReady(timestamp, name, path, roomKey, type, ss, record);
	}
	
	/**
	 * Handles SEND_MSG_FILE_CLOUDDISK from sendFileClouddisk; here the receivers arrive as a
	 * string array.
	 */
	private void handleFileUrlMessage(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		long timestamp = args.getLong("com.miraria.globalmessenger.extra.msg.file_size");
		
		String name = args.getString("com.miraria.globalmessenger.extra.msg.file_name");
		String url = args.getString("com.miraria.globalmessenger.extra.msg.file_url");
		
		String userKey = args.getString("com.miraria.globalmessenger.extra.msg.sender_userkey");
		
		String type = args.getString("com.miraria.globalmessenger.extra.msg.file_type");
		
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.receiver_list");
				
		String thumbnail = args.getString("com.miraria.globalmessenger.extra.msg.file_thumbnail");
		
		// Traced through sendListPacketIfReady, CloudFileMessage receives room key, size, name,
		// url, file type, thumbnail, sender key and receivers, in that order, whatever the
		// helper's parameter names say.
		sendListPacketIfReady(timestamp, name, url, thumbnail, roomKey, type, userKey, ss);
	}
	
	/**
	 * Handles SEND_MSG_BOARDINFO; nothing is sent when the BoardInfo extra is missing or null.
	 */
	private void handleBoardInfo(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		BoardInfo boardInfo = args.getParcelable("com.miraria.globalmessenger.extra.msg.board_info");
		
		if (boardInfo != null)
		{
			sendBoardPacketIfReady(roomKey, boardInfo);
		}
	}
	
	/**
	 * The favourite-room toggle exists only on the type-one family; on type zero this does
	 * nothing.
	 */
	private void sendRoomFavourite(String roomKey, String favourite)
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new FavoriteRoomPacket(roomKey, favourite));
		}
	}
	
	/**
	 * Requests one room: ChatRoomRequest on type zero, RoomOnePacket on type one. onRequest also
	 * calls it for every active room after a type-zero reconnect, and for the saved room after a
	 * type-one reconnect.
	 */
	private void sendRoomAction(String roomKey)
	{
		if (isConnected2())
		{
			sendPacket(new ChatRoomRequest(roomKey));
		}
		else if (isConnected())
		{
			sendPacket(new RoomOnePacket(roomKey));
		}
	}
	
	/**
	 * Reports a finished TCP transfer for the key; both TCP listeners call it from onComplete.
	 * Each of the two packet types pairs with the <MFILEFINISH parser of its family.
	 */
	private void sendKeyRequest(String key)
	{
		if (isConnected2())
		{
			sendPacket(new FileFinishRequest(key));
		}
		else if (isConnected())
		{
			sendPacket(new FileFinishPacket2(key));
		}
	}
	
	/**
	 * Type-one only: tags one room with a name.
	 */
	private void sendRoomNameUpdate(String roomKey, String name)
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new UserRoomTagPacket(roomKey, name));
		}
	}
	
	/**
	 * Type-one only: answers a call with the user key, client id and call id taken from
	 * SipRequestData's key, number and room key.
	 */
	private void sendSipAnswer(String userKey, String clientId, String callId)
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new SipAnswerPacket(userKey, clientId, callId));
		}
	}
	
	/**
	 * Only type zero has a single-user request here; on type one nothing is sent.
	 */
	private void sendUserRequest(String userKey)
	{
		if (isConnected2())
		{
			sendPacket(new UserRequest(userKey));
		}
		else
		{
			isConnected();
		}
	}
	
	/**
	 * Needs the type-one family and the CJ_HELPCALL server API. Replies arrive under
	 * <USER><CJ_HELPCALL, which only the type-one registration handles.
	 */
	private void sendHelpCall(String roomKey)
	{
		if (!isConnected2() && isConnected() && SessionUtil.hasSupportApi(this, "CJ_HELPCALL"))
		{
			sendPacket(new HelpCallRequest(roomKey));
		}
	}
	
	/**
	 * A stored account means a session was established before. onRequest, onError and
	 * onCodeMessage use this to tell a reconnect from a first login.
	 */
	private boolean isLoggedIn()
	{
		return AccountStore.getAccount(this) != null;
	}
	
	/**
	 * Sends WebAutoLoginPacket on type one. Used by WEB_AUTO_LOGIN, and again after an HTTP
	 * download fails with status 401.
	 */
	private void sendPresence()
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new WebAutoLoginPacket());
		}
	}
	
	/**
	 * Type-one only. Called after every type-one login; replies go to the <TIMECARD handler.
	 */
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
	
	/**
	 * Whatever its name suggests, this sends PushKeywordRequest, the push keyword list request. It
	 * is reached through handleDisconnectRequest for RELOAD_PUSH_KEYWORDS.
	 */
	private void sendDisconnect()
	{
		if (!isConnected2() && isConnected())
		{
			sendPacket(new PushKeywordRequest());
		}
	}
	
	/**
	 * Asks for the user list, passing the account host and a user key. The type-one packet also
	 * says whether the server lists the SPLIT API. accountInfo is non-null whenever either
	 * connection check passes, so getHost is only reached with a server set.
	 */
	private void sendUserProfile(String clientId)
	{
		if (isConnected2())
		{
			sendPacket(new UserListRequest(accountInfo.getHost(), clientId));
		}
		else if (isConnected())
		{
			sendPacket(new com.miraria.globalmessenger.client.packetver2.UserListRequest(accountInfo.getHost(), clientId,
					SessionUtil.hasSupportApi(this, "SPLIT")));
		}
	}
	
	/**
	 * Handles SEND_MSG from sendMessage. The parameter names of sendFilePacketIfReady do not match
	 * the values passed. The type-zero packet receives room key, sender key and text; the type-one
	 * packet receives room key, client id, sender key, emoticon and text, in that order.
	 */
	private void handleMessageSend(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String userKey = args.getString("com.miraria.globalmessenger.extra.msg.sender_userkey");
		String text = args.getString("com.miraria.globalmessenger.extra.msg.text_content");
		
		String clientId = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		
		String emoticon = args.getString("com.miraria.globalmessenger.extra.msg.emoticon");
		
		sendFilePacketIfReady(roomKey, clientId, userKey, emoticon, text);
	}
	
	/**
	 * Handles SEND_MSG_READED by sending one ReadMessagePacket per number key, each with the room
	 * key and sender key. An empty list sends nothing.
	 */
	private void sendMessageNumbers(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String userKey = args.getString("com.miraria.globalmessenger.extra.msg.sender_userkey");
		
		ArrayList<String> ss = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.number_key_list");
		
		sendUserPacketsIfReady(roomKey, userKey, ss);
	}
	
	/**
	 * Handles DEL_BOOKMARK from sendBookmarkDelete. BookmarkDeletePacket gets the bookmark key,
	 * the last message number and the room key, in that order.
	 */
	private void handleBookmark(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String lastNumberKey = args.getString("com.miraria.globalmessenger.extra.lastmsg.number");
		
		String bookmarkKey = args.getString("com.miraria.globalmessenger.extra.msg.bookmarkKey");
		deleteBookmark(bookmarkKey, lastNumberKey, roomKey);
	}
	
	/**
	 * Handles ADD_BOOKMARK from addBookmark. BookmarkAddPacket gets the room key, message time,
	 * client id and message number, in that order.
	 */
	private void handleLastMsgNumber(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		String lastMsgNumber = args.getString("com.miraria.globalmessenger.extra.lastmsg.number");
		
		long lastMsgTimestamp = args.getLong("com.miraria.globalmessenger.extra.lastmsg.number_time");
		
		String clientId = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		
		sendLongTextPacketIfReady(roomKey, lastMsgTimestamp, clientId, lastMsgNumber);
	}
	
	/**
	 * Handles SEND_MSG_GET_THUMBNAIL. The two lists swap places on the way: ThumbnailRequestPacket
	 * receives the room key, then the number keys, then the timestamps.
	 */
	private void handleTimestampNumbers(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		
		ArrayList<String> nums = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.timestamp_list");
		ArrayList<String> nums2 = args.getStringArrayList("com.miraria.globalmessenger.extra.msg.number_key_list");
		
		sendUserPairPacketIfReady(roomKey, nums, nums2);
	}
	
	/**
	 * Handles SEND_MSG_GET_BOOKMARK from requestBookmarkList by sending BookmarkRequest(room key,
	 * last time, count). Missing number extras read as 0.
	 */
	private void handleGetTalk(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		int count = args.getInt("com.miraria.globalmessenger.extra.msg.gettalk.count");
		long lastTime = args.getLong("com.miraria.globalmessenger.extra.msg.gettalk.lasttime");
		
		sendLongIntPacketIfReady(roomKey, lastTime, count);
	}
	
	/**
	 * Handles SEND_MSG_GET_FILES from requestFiles by sending GetFilesMessage(room key, last time,
	 * filter type, count, user key). After a call ends, the SIP helpers send this with last time
	 * 0, an empty filter, count 20 and "TRUE" as the user key.
	 */
	private void handleGetTalkFiltered(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		int count = args.getInt("com.miraria.globalmessenger.extra.msg.gettalk.count");
		long lastTime = args.getLong("com.miraria.globalmessenger.extra.msg.gettalk.lasttime");
		
		String type = args.getString("com.miraria.globalmessenger.extra.msg.gettalk.filter_type");
		String ownerKey = args.getString("com.miraria.globalmessenger.extra.room.user.key");
		
		sendTimedPacketIfReady(roomKey, lastTime, type, count, ownerKey);
	}
	
	/**
	 * Handles SEND_MSG_GET_TALK from startGetTalk. The values reach GetTalkRequest as room key,
	 * last time, from-number, count and client id, whatever sendGetTalkIfReady's parameters are
	 * called.
	 */
	private void handleGetTalkFrom(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.msg.room_key");
		int count = args.getInt("com.miraria.globalmessenger.extra.msg.gettalk.count");
		long lastTime = args.getLong("com.miraria.globalmessenger.extra.msg.gettalk.lasttime");
		
		String clientId = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		String fromNumber = args.getString("com.miraria.globalmessenger.extra.msg.gettalk.fromnumber");
		
		sendGetTalkIfReady(roomKey, lastTime, fromNumber, count, clientId);
	}
	
	/**
	 * Handles PUSH_NOTIFICATION_ENABLE; a missing value is sent as 0.
	 */
	private void handleGeneralResult(Bundle args)
	{
		int result = args.getInt("com.miraria.globalmessenger.extra.msg.general_result", 0);
		sendPushEnable(result);
	}
	
	/**
	 * Handles PUSH_GPS_AGREE. The value becomes the AGREEITEM type for the GPS item, or 0 when
	 * missing.
	 */
	private void handleGeneralResultShort(Bundle args)
	{
		int result = args.getInt("com.miraria.globalmessenger.extra.msg.general_result", 0);
		sendAgreement(result);
	}
	
	/**
	 * Handles SIP_CLOSE, the hangup.call action sent by cancelSipCall. It builds a SipHangupPacket
	 * from key, to-key, SIP key and room key, after clearing the call start time kept for the SIP
	 * key.
	 */
	private void handleSipRequestShort(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendSipPacketIfReady(data.getKey(), data.getToKey(), data.getSipKey(), data.getRoomKey());
		}
	}
	
	/**
	 * Handles SIP_HANGUP, the close.call action sent by closeSipCall. It sends a SipClosePacket
	 * built from key, number, room key, file key and time.
	 */
	private void handleSipTimeRequest(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendTimePacketIfReady(data.getKey(), data.getNumber(), data.getRoomKey(), data.getFileKey(), data.getTime());
		}
	}
	
	/**
	 * Handles SIP_RESULT while connected. The offline branch (handleSipSession) builds its
	 * SipResultPacket from different SipRequestData getters and keeps it for the next login.
	 */
	private void handleSipRequestFull(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendSipResultPacket(data.getKey(), data.getToKey(), data.getSipKey(), data.getResult(), data.getRoomKey(), data.getPath(), data.getSize());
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
	
	/**
	 * Handles SIP_CALL while connected by sending AlarmPacket(from user, target number, video
	 * flag). The offline branch stores the same packet through loadSipRequest2.
	 */
	private void handleSipCallRequest(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			startSipCall(data.getFromUserKey(), data.getTargetNumber(), data.isVideoCall());
		}
	}
	
	/**
	 * Handles SIP_SEND_CALL, the answer.call action sent by startSipAnswer.
	 */
	private void handleSipAnswerRequest(Bundle args)
	{
		SipRequestData data = args.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null)
		{
			sendSipAnswer(data.getKey(), data.getNumber(), data.getRoomKey());
		}
	}
	
	/**
	 * Handles UPDATE_USER_TO_ROOM from updateUsersInFolder by sending FolderUpdateRequest with the
	 * folder key and the full user key list.
	 */
	private void handleFolderUsers(Bundle args)
	{
		String roomKey = args.getString("com.miraria.globalmessenger.extra.folder_key.value");
		ArrayList<String> keys = args.getStringArrayList("com.miraria.globalmessenger.extra.folder_user_key_list.value");
		
		sendStringListPacketIfReady(roomKey, keys);
	}
	
	/**
	 * Handles SEND_ROOM_LIST. The extras are ignored; the request asks for changes since the
	 * room-list time that SessionUtil keeps.
	 */
	private void handleDeviceInfo(Bundle args)
	{
		long lastModifiedDate = SessionUtil.getRoomListLastUpdate(this);
		
		sendLongPacketIfReady(lastModifiedDate);
	}
	
	/**
	 * Handles DEL_PUSH_KEYWORD from startPushKeywordDel by deleting one keyword by id.
	 */
	private void handlePushKeyword(Bundle args)
	{
		String keyId = args.getString("com.miraria.globalmessenger.extra.push_keyword_id");
		sendUserRequest2(keyId);
	}
	
	/**
	 * Handles ADD_PUSH_KEYWORD from addPushKeyword. KeywordAddPacket receives the client id first
	 * and the keyword second.
	 */
	private void handlePushKeywordText(Bundle args)
	{
		String txt1 = args.getString("com.miraria.globalmessenger.extra.push_keyword_text");
		String txt2 = args.getString("com.miraria.globalmessenger.extra.msg.client.id");
		
		sendPacketStrings(txt2, txt1);
	}
	
	/**
	 * Handles RELOAD_PUSH_KEYWORDS; the extras are not read.
	 */
	private void handleDisconnectRequest(Bundle args)
	{
		sendDisconnect();
	}
	
	/**
	 * Reconnect path using the server SessionUtil has stored. It does nothing while a session or
	 * connector already exists, so repeated calls during a connect have no effect. Unlike the
	 * login overload, it sets no login provider and leaves the connector's reconnect setting as
	 * constructed.
	 */
	private synchronized void startConnection()
	{
		if (client == null && connector == null)
		{
			// CONNECTING is broadcast before the connector starts, so listeners see it ahead of
			// any result callback.
			sendBroadcast("com.miraria.globalmessenger.action.CONNECTING");
			
			client = null;
			accountInfo = SessionUtil.getServerInfo(this);
			connector = new XmppConnector(this, accountInfo, false);
			connector.setListener(this);
			connector.start();
		}
	}
	
	// Retries the connection up to five times before asking for a session restart.
	@Override
	public void onError(Exception e)
	{
		// Handles a failed connection. When logged in and not offline, each error while
		// folderCount is 0 to 4 closes the connection (disconnect without the stop flag) and
		// connects again, five attempts in all; at 5 the error closes the connection and
		// broadcasts SESSION_RESTART. In offline mode it disconnects with the stop flag. Before
		// any account is stored, it reports a login error and shuts down fully.
		Logger2.error("MessengerCenterService", "connection closed with error", e);
		if (isLoggedIn())
		{
			if (!isOffline(this))
			{
				if (folderCount < 5)
				{
					folderCount++;
					closeConnection(true);
					startConnection();
				}
				else
				{
					closeConnection(true);
					sendBroadcast("com.miraria.globalmessenger.action.SESSION_RESTART");
				}
			}
			else
			{
				disconnect(true, true);
			}
		}
		else
		{
			// Network-type failures (ConnectionException, AppException3) get the network error
			// text; any other exception gets the general login error text.
			sendBroadcastExtra("com.miraria.globalmessenger.action.LOGIN_UNKNOWN_ERROR", "com.miraria.globalmessenger.extra.msg.error",
					getString((e instanceof ConnectionException || e instanceof AppException3) ? R.string.err_login_network_error : R.string.err_login_error));
			disconnectAll();
		}
	}
    private final Map<String, Integer> countsByKey = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Login name stored by the login overload of startConnection. On a first login, onRequest
     * writes it into the account record.
     */
    public String accountId;
    
    /**
     * Second login value stored by the login overload of startConnection; onRequest writes it into
     * the account record together with accountId.
     */
    public String userKey;

    /**
     * Called when the session finishes a logout, and directly by handleIntent for LOGOUT when not
     * connected. Both paths end in a full shutdown.
     */
    @Override
    public void onDisconnected() {
        Logger2.info("MessengerCenterService","Finished logout");
        disconnectAll();
    }

    /**
     * Stores the new session and installs the packet handlers before anything is sent.
     * registerHandlers picks the family from accountInfo, which startConnection set before
     * starting the connector.
     */
    @Override
    public void onConnectionCreated(ClientSession session) {
        Logger2.info("MessengerCenterService", "connection created.");
        client = session;
        registerHandlers();
    }

    /**
     * A connector-level error tells listeners the server check failed, then ends the whole
     * session.
     */
    @Override
    public void onConnectionError(Exception e) {
        sendBroadcast("com.miraria.globalmessenger.action.SESSION_VALID_SERVER_ERROR");
        disconnectAll();
    }

    /**
     * Handles ADD_REMOVE_FAVOURITE from addOrRemoveFavourite. User key, group flag and add flag go
     * to FavoriteRequest on type zero or to FavoritePacket on type one.
     */
    private void handleUserAdd(Bundle params) {
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        boolean isGroup = params.getBoolean("com.miraria.globalmessenger.extra.user.isgroup");
        boolean isAdd = params.getBoolean("com.miraria.globalmessenger.extra.user.isadd");
        sendFlagsPacketIfReady(userKey, isGroup, isAdd);
    }

    /**
     * Handles MARK_ALL_MSG_AS_READ from markAllMessagesAsRead by sending a type-one MarkReadPacket
     * with the room key and user key.
     */
    private void handleRoomUser(Bundle params) {
        String groupKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        sendRequestPacket(groupKey, userKey);
    }

    /**
     * Handles CHANGE_NAME from changeRoomName by sending ChatRoomNamePacket(room key, public flag,
     * name).
     */
    private void handleRoomAlias(Bundle params) {
        String roomKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        String aliasName = params.getString("com.miraria.globalmessenger.extra.room.roomname");
        boolean isPublic = params.getBoolean("com.miraria.globalmessenger.extra.room.alias_public");
        sendBoolTextPacketIfReady(roomKey, isPublic, aliasName);
    }

    /**
     * Handles FOLDER_DELETE from deleteFolder with a type-one DeleteFolderPacket.
     */
    private void handleFolderKey(Bundle params) {
        String folderKey = params.getString("com.miraria.globalmessenger.extra.folder_key.value");
        sendFolderRequest(folderKey);
    }

    /**
     * Handles FOLDER_CREATE while connected, sending FolderCreatePacket(name, key, parent key).
     * When not connected, handleIntent broadcasts FOLDER_CREATE with result "0" instead.
     */
    private void handleFolderExtras(Bundle extras) {
        String folderName = extras.getString("com.miraria.globalmessenger.extra.folder_name.value");
        String folderKey = extras.getString("com.miraria.globalmessenger.extra.folder_key.value");
        String parentKey = extras.getString("com.miraria.globalmessenger.extra.folder_parent_key.value");
        sendStringPacket(folderName, folderKey, parentKey);
    }

    /**
     * Handles ADD_NEW_USER_TO_ROOM from addUsersToFolder with UserAddRequest. When not connected,
     * handleIntent broadcasts result "0".
     */
    private void handleFolderUsers2(Bundle params) {
        String folderKey = params.getString("com.miraria.globalmessenger.extra.folder_key.value");
        ArrayList<String> userKeys = params.getStringArrayList("com.miraria.globalmessenger.extra.folder_user_key_list.value");
        sendUserAddPacketIfReady(folderKey, userKeys);
    }

    /**
     * Handles CHANGE_STATUS. The status goes first and the user key second; a missing status reads
     * as 0.
     */
    private void handleUserStatusCode(Bundle params) {
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        int status = params.getInt("com.miraria.globalmessenger.extra.user.status");
        sendStatus(status, userKey);
    }

    /**
     * Handles CHANGE_NICKNAME: NicknameRequestBody on type zero, NicknameRequest on type one, both
     * with the nickname first and the user key second.
     */
    private void handleUserNickname(Bundle params) {
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        String nickname = params.getString("com.miraria.globalmessenger.extra.user.nickname");
        sendChatRequest(nickname, userKey);
    }

    /**
     * Handles SIP_GROUP_MEMEBERS from startGroupSipMembers by sending GroupMembersPacket(SIP
     * number, room key).
     */
    private void handleGroupSipNumber(Bundle params) {
        String sipNumber = params.getString("com.miraria.globalmessenger.extra.group.sip.number");
        String roomKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        sendGroupSip(sipNumber, roomKey);
    }

    /**
     * Handles SIP_GROUP_CALL while connected with CreateGroupSipPacket. The offline branch stores
     * an AlarmPacket through loadSipRequest2 instead.
     */
    private void handleSipCall(Bundle extras) {
        SipRequestData data = extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        if (null != data) {
            sendCreateGroupSipIfReady(data.getRoomKey(), data.getFromUserKey(), data.isVideoCall());
        }
    }

    /**
     * Offline branch of SIP_RESULT. The packet is kept in cloudDiskRoom, replacing any earlier
     * saved SIP request, and sent after the next type-one login.
     */
    private void handleSipSession(Bundle extras) {
        SipRequestData data = extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        if (null != data) {
            cloudDiskRoom = new SipResultPacket(data.getKey(), data.getRoomKey(), data.getNumber(), data.getResult(), data.getFileKey(), data.getPath(), data.getSize());
        }
    }

    /**
     * Handles SIP_GROUP_CALL_IN while connected. When offline, loadAlarmGroupSipRequest keeps the
     * same AlarmGroupSipPacket.
     */
    private void handleSipRegister(Bundle extras) {
        SipRequestData data = extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        if (null != data) {
            sendAlarmGroupSipIfReady(data.getFromUserKey(), data.getMsgRoomKey(), data.getGroupSipNumber(), data.isVideoCall());
        }
    }

    /**
     * Handles PUSH_HELPER_USER_LIST; a missing value becomes the empty string.
     */
    private void handleCommon(Bundle extras) {
        String common = extras.getString("com.miraria.globalmessenger.extra.common.common", "");
        sendHelpCall(common);
    }

    /**
     * Offline branch of SEND_MSG_FILE_FAST_HTTP. Nothing is kept unless the add-pending flag is
     * set and the server version is 1. The FileRequestPacket built here takes its arguments in the
     * same order as the online one from handleFileMessage.
     */
    private void handleFileRequest(Bundle params) {
        boolean addPending = params.getBoolean("com.miraria.globalmessenger.extra.msg.add_pending");

        if (addPending) {
            String roomKey = params.getString("com.miraria.globalmessenger.extra.msg.room_key");
            long fileSize = params.getLong("com.miraria.globalmessenger.extra.msg.file_size");
            String fileName = params.getString("com.miraria.globalmessenger.extra.msg.file_name");
            String filePath = params.getString("com.miraria.globalmessenger.extra.msg.file_path");
            String mimeType = params.getString("com.miraria.globalmessenger.extra.msg.file_type");
            long duration = params.getLong("com.miraria.globalmessenger.extra.msg.record_time");
            ArrayList<String> recipients = params.getStringArrayList("com.miraria.globalmessenger.extra.msg.receiver_list");
            String clientId = params.getString("com.miraria.globalmessenger.extra.msg.client.id");
            if (isServerVersionOne(this)) {
                // Replaces any earlier saved file request; onRequest sends it only when
                // SessionUtil holds a room key.
                activeRequest = new FileRequestPacket(this, roomKey, filePath, fileName, mimeType, recipients, fileSize, duration, clientId);
            }
        }
    }

    /**
     * Handles DOWNLOAD_FILE from startDownloadFile. An empty IP makes the download use the
     * account's host and port.
     */
    private void handleFileInfo(Bundle params) {
        String ip = params.getString("com.miraria.globalmessenger.extra.msg.file_ip");
        int port = params.getInt("com.miraria.globalmessenger.extra.msg.file_port");
        String key = params.getString("com.miraria.globalmessenger.extra.msg.file_key");
        String destination = params.getString("com.miraria.globalmessenger.extra.msg.file_path");
        long fileSize = params.getLong("com.miraria.globalmessenger.extra.msg.file_size");
        String roomKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        String fileNumber = params.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
        startFileDownloadWithAddress(roomKey, fileNumber, ip, port, key, destination, fileSize);
    }

    /**
     * Handles SEND_MSG_FILE_FAST_HTTP while connected. Through sendOtsPacketIfReady,
     * FileRequestPacket receives room key, path, name, type, receivers, size, duration and client
     * id, in that order.
     */
    private void handleFileMessage(Bundle props) {
        String targetId = props.getString("com.miraria.globalmessenger.extra.msg.room_key");
        long fileSize = props.getLong("com.miraria.globalmessenger.extra.msg.file_size");
        String fileName = props.getString("com.miraria.globalmessenger.extra.msg.file_name");
        String mimeType = props.getString("com.miraria.globalmessenger.extra.msg.file_type");
        String filePath = props.getString("com.miraria.globalmessenger.extra.msg.file_path");
        long duration = props.getLong("com.miraria.globalmessenger.extra.msg.record_time");
                ArrayList<String> recipients = props.getStringArrayList("com.miraria.globalmessenger.extra.msg.receiver_list");

        String clientId = props.getString("com.miraria.globalmessenger.extra.msg.client.id");
        sendOtsPacketIfReady(targetId, fileSize, fileName, mimeType, filePath, recipients, duration, clientId);
    }

    /**
     * Starts a TCP download to localPath. It returns at once when a connection for fileKey exists
     * or the key is marked pending. The address copies type, SSL port, SSL flag and zip from the
     * account, and uses the given host and port unless the host is empty. With no account, all of
     * these except the given host and port stay 0.
     */
    private void startFileDownloadWithAddress(String roomKey, String fileNumber, String host, int port, String fileKey, String localPath, long fileSize) {

        if (!fileConnections.containsKey(fileKey) && !isKeyRegistered(fileKey)) {
            String ip = host;
            int port1 = port;
            int accessType = 0;
            int certPort = 0;
            int usePort = 0;
            int zip = 0;
            // Take connection settings from the account, and its host and port unless a host is given
            if (accountInfo != null) {
                accessType = accountInfo.getType();
                // Example: host "" with port 9000 ignores 9000 and uses the account's host and
                // port; a non-empty host keeps both arguments.
                if (TextUtils.isEmpty(host)) {
                    ip =  accountInfo.getHost();
                    port1 = accountInfo.getPort();
                }

                certPort = accountInfo.getSslPort();
               usePort = accountInfo.getSsl();
                zip = accountInfo.getZip();
            }

            ServerAddress serverAddress = new ServerAddress("", ip, port1, accessType);
            serverAddress.setSslPort(certPort);

            serverAddress.setSsl(usePort);
            serverAddress.setZip(zip);


            FileTcpConnection newDownload = new FileTcpConnection(this, serverAddress, new File(localPath), fileKey,  fileSize,true);
            // On error the listener asks chat screens to reload, forgets the key and releases the
            // application's transfer count. On completion it drops the key's pending forward data,
            // forgets the key and reports the finish to the server.
            newDownload.setListener(new FileTcpConnection.NoOpListener() {
                @Override
                public void onError(Exception ex) {
                    Logger2.error("MessengerCenterService", "file download error:" + ex.getMessage());
                    sendBroadcast("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
                    fileConnections.remove(fileKey);
                    releaseApplication();
                }

                @Override
                public void onComplete() {
                    removeFromPending(fileKey);
                    fileConnections.remove(fileKey);
                    sendKeyRequest(fileKey);
                }
            });

            // Only an accepted task is recorded: the application's transfer count goes up, the key
            // is registered, and the message's file status in the room becomes 4. A refused task
            // is never added to the map.
            if (downloadManager.submitTask(newDownload) == 1) {
                lockApplication();
                fileConnections.put(fileKey, newDownload);
                ChatDataAccess.getInstance().updateFileStatusByNumber(this, roomKey, fileNumber, 4);
            }

        }
    }


    /**
     * Handles DOWNLOAD_FILE_NON_TCP from startDownloadFileNonTcp. The url goes into
     * startSmallFileDownload's file-name slot, the fast-http flag into its secondary flag and the
     * record time into its message-id slot.
     */
    private void handleFileUpload(Bundle params) {
        String roomNumber = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        String fileNumber = params.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
        String fileKey = params.getString("com.miraria.globalmessenger.extra.msg.file_key");
        String fileUrl = params.getString("com.miraria.globalmessenger.extra.msg.file_url");
        String filePath = params.getString("com.miraria.globalmessenger.extra.msg.file_path");
        long fileSize = params.getLong("com.miraria.globalmessenger.extra.msg.file_size");
        boolean fastHttp = params.getBoolean("com.miraria.globalmessenger.extra.msg.file.fast_http");
        long duration = params.getLong("com.miraria.globalmessenger.extra.msg.record_time");
        sendFileMessageShort(roomNumber, fileNumber, fileKey, fileUrl, filePath, fileSize, fastHttp, duration);
    }

    /**
     * Type-one only: sends FileCancelRequest(room key, file key).
     */
    private void cancelFile(String fileNumber, String roomKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new FileCancelRequest(roomKey, fileNumber));
            }
        }
    }

    /**
     * Type-one only: deletes one push keyword by id.
     */
    private void sendUserRequest2(String receiverKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new PushKeywordDeletePacket(receiverKey));
            }
        }
    }

    /**
     * Type-one only; replies arrive under <ALARM><GROUPSIPMEMBERS.
     */
    private void sendGroupSip(String parameter, String targetId) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new GroupMembersPacket(parameter, targetId));
            }
        }
    }

    /**
     * Sends ChatRoomOutRequest on type zero or RoomOutPacket on type one, each built with the two
     * arguments in the order received.
     */
    private void sendRoomRequest(String roomKey, String userKey) {
        if (isConnected2()) {
            sendPacket(new ChatRoomOutRequest(roomKey, userKey));
        } else if (isConnected()) {
            sendPacket(new RoomOutPacket(roomKey, userKey));
        }
    }

    private void sendChatRequest(String nickname, String userKey) {
        if (isConnected2()) {
            sendPacket(new NicknameRequestBody(nickname, userKey));
        } else if (isConnected()) {
            sendPacket(new NicknameRequest(nickname, userKey));
        }
    }

    private void sendPacketStrings(String key, String senderKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new KeywordAddPacket(key, senderKey));
            }

        }
    }

    private void sendFolderRequest(String folderKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new DeleteFolderPacket(folderKey));
            }
        }
    }

    private void deleteBookmark(String fileNumber, String senderKey, String roomName) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new BookmarkDeletePacket(fileNumber, senderKey, roomName));
            }
        }
    }

    /**
     * Cancels every Volley request tagged by requestGroupware, so no token response is delivered
     * after shutdown.
     */
    private void cancelGroupwareRequests() {
        RequestManager rm = RequestManager.getInstance(this);
        rm.getRequestQueue().cancelAll("tagTokenGroupwareRequest");
    }

    /**
     * Sends a Volley TokenRequest to the account host for the given id and saves the returned
     * password and account name through SessionUtil. Failures are only logged, and without a
     * server nothing is sent.
     */
    private void requestGroupware(String accountId) {
        if (accountInfo != null) {
            Request<AccountCredentials> request = new TokenRequest(accountInfo.getHost(), accountId,
                    new Response.Listener<AccountCredentials>() {
                        @Override
                        public void onResponse(AccountCredentials response) {
                            SessionUtil.saveCredentials(MessengerCenterService.this, response.getPassword(), response.getAccountName());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger2.error("MessengerCenterService", error.getMessage());
                }
            });
            // Set the tag before adding the request to the queue
            request.setTag("tagTokenGroupwareRequest");
            RequestManager.getInstance(this).add(request);
        }
    }

    /**
     * Full shutdown with the stop flag, used by the paths that end the session.
     */
    private void disconnectAll() {
        this.shutdown(true);
    }

    /**
     * Installs the packet handlers for the new session. Each tag is added twice, first with its
     * parser and then with the handler that acts on the parsed result. Only the family matching
     * the account type is installed, and when neither check passes nothing is. Both families use
     * some of the same tags (<USERLIST, <CLOSE, <LIVE, <MSG and others) with different classes, so
     * a tag's meaning depends on the family.
     */
    private void registerHandlers() {
        if (isConnected2()) {
            // Type-zero family: user list, session close and expiry, keep-alive, presence, status,
            // nickname, contacts, favourites, new data, rooms, messages, files and memos.
            client.addPacketHandler("<USERLIST", new UserListRequest.UserListParser());
            client.addPacketHandler("<USERLIST", new ContactSyncHandler(this));

            client.addPacketHandler("<CLOSE", new CloseStatusParser());
            client.addPacketHandler("<CLOSE", new SessionDuplicateHandler(this));

            // <UNKNOWN gets an empty parser and an expired-session handler.
            client.addPacketHandler("<UNKNOWN", new EmptyParserFactory());
            client.addPacketHandler("<UNKNOWN", new SessionExpiredHandler(this));

            client.addPacketHandler("<LIVE", new AlarmStatusRequest.StatusParser());
            client.addPacketHandler("<LIVE", new ListResultHandler2(this));

            client.addPacketHandler("<LOGONOFF", new LogonStatusParser());
            client.addPacketHandler("<LOGONOFF", new RoomUpdateHandler(this));

            client.addPacketHandler("<STATUS", new UserStatusRequest.UserStatusParser());
            client.addPacketHandler("<STATUS", new StatusHandler(this));

            client.addPacketHandler("<NICKNAME", new NicknameRequestBody.NicknameParser());
            client.addPacketHandler("<NICKNAME", new NicknameHandler(this));

            client.addPacketHandler("<COMPANYUSER", new CompanyUserParser());
            client.addPacketHandler("<COMPANYUSER", new ContactSyncHandler2(this));

            client.addPacketHandler("<COMPANYGROUP", new CompanyGroupParser());
            client.addPacketHandler("<COMPANYGROUP", new GroupRecordHandler(this));

            client.addPacketHandler("<FAVORITE", new FavoriteRequest.FavoriteResponseParser());
            client.addPacketHandler("<FAVORITE", new FavouriteHandler(this));

            client.addPacketHandler("<MNEWDATA", new NewDataRequest.NewDataParser());
            client.addPacketHandler("<MNEWDATA", new ChatStatusHandler(this));

            client.addPacketHandler("<ROOMCREATE", new RoomCreateRequest.RoomCreateParser());
            client.addPacketHandler("<ROOMCREATE", new RoomCreateHandler(this));

            client.addPacketHandler("<ROOMONE", new ChatRoomRequest.ChatRoomResponseParser());
            client.addPacketHandler("<ROOMONE", new ListResultHandler(this));

            client.addPacketHandler("<ROOMOUT", new ChatRoomOutRequest.ChatRoomOutParser());
            client.addPacketHandler("<ROOMOUT", new TitleTimestampHandler(this));

            client.addPacketHandler("<ROOMINVITE", new RoomInviteMessage.RoomInviteResultParser());
            client.addPacketHandler("<ROOMINVITE", new FileSendResultHandler(this));

            // The type-zero chat parser is app.messenger's class of the same name as the imported
            // type-one ChatMessagePacket.
            client.addPacketHandler("<MSG", new app.messenger.ChatMessagePacket.ChatMessageParser());
            client.addPacketHandler("<MSG", new IncomingMessageHandler(this));

            client.addPacketHandler("<ROOMNEWMSGCNT", new RoomNewMsgCountRequest.RoomNewMsgCountParser());
            client.addPacketHandler("<ROOMNEWMSGCNT", new UnreadCountHandler(this));

            // <ROOMNEWMSG and <ROOMNEWMSGCNT each get their own UnreadCountHandler instance.
            client.addPacketHandler("<ROOMNEWMSG", new ChatRoomNewMessageRequest.RoomMessageParser());
            client.addPacketHandler("<ROOMNEWMSG", new UnreadCountHandler(this));

            client.addPacketHandler("<MFILERES", new FileRequestMessage.ResponseParser());
            client.addPacketHandler("<MFILERES", new MessageFileHandler(this));

            client.addPacketHandler("<MFILEREQ", new FileRequestParser());
            client.addPacketHandler("<MFILEREQ", new FileReceivedHandler(this));

            client.addPacketHandler("<MFILEFINISH", new FileFinishRequest.FileFinishParser());
            client.addPacketHandler("<MFILEFINISH", new FileFinishedHandler(this));

            client.addPacketHandler("<MEMOREVDATA", new MemoReceiveParser());
            client.addPacketHandler("<MEMOREVDATA", new MemoEventHandler(this));

        } else if (isConnected()) {
            // Type-one family: a larger set covering typing, sessions, contacts, folders, rooms,
            // bookmarks, files, SIP calls and push keywords.
            client.addPacketHandler("<TYPING", new TypingPacket.TypingParser());
            client.addPacketHandler("<TYPING", new TypingHandler(this));

            client.addPacketHandler("<FAVORITEROOM", new FavoriteRoomPacket.FavoriteRoomParser());
            client.addPacketHandler("<FAVORITEROOM", new ActionResultHandler(this));

            client.addPacketHandler("<USERLIST", new com.miraria.globalmessenger.client.packetver2.UserListRequest.UserListParser());
            client.addPacketHandler("<USERLIST", new DeptConfigHandler(this));

            // one handler serves both user list packets
            PendingListHandler pendingListHandler = new PendingListHandler(this);
            client.addPacketHandler("<PUREUSERLIST", new UserListRequest2.UserListParser());
            client.addPacketHandler("<PUREUSERLIST", pendingListHandler);

            client.addPacketHandler("<FAVUSERLIST", new FavoriteUserListPacket.FavoriteUserListParser());
            client.addPacketHandler("<FAVUSERLIST", pendingListHandler);

            // <USER><NICKNAMES and <USER><NICKNAME are separate registrations with different
            // parsers and handlers.
            client.addPacketHandler("<USER><NICKNAMES", new NicknamesRequest.Parser());
            client.addPacketHandler("<USER><NICKNAMES", new ContactUpdateHandler(this));

            client.addPacketHandler("<USER><USERMODINFO", new UserModInfoPacket.UserInfoParser());
            client.addPacketHandler("<USER><USERMODINFO", new ItemListHandler(this));

            // Session
            client.addPacketHandler("<CLOSE", new CloseParser());
            client.addPacketHandler("<CLOSE", new SessionStatusHandler(this));

            // Unknown replies and old-protocol replies each go to their own expiry handler.
            client.addPacketHandler("<UNKNOWN", new DefaultParser2());
            client.addPacketHandler("<UNKNOWN", new SessionExpiredHandler3(this));

            client.addPacketHandler("<OLDPROTOCOL", new DefaultParser());
            client.addPacketHandler("<OLDPROTOCOL", new SessionExpiredHandler2(this));

            client.addPacketHandler("<WEBAUTOLOGIN", new WebAutoLoginPacket.ResponseParser());
            client.addPacketHandler("<WEBAUTOLOGIN", new NoticeResultHandler(this));

            client.addPacketHandler("<LIVE", new LiveAlarmRequest.Parser());
            client.addPacketHandler("<LIVE", new PacketListHandler(this));

            // status, nickname
            client.addPacketHandler("<LOGONOFF", new LogonOffResponseParser());
            client.addPacketHandler("<LOGONOFF", new ItemUpdateHandler(this));

            client.addPacketHandler("<STATUS", new StatusRequest.StatusParser());
            client.addPacketHandler("<STATUS", new SettingUpdateHandler(this));

            client.addPacketHandler("<USER><NICKNAME", new NicknameRequest.NicknameParser());
            client.addPacketHandler("<USER><NICKNAME", new NicknameHandler2(this));

            client.addPacketHandler("<COMPANYUSER", new CompanyUserXmlParser());
            client.addPacketHandler("<COMPANYUSER", new ContactSyncHandler3(this));

            client.addPacketHandler("<COMPANYGROUP", new com.miraria.globalmessenger.client.packetver2.CompanyGroupParser());
            client.addPacketHandler("<COMPANYGROUP", new GroupRecordHandler2(this));

            client.addPacketHandler("<MNEWDATA2", new NewDataPacket2.NewDataResponseParser());
            client.addPacketHandler("<MNEWDATA2", new SyncStateHandler(this));

            client.addPacketHandler("<MNEWDATA", new NewDataPacket.NewDataParser());
            client.addPacketHandler("<MNEWDATA", new ReloadHandler(this));

            client.addPacketHandler("<FAVORITE", new FavoritePacket.FavoriteParser());
            client.addPacketHandler("<FAVORITE", new FavouriteSyncHandler(this));

            // <DOC is parsed by AlarmDocParser and handled by PacketHandler.
            client.addPacketHandler("<DOC", new AlarmDocParser());
            client.addPacketHandler("<DOC", new PacketHandler(this));

            client.addPacketHandler("<ENABLEPUSH", new PushEnablePacket.PushEnableParser());
            client.addPacketHandler("<ENABLEPUSH", new PushEnableHandler(this));

            client.addPacketHandler("<FOLDERCREATE", new FolderCreatePacket.FolderCreateResponseParser());
            client.addPacketHandler("<FOLDERCREATE", new FolderCreateHandler(this));

            client.addPacketHandler("<FOLDERDEL", new DeleteFolderPacket.DeleteFolderParser());
            client.addPacketHandler("<FOLDERDEL", new GroupDeleteHandler(this));

            client.addPacketHandler("<USERADD", new UserAddRequest.UserAddParser());
            client.addPacketHandler("<USERADD", new AddUserToFolderHandler(this));

            client.addPacketHandler("<USERDEL", new UserDeleteParser());
            client.addPacketHandler("<USERDEL", new FolderUserDeleteHandler(this));

            client.addPacketHandler("<USERUPDATE", new FolderUpdateRequest.Parser());
            client.addPacketHandler("<USERUPDATE", new UserFolderUpdateHandler(this));

            client.addPacketHandler("<TIMECARD", new TimecardRequest.Parser());
            client.addPacketHandler("<TIMECARD", new NoticeHandler(this));

            // shortcut
            client.addPacketHandler("<SHORTCUTS", new ShortCutsXmlParser());
            client.addPacketHandler("<SHORTCUTS", new ShortcutsHandler(this));

            client.addPacketHandler("<USER><AGREEITEM", new AgreeItemRequest.AgreeItemParser());
            client.addPacketHandler("<USER><AGREEITEM", new ReadStateHandler(this));

            // thumbnail
            client.addPacketHandler("<FILE><GETTHUMBNAIL", new ThumbnailRequestPacket.ThumbnailResponseParser());
            client.addPacketHandler("<FILE><GETTHUMBNAIL", new ThumbnailHandler(this));

            // chat
            client.addPacketHandler("<GETTALK", new GetTalkRequest.TalkResponseParser());
            client.addPacketHandler("<GETTALK", new TalkHistoryHandler(this));

            client.addPacketHandler("<ROOMLIST", new RoomListRequest.RoomListParser());
            client.addPacketHandler("<ROOMLIST", new RoomListHandler(this));

            client.addPacketHandler("<MSGREAD", new ReadMessagePacket.ReadMessageParser());
            client.addPacketHandler("<MSGREAD", new MessageReadHandler(this));

            // mark read
            client.addPacketHandler("<ALLREAD", new MarkReadPacket.MarkReadParser());
            client.addPacketHandler("<ALLREAD", new RoomInfoHandler(this));

            client.addPacketHandler("<GETFILES", new GetFilesMessage.GetFilesResponseParser());
            client.addPacketHandler("<GETFILES", new GetFilesHandler(this));

            // bookmark
            client.addPacketHandler("<USER><BOOKMARKLIST", new BookmarkRequest.BookmarkListParser());
            client.addPacketHandler("<USER><BOOKMARKLIST", new BookmarkListHandler(this));

            client.addPacketHandler("<USER><BOOKMARKADD", new BookmarkAddPacket.ResponseParser());
            client.addPacketHandler("<USER><BOOKMARKADD", new BookmarkResultHandler(this));

            client.addPacketHandler("<USER><BOOKMARKDEL", new BookmarkDeletePacket.BookmarkDeleteParser());
            client.addPacketHandler("<USER><BOOKMARKDEL", new BookmarkDeleteHandler(this));

            // cancel message
            client.addPacketHandler("<CHAT><CANCELMSG", new CancelMessagePacket.CancelMessageParser());
            client.addPacketHandler("<CHAT><CANCELMSG", new MessageDeleteHandler(this));

            // chat room
            client.addPacketHandler("<ROOMCREATE", new RoomCreatePacket.RoomCreateParser());
            client.addPacketHandler("<ROOMCREATE", new MessageSendResultHandler(this));

            client.addPacketHandler("<ROOMONE", new RoomOnePacket.ResponseParser());
            client.addPacketHandler("<ROOMONE", new RoomOneHandler(this));

            client.addPacketHandler("<ROOMOUT", new RoomOutPacket.ResponseParser());
            client.addPacketHandler("<ROOMOUT", new RoomExitHandler(this));

            client.addPacketHandler("<ROOMINVITE", new RoomInvitePacket.RoomInviteParser());
            client.addPacketHandler("<ROOMINVITE", new GroupCreateHandler(this));

            client.addPacketHandler("<ROOMNAME", new ChatRoomNamePacket.ChatRoomNameParser());
            client.addPacketHandler("<ROOMNAME", new ThumbnailSyncHandler(this));

            client.addPacketHandler("<ALERTROOM", new AlertRoomPacket.ResponseParser());
            client.addPacketHandler("<ALERTROOM", new AlertRoomHandler(this));

            client.addPacketHandler("<MSG", new ChatMessagePacket.ChatMessageParser());
            client.addPacketHandler("<MSG", new RoomMessageHandler(this));

            client.addPacketHandler("<MFILERES", new FileSendRequest.FileResponseParser());
            client.addPacketHandler("<MFILERES", new FileMessageHandler2(this));

            // <MFILECLOUD exists only in this family, just as cloud-disk sends from
            // handleFileUrlMessage are type-one only.
            client.addPacketHandler("<MFILECLOUD", new CloudFileMessage.CloudFileParser());
            client.addPacketHandler("<MFILECLOUD", new CloudFileHandler(this));

            client.addPacketHandler("<MFILEREQ", new com.miraria.globalmessenger.client.packetver2.FileRequestParser());
            client.addPacketHandler("<MFILEREQ", new FileMessageHandler(this));

            client.addPacketHandler("<MFILEFINISH", new FileFinishPacket2.FileFinishParser());
            client.addPacketHandler("<MFILEFINISH", new FileDownloadFinishedHandler(this));

            client.addPacketHandler("<MFILEWANT", new FileWantPacket.FileWantParser());
            client.addPacketHandler("<MFILEWANT", new FileStatusHandler(this));

            client.addPacketHandler("<MFILESENDING", new FileSendingPacket.FileSendingParser());
            client.addPacketHandler("<MFILESENDING", new FileMessageResultHandler(this));

            client.addPacketHandler("<MFILESAVE", new FileSaveRequestPacket.FileSaveResponseParser());
            client.addPacketHandler("<MFILESAVE", new CloudDiskTransferHandler(this));

            // file upload
            client.addPacketHandler("<HTTPFILERES", new FileRequestPacket.FileResponseParser());
            client.addPacketHandler("<HTTPFILERES", new FileUploadHandler(this));

            client.addPacketHandler("<HTTPFILEREQ", new HttpFileRequestParser());
            client.addPacketHandler("<HTTPFILEREQ", new FileMessageInsertHandler(this));

            client.addPacketHandler("<HTTPFILEFINISH", new FileFinishPacket.FileFinishParser());
            client.addPacketHandler("<HTTPFILEFINISH", new FileDownloadHandler(this));

            client.addPacketHandler("<MEMOREVDATA", new MemoRevDataParser());
            client.addPacketHandler("<MEMOREVDATA", new MemoNotificationHandler(this));

            // sip
            client.addPacketHandler("<SIPCLOSE", new SipClosePacket.SipCloseResponseParser());
            client.addPacketHandler("<SIPCLOSE", new SipHangupHandler(this));

            client.addPacketHandler("<SIPANSWER", new SipAnswerPacket.SipAnswerParser());
            client.addPacketHandler("<SIPANSWER", new SipAnswerHandler(this));

            client.addPacketHandler("<SIPHANGUP", new SipHangupPacket.SipHangupParser());
            client.addPacketHandler("<SIPHANGUP", new SipHangupHandler2(this));

            client.addPacketHandler("<SIPRESULT", new SipResultPacket.SipResultParser());
            client.addPacketHandler("<SIPRESULT", new SipResultHandler(this));

            client.addPacketHandler("<SIPRES", new SipResponseParser());
            client.addPacketHandler("<SIPRES", new SipIncomingCallHandler(this));

            // call
            client.addPacketHandler("<SIP", new AlarmPacket.AlarmParser());
            client.addPacketHandler("<SIP", new SipCallHandler(this));

            client.addPacketHandler("<ALARM><CREATEGROUPSIP", new CreateGroupSipPacket.CreateGroupSipParser());
            client.addPacketHandler("<ALARM><CREATEGROUPSIP", new SipCallHandler2(this));

            client.addPacketHandler("<ALARM><INGROUPSIP", new AlarmGroupSipPacket.AlarmGroupSipParser());
            client.addPacketHandler("<ALARM><INGROUPSIP", new SipStatusHandler(this));

            // <ALARM><INGROUPSIP and <ALARM><OUTGROUPSIP each get their own SipStatusHandler
            // instance.
            client.addPacketHandler("<ALARM><OUTGROUPSIP", new OutGroupSipMessage.OutGroupSipParser());
            client.addPacketHandler("<ALARM><OUTGROUPSIP", new SipStatusHandler(this));

            client.addPacketHandler("<ALARM><GROUPSIPMEMBERS", new GroupMembersPacket.GroupMembersParser());
            client.addPacketHandler("<ALARM><GROUPSIPMEMBERS", new SipMemberHandler(this));

            // push
            client.addPacketHandler("<USER><PUSHKEYWORDLIST", new PushKeywordRequest.PushKeywordParser());
            client.addPacketHandler("<USER><PUSHKEYWORDLIST", new PushKeywordListHandler(this));

            client.addPacketHandler("<USER><PUSHKEYWORDADD", new KeywordAddPacket.KeywordAddParser());
            client.addPacketHandler("<USER><PUSHKEYWORDADD", new PushKeywordHandler(this));

            client.addPacketHandler("<USER><PUSHKEYWORDDEL", new PushKeywordDeletePacket.PushKeywordDeleteParser());
            client.addPacketHandler("<USER><PUSHKEYWORDDEL", new PushKeywordResultHandler(this));

            client.addPacketHandler("<ALARM><CHATROOMBOARDALARM", new ChatRoomBoardAlarmRequest.ChatRoomBoardAlarmParser());
            client.addPacketHandler("<ALARM><CHATROOMBOARDALARM", new ChatMessageHandler(this));

            client.addPacketHandler("<USER><ROOMTAG", new RoomTagPacket.RoomTagParser());
            client.addPacketHandler("<USER><ROOMTAG", new RoomTagHandler(this));

            // help-call user list
            client.addPacketHandler("<USER><CJ_HELPCALL", new HelpCallRequest.Parser());
            client.addPacketHandler("<USER><CJ_HELPCALL", new HelperListHandler(this));
        }
    }

    /**
     * Asks the running service to log out. handleIntent calls ClientSession.logout when connected
     * and otherwise ends the session directly.
     */
    public static void logout(Context context) {
        Logger2.log("MessengerCenterService", "logout  message center");
        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction("com.miraria.globalmessenger.action.LOGOUT");
        MessengerCenterService.startServiceSafely(context, intent);
    }

    /**
     * Type-zero check: needs a session and a server whose type is zero. Most send helpers test
     * this first and send the type-zero packet when it passes.
     */
    private boolean isConnected2() {
        return client != null && accountInfo != null && accountInfo.isTypeZero();
    }
    private Timer timer;

	Map<String, String> keyValueMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	/**
	 * Starts the service with an Intent that has no action and carries the server string under the
	 * ServerAddress class name. Nothing happens in offline mode or without an active, connected
	 * network. For an Intent with no action, handleIntent reconnects only when not connected,
	 * online, logged in and GlobalMessenger.isSipRunning returns true.
	 */
	public static void startIfAllowed(Context context) {
		if (isOffline(context)) {
			Logger2.debug("MessengerCenterService", "offline mode enable - abort service start");
			return;
		}

		if (isNetworkConnected(context)) {
			Logger2.debug("MessengerCenterService", "starting message center");
			Intent intent = buildServiceIntent(context);
			startServiceSafely(context, intent);
		} else {
			Logger2.debug("MessengerCenterService",
					"network not available or background data disabled - abort service start");
		}
	}

	/**
	 * handleIntent answers STOP_SERVICE with a full disconnect.
	 */
	public static void stopService(Context context) {
		Logger2.debug("MessengerCenterService", "shutting down message center");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.STOP_SERVICE");
		startServiceSafely(context, intent);
	}

	/**
	 * Type-one check: a session plus a server of type one. Every type-one packet depends on it.
	 */
	private boolean isConnected() {
		return (client != null && accountInfo != null && accountInfo
				.isTypeOne());
	}

	/**
	 * handleIntent acts on RESTART only when no active session exists. It then shuts down and
	 * reconnects if online and logged in.
	 */
	public static void restartService(Context context) {
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.RESTART");
		ServerAddress server = SessionUtil.getServerInfo(context);
		if (server != null) {
			intent.putExtra("com.miraria.globalmessenger.extra.server", server.toString());
		}
		startServiceSafely(context, intent);
	}

	/**
	 * Asks the service to report its state: CONNECTED when the session is active, DISCONNECTED
	 * with a network-down flag when no connector is working, and CONNECTING otherwise.
	 */
	public static void sendConnected(Context context) {
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.CONNECTED");
		startServiceSafely(context, intent);
	}

	/**
	 * Like sendConnected, but only the connected case broadcasts anything.
	 */
	public static void sendConnected1(Context context) {
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.action.CONNECTED_1");
		startServiceSafely(context, intent);
	}

	/**
	 * Offline branch of SIP_CALL and SIP_GROUP_CALL. It keeps an AlarmPacket for the next type-one
	 * login, replacing any earlier saved SIP request.
	 */
	private void loadSipRequest2(Bundle extras) {
		SipRequestData data = (SipRequestData) extras
				.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null) {
			cloudDiskRoom = new AlarmPacket(data.getFromUserKey(),
					data.getTargetNumber(), data.isVideoCall());
		}
	}

	/**
	 * Offline branch of SEND_MSG_FILE. With the add-pending flag set, it builds the packet the
	 * online path would send for server version 0 or 1 and keeps it in activeRequest; other
	 * versions keep nothing. Example: version 0 leaves out the record time, version 1 includes it.
	 */
	private void loadPendingFileRequest(Bundle extras) {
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

	/**
	 * The connector signals that login needs a one-time password; only listeners are told.
	 */
	@Override
	public void onComplete() {
		sendBroadcast("com.miraria.globalmessenger.action.ACTION_LOGIN_REQUIRE_OTP");
	}

	/**
	 * Authentication failed, and saved offline requests are dropped first. With a stored account
	 * the session is shut down and the code picks the broadcast: 0 means expired, -1 restart,
	 * anything else a server error that NotificationHelper also logs. Without an account, the
	 * login error text is chosen: code 100 means an unsupported server, a non-empty server message
	 * is passed as is, otherwise the text follows the code. Example: code 5 with no message gives
	 * the network error.
	 */
	@Override
	public void onCodeMessage(int code, String errorMessage) {
		Logger2.debug("MessengerCenterService", "authentication failed!");
		resetPendingRequests();
		if (isLoggedIn()) {
			disconnectAll();
			if (code == 0) {
				sendBroadcast("com.miraria.globalmessenger.action.SESSION_EXPIRED");
			} else if (code == -1) {
				Logger2.debug("MessengerCenterService", "Send login api if need");
				sendBroadcast("com.miraria.globalmessenger.action.SESSION_RESTART");
			} else {
				sendBroadcast("com.miraria.globalmessenger.action.SESSION_VALID_SERVER_ERROR");
				NotificationHelper.logAuthFailure(MessengerCenterService.this);

			}
		} else {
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

	/**
	 * Only logged; the work starts in onRequest once login succeeds.
	 */
	@Override
	public void onConnected(ClientSession session) {
		Logger2.info("MessengerCenterService", "Connected!");
	}

	/**
	 * Fetches the user list over HTTP, used when the server lists HTTPUSERLIST. A successful
	 * response sends one keep-alive packet at once; errors are only logged. The tag lets shutdown
	 * cancel the request.
	 */
	public void requestUserList2() {
		if (accountInfo != null) {
			Request<HTTPUserListResult> request = new HTTPUserListRequest(
					MessengerCenterService.this,
					new Response.Listener<HTTPUserListResult>() {

						@Override
						public void onResponse(HTTPUserListResult response) {
							Logger2.info("MessengerCenterService",
									response.isSuccess() + "  "
											+ response.getCreateTime());
							if (response.isSuccess()) {
								sendKeepAlive();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError apEx) {
							Logger2.info("MessengerCenterService", apEx.getMessage());
						}
					});
			request.setTag("tagHTTPUserListRequest");
			RequestManager.getInstance(this).add(request);
		}
	}

	private void cancelUserListRequest() {
		RequestManager.getInstance(this)
				.getRequestQueue()
				.cancelAll("tagHTTPUserListRequest");
	}

	/**
	 * TCP upload of a local file. Unlike the download path, it registers the connection and starts
	 * it directly rather than through the executor. It raises the application's transfer count
	 * before building the address, and checks only fileConnections, not the pending markers. Host
	 * and port fall back to the account's when the host is empty.
	 */
	private void startFileUpload(String serverHost, int serverPort, String key,
			File download) {
		if (fileConnections.containsKey(key))
			return;

		lockApplication();
		int type = 0;
		int sslPort = 0;
		int sslFlag = 0;
		int zipFlag = 0;
		if (accountInfo != null) {
			type = accountInfo.getType();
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
		fileConnections.put(key, connection);
		// On error the key is forgotten and the transfer count released. On completion the key is
		// forgotten and the finish is reported through sendKeyRequest.
		connection.setListener(new FileTcpConnection.NoOpListener() {
			@Override
			public void onError(Exception error) {
				Logger2.info("MessengerCenterService", "file upload error:" + error.getMessage());
				MessengerCenterService.this.sendBroadcast(
						"com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
				fileConnections.remove(key);
				releaseApplication();
			}

			@Override
			public void onComplete() {
				Logger2.info("MessengerCenterService", "file upload finished");
				fileConnections.remove(key);
				sendKeyRequest(key);
			}
		});
		connection.start();
	}

	/**
	 * Queues ADD_PUSH_KEYWORD; handleIntent acts on it only when online, logged in and connected.
	 */
	public static void addPushKeyword(Context context, String clientId, String keyword) {
		Logger2.debug("MessengerCenterService", "web auto login  message center");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.putExtra("com.miraria.globalmessenger.extra.msg.client.id", clientId);
		intent.putExtra("com.miraria.globalmessenger.extra.push_keyword_text", keyword);
		intent.setAction("com.miraria.globalmessenger.user.push_keyword_add");
		startServiceSafely(context, intent);
	}

	/**
	 * Uses the RELOAD_PUSH_KEYWORDS action string, the same one startPushKeywordList sends.
	 */
	public static void startWebAutoLogin2(Context context) {
		Logger2.debug("MessengerCenterService", "web auto login  message center");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.user.push_keyword_list");
		startServiceSafely(context, intent);
	}

	/**
	 * SIP_CALL is sent at once when connected; otherwise loadSipRequest2 keeps it for the next
	 * login.
	 */
	public static void sendSipCall(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService", "starting message center for send sip");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.send.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);
	}

	/**
	 * Sends the hangup.call action (SIP_CLOSE). When the data names a room, two more start
	 * requests follow: the room list, and the room's first 20 files (last time 0, no filter).
	 */
	public static void cancelSipCall(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService", "starting message center for send sip hangup");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.hangup.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);
		if (data != null && !TextUtils.isEmpty(data.getRoomKey())) {

			sendRoomList(context);
			requestFiles(context, data.getRoomKey(), 0L, "", 20, "TRUE");
		}
	}

	/**
	 * Sends the close.call action (SIP_HANGUP), followed by the same room-list and file refresh as
	 * cancelSipCall.
	 */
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

	/**
	 * Sends SIP_RESULT. The refresh requests are skipped when the data's state is 1 or it has no
	 * room key.
	 */
	public static void sendSipResult(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService", "starting message center for send sip result");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.send.result.call");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);

		if (data != null && data.getState() != 1
				&& !TextUtils.isEmpty(data.getRoomKey())) {
			sendRoomList(context);
			requestFiles(context, data.getRoomKey(), 0L, "", 20, "TRUE");
		}

	}

	/** This service is running in the app's process. */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context) {
		// Compares class names against the running-service list; a missing ActivityManager counts
		// as not running. getRunningServices is deprecated, and on recent Android it reports only
		// the caller's own services, which is all this check looks for.
		android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) return false;
		for (android.app.ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MessengerCenterService.class.getName().equals(info.service.getClassName())) return true;
		}
		return false;
	}

	/**
	 * The account's server is not one of the hosted ones that ServerAddress.resolveHost knows by
	 * address, i.e. the company runs its own.
	 */
	public static boolean isCustomServer(Context context) {
		ServerAddress server = SessionUtil.getServerInfo(context);
		return server != null && server.getIp() != null && server.getIp().equals(server.resolveHost());
	}

	/**
	 * Server version as stored by SessionUtil. loadPendingFileRequest picks the packet type by it.
	 */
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

	/**
	 * SEND_ROOM_LIST. The SIP helpers send it to refresh rooms after a call.
	 */
	public static void sendRoomList(Context context) {
		Logger2.debug("MessengerCenterService", "starting message center for send room list");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.send.room.list");
		startServiceSafely(context, intent);
	}

	/**
	 * Writes one row per contact with status, login type and user key, and hands all rows to the
	 * roster provider in one bulkInsert. The only difference from updateContactStatuses is the
	 * update_contact_with_user_key_exclude_offline_status query flag, which the provider
	 * interprets. An empty list sends an empty array.
	 */
	private void updateContactStatusesExcludeOffline(List<ContactList.Item> items) {
		// Convert list to ContentValues[] for bulk insert/update
		ContentValues[] valuesArray = new ContentValues[items.size()];
		for (int i = 0; i < items.size(); i++) {
			ContactList.Item item = items.get(i);
			ContentValues values = new ContentValues();
			values.put("uStatus", item.getIndex()); // online status
			values.put("uLoginType", item.getSize());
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
	public Map<String, ArrayList<MessageItem2>> messageMap = Collections
			.synchronizedMap(new HashMap<String, ArrayList<MessageItem2>>());
	public List<String> keyList;
	

	/**
	 * Login succeeded. The work splits by family and by whether an account was already stored. A
	 * stored account means a reconnect, so saved state is refreshed and pending work replayed; no
	 * account means a first login, so account and server settings are saved. Every branch
	 * broadcasts LOGIN_SUCCESS, even when the item is not of the expected type, and the common
	 * tail then starts the keep-alive timer, clears connector and broadcasts CONNECTED.
	 */
	@Override
	public void onRequest(ClientSession session, BaseItem item) {
		Logger2.info("MessengerCenterService", "authenticated!");
		ChatDataAccess db;
		if (isConnected2()) {
			if (isLoggedIn()) {
				if (item instanceof NamedEntryList) {
					AccountStore.updateServer(this, accountInfo);

					NamedEntryList nl = (NamedEntryList) item;
					// Each room key becomes a row with status 1 and the current time.
					insertRoomRows(nl.getNames());
					closeConnection(nl.isClosed());
					// When the language changed, the current user's profile is requested again.
					if (SessionUtil.isLanguageChanged(this)) {
						Account me = AccountStore.getCurrentAccount(this);
						if (me != null)
							sendUserProfile(me.getUserKey());
					}
					
					sendUserList();
					List<String> idList;
					// Rooms still active for the account; with no account the list is empty and
					// both loops do nothing.
					Account account = AccountStore.getCurrentAccount(this);
					if (account != null) {
						db = ChatDataAccess.getInstance();
						idList = db.getActiveRoomKeysForUser(this,
								account.getId());
					} else {
						idList = new Vector<String>();
					}

					// One room request is sent per active room first, then one groupware token
					// request per room key.
					for (int i = 0; i < idList.size(); i++) {
						sendRoomAction(idList.get(i));
					}
					
					for (int i = 0; i < idList.size(); i++) {
						requestGroupware(idList.get(i));
					}
				}
				sendBroadcast("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			} else {
				// Type-zero first login. The account record is saved with the values held in
				// accountId and userKey plus fields from the list. Then settings, the groupware
				// token, contact statuses and the user's own profile follow.
				if (item instanceof ContactList) {
					ContactList cl = (ContactList) item;
					AccountStore.saveRecord(this, accountInfo,
								accountId, userKey, cl.getKey(),
								cl.getPath(), cl.getAuthor(), cl.getSip());
					SessionUtil.setLastUpdate(this, cl.getTotalBytes());
					SessionUtil.setWebAutoLogin(this, cl.getUrl());
					requestGroupware(cl.getUrl());
					SessionUtil.setSaveHistory(this, cl.getCount());
					updateContactStatuses(cl.getItems());
					sendUserProfile(cl.getKey());
					ImageHelper.clearCache(this);
				}
				sendBroadcast("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			}
		} else if (isConnected()) {
			// Type one: AUTHENTICATED goes out before any stored state changes.
			sendBroadcast("com.miraria.globalmessenger.action.AUTHENTICATED");
			if (isLoggedIn()) {
				// Type-one reconnect.
				if (item instanceof ChatRoomInfo) {
					
					AccountStore.updateServer(this, accountInfo);
					// Marks all local messages as interrupted before anything below is replayed.
					ChatDataAccess.getInstance().markAllMessagesInterrupted(this);
					
					ChatRoomInfo rl = (ChatRoomInfo) item;
					SessionUtil.setNewAuthKey(this, rl.getName());

					// Push notifications are on when the position value is above 0; for example, 0
					// turns them off.
					PreferenceStore.setPushNotificationEnabled(this, rl.getPosition() > 0);
					PreferenceStore.setWhisperCount(this, rl.getUnreadCount());
					
					PreferenceStore.setSendRoomListCount(this, 1);
					
					SessionUtil.setLastLoginTime(this, rl.getLoginTime());
					SessionUtil.setLoginId(this, rl.getLoginId());
					
					// The modification time is seeded only once: a stored 0 is replaced by this
					// login time, and any other stored value stays.
					if (SessionUtil.getLastUpdateModInfo(this) == 0)
						SessionUtil.setLastUpdateModInfo(this,
								rl.getLoginTime());

					// The saved SIP request is sent even when no room key is stored. It stays in
					// the field until resetPendingRequests below.
					if (cloudDiskRoom != null) {
						sendPacket(cloudDiskRoom);
					}

					// When a room key was saved, its messages are marked read locally and on the
					// server, the saved file request is sent, history from number "0" at time 0 is
					// fetched with the stored count, and the room itself is requested.
					final String roomId = SessionUtil
							.getRoomKey(this);
					if (!TextUtils.isEmpty(roomId)) {
						db = ChatDataAccess.getInstance();
						ChatRoom room = db.findRoomByRoomKey(this, roomId);
						final Account account = AccountStore
								.getCurrentAccount(this);
						if (account != null && room != null) {
							db.markRoomMessagesReadById(this, room.getRoomId());
							sendRequestPacket(room.getRoomKey(),
									account.getUserKey());
						}
						// activeRequest is sent only inside this room-key block; without a stored
						// room key, resetPendingRequests drops it.
						if(activeRequest!=null){
							sendPacket(activeRequest);
						}
						sendGetTalkIfReady(roomId,
								0L,
								"0",
								SessionUtil.getRoomCount(this),
								"");
						sendRoomAction(roomId);
					}
					// Queued packets go out in insertion order. The queue is cleared right after,
					// together with the saved SIP and file requests.
					for (XmlMessage next : getPendingQueue()) {
						sendPacket(next);
					}
					resetPendingRequests();
					
					sendLongPacketIfReady(
							SessionUtil.getRoomListLastUpdate(this));

					// User-list choice, first match wins. HTTPUSERLIST fetches over HTTP.
					// Otherwise a language change or pending updates request the list again, as
					// PUREUSERLIST when supported or through sendUserProfile. Otherwise a
					// USERMODINFO request since the stored modification time is sent, when the
					// server supports both USERMODINFO and the API named by the room label.
					if (SessionUtil.hasSupportApi(this, "HTTPUSERLIST")) {
						requestUserList2();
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
					sendTimecardRequest();
					// New-data sync uses MNEWDATA2 when the server lists it, and otherwise the
					// older request from sendUserList.
					if (SessionUtil.hasSupportApi(this, "MNEWDATA2"))
						sendSyncRequest();
					else
						sendUserList();
					// A non-null title updates the current user's nickname in the contacts
					// provider.
					if (rl.getTitle() == null) {
						Logger2.debug("MessengerCenterService", "Nothing to do");
					} else {
						Account account = AccountStore.getCurrentAccount(this);
						if (account != null)
							ContactProviderHelper.getInstance()
									.updateContactNickName(this, rl.getTitle(),
											account.getUserKey());
					}
					updateContactStatusesExcludeOffline(rl.getItems());
					new Bundle();
				}
				
				
				
				sendBroadcast("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			} else {
				// Type-one first login. The MessageItem carries the session settings, which are
				// saved to SessionUtil and PreferenceStore before any request is sent.
				if (item instanceof MessageItem) {
					MessageItem mi = (MessageItem) item;
					SessionUtil.setWebAutoLogin(this,
								mi.getTimeText());
					SessionUtil.setNewAuthKey(this,
							mi.getAuthKey());
					AccountStore.saveRecord(this, accountInfo,
							accountId, userKey, mi.getLocation(),
							mi.getAuthKey(),
							mi.getOwnerName(), mi.getAuthor2());
					SessionUtil.setLoginId(this, mi.getLoginId());
					SessionUtil.setLastLoginTime(this, mi.getCreatedAt());
					SessionUtil.setSaveHistory(this, 0);
					// The server's supported APIs come from the subject string, split by
					// StringListParser.parsePipeList. Later hasSupportApi checks read this set.
					APISupport api = new APISupport(
							StringListParser.parsePipeList(mi.getSubject()));
					SessionUtil.setApiSupport(this, api);
					SessionUtil.setLoginConfRoomAdmin(this, mi.getCount());
					// The menu flags turn on for values above 0.
					SessionUtil.setCloudDiskSupportInMenu(this, mi.getPage() > 0);
					SessionUtil.setWhisperSupportInMenu(this, mi.getScale() > 0);
					SessionUtil.setPrivilegeData(this,
							new PrivilegeData(mi.getFileName(), mi
									.getAvatarUrl(), mi.getSender()));
					SessionUtil.setServerHistoryUseFast(this, mi.getNewChatLog() > 0);
					PreferenceStore.applyServiceSettings(this,
							mi.getAttachments());
					PreferenceStore.setPushNotificationEnabled(this, mi.getKind() > 0);
					PreferenceStore.setWhisperCount(this, mi.getPriority());
					PreferenceStore.setSendRoomListCount(this, 1);
					ChatDataAccess.getInstance().markAllMessagesInterrupted(
							this);

					ContactProviderHelper.getInstance().updateContactNickName(
							this, mi.getNickName(),
							mi.getLocation());
					sendLongPacketIfReady(
							SessionUtil.getRoomListLastUpdate(this));
					// The modification time is seeded once: the item's timestamp when it is
					// positive, otherwise its creation time.
					if (SessionUtil.getLastUpdateModInfo(this) == 0) {
						if (mi.getTimestamp() > 0)
							SessionUtil.setLastUpdateModInfo(
									this, mi.getTimestamp());
						else
							SessionUtil.setLastUpdateModInfo(this,
									mi.getCreatedAt());
					}
					// User list: HTTP when HTTPUSERLIST is supported, else the PUREUSERLIST
					// packet, else sendUserProfile with the location value.
					if (SessionUtil.hasSupportApi(this, "HTTPUSERLIST")) {
						requestUserList2();
					} else if (SessionUtil.hasSupportApi(this,
							"PUREUSERLIST")) {
						sendPacket(new UserListRequest2());
					} else {						
						sendUserProfile(mi.getLocation());
					}
					requestGroupware(mi
							.getTimeText());
					sendTimecardRequest();
							
					
					ImageHelper.clearCache(this);
					new Bundle();
				}
				
				sendBroadcast("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
			}
		}
		// Common tail for every branch.
		FileStorage.trimCaches(this);
		startKeepAliveTimer();
		// connector is cleared while client stays set, so startConnection keeps refusing until
		// disconnect clears client.
		connector = null;
		sendBroadcast("com.miraria.globalmessenger.action.CONNECTED");
	}

	/**
	 * Tells the application one transfer ended; it pairs with lockApplication, called when a
	 * transfer starts.
	 */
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

	/**
	 * OUT with room and user keys; handleRoomUserKey reads them back.
	 */
	public static void startRoomOut(Context context, String roomKey,
			String userKey) {
		Logger2.info("MessengerCenterService", "starting message center for room out");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.OUT");
		intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		intent.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		startServiceSafely(context, intent);
	}

	/**
	 * Resets the application's transfer count. disconnect uses it after cancelling every transfer,
	 * instead of releasing them one by one.
	 */
	public void unlockApplication() {
		((GlobalMessenger) this.getApplication()).resetDownloadCount();
	}

	/**
	 * SEND_MSG_FILE_CANCEL. The download and upload error paths also call this when the server has
	 * the MFILECANCEL API.
	 */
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
	 * Requires the type-one family and the AGREEITEM API; sends the GPS agreement with the given
	 * type.
	 */
	private void sendAgreement(int type) {
		if (!isConnected2() && isConnected()) {
			if (SessionUtil.hasSupportApi(this, "AGREEITEM")) {
				sendPacket(new AgreeItemRequest("GPS", type));
			}
		}
	}

	/**
	 * Tells the application a transfer started. The executor-based paths call it once the task is
	 * accepted; both upload paths call it before the transfer starts.
	 */
	public void lockApplication() {
		((GlobalMessenger) this.getApplication()).onDownloadStarted();

	}

	/**
	 * DEL_PUSH_KEYWORD with the keyword id.
	 */
	public static void startPushKeywordDel(Context context, String id) {
		Logger2.info("MessengerCenterService", "web auto login  message center");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.putExtra("com.miraria.globalmessenger.extra.push_keyword_id", id);
		intent.setAction("com.miraria.globalmessenger.user.push_keyword_del");
		startServiceSafely(context, intent);
	}

	/** Asks the server for the push keyword list; the answer replaces the stored keywords. */
	public static void startPushKeywordList(Context context) {
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction(RELOAD_PUSH_KEYWORDS);
		startServiceSafely(context, intent);
	}

	/**
	 * HTTP download carrying the full set of message details. It returns when the key already has
	 * a task or a pending mark, builds the FileTcpTask, and records it only if the executor
	 * accepts it. sendFileMessage passes its arguments straight through, so the url from
	 * handleFileSendRequest lands in fileName.
	 */
	public void startFileDownloadTask(String roomKey, String messageKey,
			String fileKey, String fileName, String filePath, long fileSize,
			boolean primaryFlag, boolean secondaryFlag, String detail1,
			String detail2, String detail3, String detail4, String detail5,
			String detail6, String detail7, String detail8, String detail9,
			long extraTime, String detail10, long msgId) {
		if (downloads.containsKey(fileKey) || isKeyRegistered(fileKey)) {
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
				// On success, the FileDownloadHandler is notified with state 1, the entry named by
				// the callback's second string is removed from downloads and pendingMessages, and
				// a FileFinishPacket reports the finish.
				Logger2.debug("MessengerCenterService",
						"file download success:" + extra4
								+ "_" + extra3
								+ "_" + extra2
								+ "_" + fSize);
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

			// On a detailed error, chat screens reload, and status 401 re-sends the web auto-login
			// packet. Any status except 404 starts a cancel request when the server supports
			// MFILECANCEL: 404 sends none, 500 does. The entry is then removed and the transfer
			// count released.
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
				sendBroadcast("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
				if (status == 401)
					sendPresence();
				if (status != 404 && SessionUtil.hasSupportApi(MessengerCenterService.this,
						"MFILECANCEL")) {
					startFileCancel(MessengerCenterService.this, extra4,
							extra2);
				}
				downloads.remove(extra2);
				releaseApplication();
			}

			@Override
			public void onError(FileDownloadCache sender, int status,
					boolean bessTras, String method, String file, Exception e) {

			}
		});
		// Recorded only when the executor accepts the task; the message's file status becomes 4.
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
			sendPacket(new AlarmPacket(arg1, arg2, arg3));
		}
	}

	/**
	 * Type-one only: FileWantPacket with the three values in order, reached through sendOnce.
	 */
	private void sendLongPacket(String userKey, String roomKey, long offset) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new FileWantPacket(userKey, roomKey, offset));
		}
	}

	/**
	 * Fast HTTP download. A FileSaveTask for the same file is built up front and started only
	 * after the download finishes. This listener acts on onFinished and onError and leaves the
	 * detailed callbacks empty; the duplicate check matches startFileDownloadTask.
	 */
	private void startSmallFileDownload(String roomKey,
			String messageKey, final String fileKey,
			String fileName, String filePath,
			long fileSize, boolean secondaryFlag, long msgId) {
		if (downloads.containsKey(fileKey) || isKeyRegistered(fileKey)) {
			return;
		}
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
				// The save step starts before the key is dropped and the count released.
				saveTask.start();				
				downloads.remove(fileKey);
				removeFromPending(fileKey);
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
				sendBroadcast("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");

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
	 * Offline branch of SIP_GROUP_CALL_OUT. The packet takes its values in the same order as the
	 * online handleSipGroupOut path.
	 */
	private void loadSipRequest(Bundle extras) {
		SipRequestData data = (SipRequestData) extras
				.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null) {
			cloudDiskRoom = new OutGroupSipMessage(data.getUserKey(),
					data.getSipNumber(), data.getRoomKey(), data.getSubject());
		}
	}

	/**
	 * Disconnect with the stop flag false; the DISCONNECTED broadcast then carries false as its
	 * network extra.
	 */
	private synchronized void closeConnection(boolean bySelf) {
		disconnect(bySelf, false);
	}

	private static boolean isOffline(Context context) {
		return SessionUtil.isOfflineMode(context);
	}

	/**
	 * ADD_FAVOURITE with the room key and a string value.
	 */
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
	 * Same as updateContactStatusesExcludeOffline but with the update_contact_with_user_key flag;
	 * used on a type-zero first login.
	 */
	private void updateContactStatuses(List<ContactList.Item> items) {
		ContentValues[] values = new ContentValues[items.size()];
		for (int i = 0; i < items.size(); i++) {
			ContactList.Item item = items.get(i);
			ContentValues v = new ContentValues();
			v.put("uStatus", item.getIndex());
			v.put("uLoginType", item.getSize());
			v.put("uUserKey", item.getLabel());
			values[i] = v;
		}
		Uri bulkUri = RosterUser.rosterUri
				.buildUpon()
				.appendQueryParameter("update_contact_with_user_key",
						"true").build();
		getContentResolver().bulkInsert(bulkUri, values);
	}

	/**
	 * PUSH_HELPER_USER_LIST. The value reaches HelpCallRequest as its only argument.
	 */
	public static void sendCjHelperList(Context context, String common) {
		Logger2.info("MessengerCenterService", "starting message center for send CjHelperList");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.cj_helper_user_list");
		intent.putExtra("com.miraria.globalmessenger.extra.common.common", common);
		startServiceSafely(context, intent);
	}
	
	
	/**
	 * Requires the type-one family and the ENABLEPUSH API.
	 */
	private void sendPushEnable(int enable) {
		if (!isConnected2() && isConnected()) {
			if (SessionUtil.hasSupportApi(this, "ENABLEPUSH")) {
				sendPacket(new PushEnablePacket(enable));
			}
		}
	}

	/**
	 * SIP_GROUP_CALL_OUT is sent when connected; otherwise loadSipRequest keeps it for the next
	 * login.
	 */
	public static void sendGroupOutSip(Context context, SipRequestData data) {
		Logger2.info("MessengerCenterService", "starting message center for send out group sip");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.sip.group.out.group");
		intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, intent);
	}

	/**
	 * Type-one only; the seven values go into SipResultPacket in order.
	 */
	private void sendSipResultPacket(String userKey, String roomKey,
			String type, int resultCode, String code, String number,
			long callTime) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new SipResultPacket(userKey, roomKey, type, resultCode,
					code, number, callTime));
		}
	}

	/**
	 * DOWNLOAD_FILE_STATE_NON_TCP; the flag reaches MediaCancelThread.
	 */
	public static void sendStopDownloadNonTcp(Context context, String fileKey,
			boolean isTcp) {
		Logger2.info("MessengerCenterService", "starting message center for stop download file");
		final Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file.non.tcp");
		intent.putExtra("com.miraria.globalmessenger.extra.msg.file_key.download", isTcp);
		intent.putExtra("com.miraria.globalmessenger.extra.msg.file_key", fileKey);
		startServiceSafely(context, intent);
	}

    private void sendCreateGroupSipIfReady(String roomKey, String userKey, boolean flag)
    {
        if (!isConnected2()){
            if (isConnected())
                sendPacket(new CreateGroupSipPacket(roomKey, userKey, flag));
        }
    }

    private void sendBoolPacketIfReady(String userKey, String roomKey, String key, boolean flag)
    {
        if (!isConnected2()){
            if (isConnected())
                sendPacket(new OutGroupSipMessage(userKey, roomKey, key, flag));
        }
    }

    private void sendFileSavePacket(String fileKey, String room, long tstamp)
    {
        if (!isConnected2()){
            if (isConnected())
                sendPacket(new FileSaveRequestPacket(tstamp, fileKey, room));
        }
    }

    /**
     * Requests history for the room in the first argument, starting after a time and a message
     * number, for count messages, tagged with a client id.
     */
    private void sendGetTalkIfReady(String number, long time, String room, int count, String protoIS)
    {
        if (!isConnected2()){
            if (isConnected())
            {
                // request thumbnails only when the server does not support the GETTHUMBNAIL api
                boolean getthumbnail = true;
                if (SessionUtil.hasSupportApi(this, "GETTHUMBNAIL")) {
                    getthumbnail = false;
                }
                sendPacket(new GetTalkRequest(number, time, room, count, getthumbnail, protoIS));
            }
        }
    }

    /**
     * Status and note go to UserStatusRequest on type zero or to StatusRequest on type one;
     * handleUserStatusCode passes the user key as the note.
     */
    private void sendStatus(int myStatus, String note)
    {
        if (isConnected2())
            sendPacket(new UserStatusRequest(myStatus, note));
        else if (isConnected())
            sendPacket(new StatusRequest(myStatus, note));
    }

    private void sendStringListPacketIfReady(String folder, ArrayList<String> users)
    {
        if (!isConnected2()){
            if (isConnected())
                sendPacket(new FolderUpdateRequest(folder, users));
        }
    }

    /**
     * Offline branch of SIP_GROUP_CALL_IN; the kept packet replaces any earlier saved SIP request.
     */
    private void loadAlarmGroupSipRequest(Bundle extras)
    {
        SipRequestData request = (SipRequestData) extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        if(request!= null)
        {
            AlarmGroupSipPacket pack = new AlarmGroupSipPacket(request.getFromUserKey(), request.getMsgRoomKey(),
                    request.getGroupSipNumber(), request.isVideoCall());
            this.cloudDiskRoom = pack;
        }
    }

    /**
     * Broadcast with no extra.
     */
    private void sendBroadcast(String action)
    {
        sendBroadcastExtra(action, null, null);
    }

    /**
     * The extra is added only when its name is non-null; its value may be null.
     */
    private void sendBroadcastExtra(String action, String extraName, String extraValue)
    {
        Intent localIntent = new Intent(action);
        if(extraName != null)
            localIntent.putExtra(extraName, extraValue);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The other side asked for a file this device offered (MFILEWANT): upload it to the address
     * the server gave.
     */
    public void startFileSend(String roomKey, String messageKey, String host, int port, String fileKey,
            String path, long fileSize) {
        startFileUpload(host, port, fileKey, new File(path));
    }

    /** Online: the service runs and the network is up, so a new message can go out at once. */
    public static boolean isOnlineMode(Context context) {
        return isServiceRunning(context) && isNetworkConnected(context);
    }

    /** Deletes the local copies of a room's files: absolute paths as given, keys under files/. */
    public static void deleteCachedFiles(Context context, ArrayList<String> keysOrPaths) {
        // A null list does nothing, and empty names are skipped. Besides the file itself, the
        // resumable-transfer state file built from the files directory and the name is removed.
        // Example: "/a/b.jpg" is deleted as given, while a bare key is first resolved by
        // FileStorage.
        if (keysOrPaths == null) return;
        for (String name : keysOrPaths) {
            if (TextUtils.isEmpty(name)) continue;
            String path = name.startsWith("/") ? name : FileStorage.resolveFilePath(context, name);
            com.miraria.core.util.FileUtils.deleteRecursively(path);
            com.miraria.core.util.FileUtils.deleteRecursively(ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(context), name));
        }
    }

    /**
     * Clears the sendOnce marker for the pair, so a later file-want request can go out again. The
     * key is built exactly as in sendOnce.
     */
    public void removeFileCompletion(String filePath, String fileName) {
        String key = buildRoomKey(filePath, fileName);
        fileCompletions.remove(key);
    }

    ///////**************************
    /// public start for service
    ///***********************************
    public static void startChangeNickName(Context context, String userKey, String changeName)
    {
        // CHANGE_NICKNAME with the user key and the new name.
        Logger2.debug("MessengerCenterService", "starting message center for change nick name");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.user.change.nickname");
        starter.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
        starter.putExtra("com.miraria.globalmessenger.extra.user.nickname", changeName);
        startServiceSafely(context, starter);
    }

    public static void updateUsersInFolder(Context context, String folderKey, ArrayList<String> userKeyList)
    {
        Logger2.debug("MessengerCenterService", "starting message center for creator folder");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.update_user_to_folder");
        starter.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
        starter.putExtra("com.miraria.globalmessenger.extra.folder_user_key_list.value", userKeyList);
        startServiceSafely(context, starter);
    }

    /**
     * PUSH_NOTIFICATION_ENABLE with an int flag, read back with a default of 0.
     */
    public static void startSetPushEnabled(Context context, int enabled)
    {
        Logger2.debug("MessengerCenterService", "starting message center for send enable push notification");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.setting.enable.pushnotification");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.general_result", enabled);
        startServiceSafely(context, starter);
    }

    /**
     * SIP_GROUP_CALL_IN. When offline, it is kept by loadAlarmGroupSipRequest.
     */
    public static void sendGroupSipCallIn(Context context, SipRequestData request)
    {
        Logger2.debug("MessengerCenterService", "starting message center for send in group sip");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.sip.group.in.group");
        starter.putExtra("com.miraria.globalmessenger.extra.sip.request.data", request);
        startServiceSafely(context, starter);
    }

    public static void startFileWant(Context context, String roomKey, String fileKey, long timestamp)
    {
        // SEND_MSG_WANT_FILE; sendOnce makes repeats for the same room and key send nothing.
        Logger2.debug("MessengerCenterService", "starting message center for file want");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.send.msg.file.want");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_time_stamp", timestamp);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_number_key", fileKey);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
        startServiceSafely(context, starter);
    }

    /**
     * DOWNLOAD_FILE_STATE (TCP); the flag is handed to DownloadCancelThread.
     */
    public static void sendStopDownload(Context context, String fileKey, boolean download) {
        Logger2.debug("MessengerCenterService", "starting message center for stop download file");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_key.download", download);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_key", fileKey);
        startServiceSafely(context, starter);
    }

    public static void stopDownloadFileListNonTcp(Context context, ArrayList<String> fileKeys) {
        Logger2.debug("MessengerCenterService", "starting message center for stop download file list non tcp");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file.list.non.tcp");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_key_list", fileKeys);
        startServiceSafely(context, starter);
    }

    /**
     * Both lists go as string-array extras; handleTimestampNumbers passes them on as number keys
     * first, then timestamps.
     */
    public static void startGetThumbnail(Context context, String roomKey, ArrayList<String> timestampList, ArrayList<String> numberKeysList)
    {
        Logger2.debug("MessengerCenterService", "starting message center for send get thumbnail");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.send.msg.get_thumbnail");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
        starter.putStringArrayListExtra("com.miraria.globalmessenger.extra.msg.timestamp_list", timestampList);
        starter.putStringArrayListExtra("com.miraria.globalmessenger.extra.msg.number_key_list", numberKeysList);
        startServiceSafely(context, starter);
    }

    public static void startGetTalk(Context context, String roomKey, long lastTimestamp, String fromNumber, int count, String protoIS)
    {
        Logger2.debug("MessengerCenterService", "starting message center for send get talk");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.send.msg.get.talk");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.gettalk.fromnumber", fromNumber);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.gettalk.count", count);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.gettalk.lasttime", lastTimestamp);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.client.id", protoIS);
        startServiceSafely(context, starter);
    }

    /**
     * Server info from the connector. Host, port and version replace the account's, and later file
     * transfers copy host and port from it. The SSL, zip and SSL port values are only logged.
     */
    @Override
    public void onInfo(String appName, String host, int port, int version, int ssl, int zip, int sslPort) {
        accountInfo.setHost(host);
        accountInfo.setPort(port);
        accountInfo.setVersion(version);
        Logger2.debug("MessengerCenterService", "app name:" + appName + " "+ accountInfo.getIp() + "_" + accountInfo.getHost() + ":" + accountInfo.getPort() + " version:" + version + " zip = " + zip + " ssl = " + ssl + " ssl port = " + sslPort);
    }

    /**
     * The connector reports a reconnect delay; nothing else happens here.
     */
    @Override
    public void onCode(int delay) {
        Logger2.warn("MessengerCenterService", "reconnecting in " + delay + " seconds");
    }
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
	/**
	 * REGISTERER and ACTION_REGISTER hold the same string, as do INVITE and ACTION_INVITE,
	 * SEND_MSG and ACTION_SEND_MESSAGE, and other pairs further down. handleIntent compares
	 * values, so either constant works.
	 */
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
	/**
	 * The SIP names do not follow their strings: SIP_SEND_CALL is the answer action, SIP_CLOSE is
	 * the hangup.call action used by cancelSipCall, and SIP_HANGUP is the close.call action used
	 * by closeSipCall.
	 */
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
	final Map<String, FileTcpConnection> connections = Collections.synchronizedMap(new HashMap<String, FileTcpConnection>());


	public static void sendBookmarkDelete(Context context, String roomKey, String lastNumber, String bookmarkKey) {
		Logger2.debug(TAG, "starting message center for send delete bookmark");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction(DEL_BOOKMARK);
		intent.putExtra(MessengerCenterService.EXTRA_MSG_ROOM_KEY, roomKey);
		intent.putExtra(MessengerCenterService.EXTRA_LASTMSG_NUMBER, lastNumber);
		intent.putExtra(MessengerCenterService.EXTRA_MSG_BOOKMARK_KEY, bookmarkKey);
		startServiceSafely(context, intent);
	}

	void sendPacket(XmlMessage xml) {
		sendPacket(xml, false);
	}

	/**
	 * Sends at once or not at all. With no session the packet is dropped silently, and an
	 * AppException3 from the session is logged and the packet dropped; nothing is queued for
	 * later. Callers include the keep-alive Timer thread as well as the main thread.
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
	 * Dispatches one start request; without all permissions nothing happens. LOGIN starts a fresh
	 * connection from its extras. Every other action first disconnects in offline mode, then acts
	 * only when online, logged in and connected, except for actions whose not-connected branch
	 * stores the request for the next login or reports failure. A null Intent goes to
	 * startIfAllowed, and an Intent with no action reconnects only when the app reports SIP
	 * running.
	 */
	private void handleIntent(Intent intent) {

		if (!PermissionUtils.hasAllPermissionsGranted(MessengerCenterService.this)) {
			return;
		}

		boolean forceReconnect = false;
		if (intent == null || !ACTION_LOGIN.equals(intent.getAction())) {
			// Offline mode tears down the session first, yet the action is still examined; most
			// actions then find no connection and do nothing.
			boolean disconnectNetwork = isOffline(this);
			if (disconnectNetwork) {
				disconnectAll();
			}
			if (intent != null) {
				String action = intent.getAction();
				boolean networkConnected = isNetworkConnected(this);
				// True when online, not in offline mode and an account is stored; together with
				// connected it gates almost every action.
				boolean osStartedSip = networkConnected && !disconnectNetwork && isLoggedIn();
				boolean connected = client != null && client.isActive();


				if (ACTION_STOP_SERVICE.equals(action)) {
					disconnectAll();
				} else {
					if (ACTION_RESTART.equals(action)) {
						if (!connected) {
							Logger2.debug(TAG, "restarting message center");
							// RESTART while disconnected: everything is shut down, and
							// forceReconnect makes the tail below connect again when online and
							// logged in. An active session ignores RESTART.
							forceReconnect = true;
							shutdown(true);
						}
					} else {
						if (ACTION_CONNECTED.equals(action)) {
							if (connected) {
								sendBroadcast(ACTION_CONNECTED);
							} else if (connector == null) {
								// No connector at work; the extra is true when the network is
								// down.
								sendBroadcast(ACTION_DISCONNECTED, EXTRA_APP_DISCONNECT_NETWORK, !networkConnected);
							} else {
								sendBroadcast(ACTION_CONNECTING);
							}
						} else if (ACTION_CONNECTED_1.equals(action)) {
							if (connected) {
								sendBroadcast(ACTION_CONNECTED);
							}
						} else if (ACTION_LOGOUT.equals(action)) {
							// A connected logout finishes through the session's onDisconnected
							// callback; without a session the shutdown runs now.
							if (connected) {
								client.logout();
							} else {
								Logger2.debug(TAG, "Finished logout not connected");
								onDisconnected();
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
								handleRoomUserKey(intent.getExtras());
							}

						} else if (INVITE.equals(action)) {
							if (osStartedSip && connected) {
								handleInviteList(intent.getExtras());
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
							// SEND_MSG_FILE without a connection keeps the file request for replay
							// instead of dropping it.
							if (osStartedSip && connected) {
								handleFileSend(intent.getExtras());
							} else {
								loadPendingFileRequest(intent.getExtras());
							}
						} else if (SEND_MSG_FILE_CLOUDDISK.equals(action)) {
							if (osStartedSip && connected) {
								handleFileUrlMessage(intent.getExtras());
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
								handleUserStatusCode(intent.getExtras());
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
								handleGetTalkFrom(intent.getExtras());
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
								handleSipAnswerRequest(intent.getExtras());
							}
						} else if (SIP_CLOSE.equals(action)) {
							if (osStartedSip && connected) {
								handleSipRequestShort(intent.getExtras());
							} else {
								// A hangup without a connection is reported to SipController at
								// once, with true here and false for SIP_HANGUP below.
								SipController.sendSipStatus(this, true, (SipRequestData) intent.getExtras().getParcelable(EXTRA_SIP_REQUEST_DATA));
							}
						} else if (SIP_HANGUP.equals(action)) {
							if (osStartedSip && connected) {
								handleSipTimeRequest(intent.getExtras());
							} else {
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
								loadAlarmGroupSipRequest(intent.getExtras());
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
								handleFileRequest(intent.getExtras());
							}
						} else if (FOLDER_CREATE.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderExtras(intent.getExtras());
							} else {
								// Folder requests without a connection answer at once with result
								// "0".
								sendBroadcastExtra(FOLDER_CREATE, EXTRA_MSG_GENERAL_RESULT, "0");
							}
						} else if (FOLDER_DELETE.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderKey(intent.getExtras());
							}

						} else if (ADD_NEW_USER_TO_ROOM.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderUsers2(intent.getExtras());
							} else {
								sendBroadcastExtra(ADD_NEW_USER_TO_ROOM, EXTRA_MSG_GENERAL_RESULT, "0");
							}

						} else if (UPDATE_USER_TO_ROOM.equals(action)) {
							if (osStartedSip && connected) {
								handleFolderUsers(intent.getExtras());
							} else {
								sendBroadcastExtra(UPDATE_USER_TO_ROOM, EXTRA_MSG_GENERAL_RESULT, "0");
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
								handleUserStatus(intent.getExtras());
							}
						}
					}


				}
				// An empty action while disconnected reconnects only if the application says SIP
				// is running. For any other action, forceReconnect stays false unless RESTART set
				// it.
				if (TextUtils.isEmpty(action) && !connected) {
					forceReconnect = ((GlobalMessenger) getApplicationContext()).isSipRunning();
				}
				// Reconnecting also needs network, no offline mode and a stored account.
				if (osStartedSip && forceReconnect) {
					startConnection();
				}
			} else {
				// Null Intent: the sticky restart after the service was killed.
				Logger2.warn(TAG, "restarting after service crash " + ((GlobalMessenger) getApplicationContext()).getSipActivityCount());
				startIfAllowed(getApplicationContext());
			}
		} else {
			// The five login extras fill the login overload of startConnection in order: username
			// as accountId, password as the user-key value, OTP as the language value, and the
			// socket-only flag as push.
			String server = intent.getStringExtra(EXTRA_LOGIN_SERVER);
			String username = intent.getStringExtra(EXTRA_LOGIN_USERNAME);
			String password = intent.getStringExtra(EXTRA_LOGIN_PASSWORD);
			String otp = intent.getStringExtra(EXTRA_LOGIN_OTP);
			boolean sendSocketOnly = intent.getBooleanExtra(EXTRA_LOGIN_SEND_SOCKET_ONLY, false);
			startConnection(new ServerAddress(server), username, password, otp, sendSocketOnly);
		}
	}

	/**
	 * ENTER_ROOM with one room key.
	 */
	public static void sendRoomOne(Context context, String roomKey) {
		Logger2.debug(TAG, "starting message center for room one");
		Intent intent = new Intent(context, MessengerCenterService.class);
		intent.setAction(MessengerCenterService.ENTER_ROOM);
		intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
		startServiceSafely(context, intent);
	}


	/**
	 * True only when an active network exists and reports itself connected. getActiveNetworkInfo
	 * is deprecated but still answers this.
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
	 * HTTP upload of one file; a running task with the same id makes it return at once. The task
	 * is registered before its listener is set and before it starts. The listener reports progress
	 * to the server with FileSendingPacket: "ING" on progress, "COMPLETED" on success and
	 * "CANCELD" on error.
	 */
	public void startFileUpload(final String from, final String to, final String id, final String file_name, final File file, final long start, final boolean resume, final boolean notify, final String server_ip, final String server_port, final String file_path, final String uploadUrl,
	                            final String cookie, final String cookie1, final String pushId, final String file_key, final String file_ext, final long file_length, final long msg_number) {

		if (downloads.containsKey(id)) {
			return;
		}

		lockApplication();

		// The account IP is appended to the task arguments, so accountInfo must be non-null here.
		FileTcpTask task = new FileTcpTask(this, from, to, id, file_name, file, start, resume, notify, server_ip, server_port, file_path, uploadUrl, cookie, cookie1, pushId, file_key, file_ext, file_length, accountInfo.getIp(), msg_number);
		downloads.put(id, task);
		task.setListener(new FileDownloadCache.Listener() {
			@Override
			public void onSuccessWithSize(FileDownloadCache cache, boolean isImage, File retFile, String from, String id, String fileName, String roomKey, String userId, String serverIp, String serverPort, String filePath, long fileLength,
			                              String uploadUrl, String cookie, String serverFilePath, String cookie1, String fileKey, String fileExt, long transferred, long msgNumber, long fileSize) {
				// Example: 40 of 100 bytes sent reports ING with 40 and 100; success reports
				// COMPLETED with 100 and 100; an error reports CANCELD with 0 and 100.
				sendGroupPacketIfReady("ING", fileName, 1, id, roomKey, serverIp, serverPort, transferred, fileLength, filePath, uploadUrl, msgNumber, "", "", fileKey);
			}

			@Override
			public void onSuccess(FileDownloadCache cache, boolean isImage, File retFile, String from, String id, String fileName, String roomKey, String userId, String serverIp, String serverPort, String filePath, long fileLength,
			                      String uploadUrl, String cookie, String serverFilePath, String cookie1, String fileKey, String fileExt, long msgNumber, long fileSize) {

				// Success stores the server-side file path on the message row for this id, drops
				// the task, reports completion and sends the FileFinishPacket with the upload
				// details.
				Logger2.warn(TAG, "file upload success:" + roomKey + "_" + fileName);
				ContentValues values = new ContentValues();
				values.put("msg_dt_http_server_file_path", serverFilePath);
				ChatDataAccess.getInstance().updateMessageFileDetail(MessengerCenterService.this, id, values);

				downloads.remove(id);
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
				// Code -9999 sets file status 10, looked up by room key and file name; any other
				// error asks chat screens to reload.
				if (code == -9999) {
					ChatDataAccess.getInstance().updateFileStatusByNumber(MessengerCenterService.this, roomKey, fileName, 10);
				} else {
					MessengerCenterService.this.sendBroadcast("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
				}
				if (SessionUtil.hasSupportApi(MessengerCenterService.this, "MFILECANCEL")) {
					MessengerCenterService.startFileCancel(MessengerCenterService.this, roomKey, id);
				}
				sendGroupPacketIfReady("CANCELD", fileName, 1, id, roomKey, serverIp, serverPort, 0L, fileLength, filePath, uploadUrl, msgNumber, "", "", fileKey);
				downloads.remove(id);
				releaseApplication();

			}

			@Override
			public void onFinished(FileDownloadCache cache, boolean isImage, String from, String to) {

			}
		});
		task.start();
	}
	 
	 
	 
	 
	 	public boolean isTaskRunning(String userId, String roomKey, String taskKey) {
			// Without a task key, fall back to the room/user completion marker.
			if (TextUtils.isEmpty(taskKey)) {
				return fileCompletions.containsKey(buildRoomKey(userId, roomKey));
			}
			// With a key, a task in either map or a pending mark counts as running.
			return downloads.containsKey(taskKey) || fileConnections.containsKey(taskKey)
					|| isKeyRegistered(taskKey);
		}
	 
	 
		/**
		 * Ends the session and every transfer, then resets shared state. Listeners are detached
		 * before closing, so connector, session and transfer callbacks do not run back into this
		 * service; closing happens on separate threads, so this synchronized method returns
		 * without waiting. Pending markers, forward data, saved offline requests and the
		 * application's transfer count are then cleared, the unread count goes to ImageHelper, and
		 * DISCONNECTED is broadcast with stop as its network extra.
		 */
		private synchronized void disconnect(boolean login, boolean stop) {
			stopKeepAliveTimer();
			ContactTimeCardCache.release(this);
			if (connector != null) {
				connector.setListener(null);
				new ClientCloser(connector).start();
				connector = null;
			}
			if (client != null) {
				client.setCallback(null);
				new SessionCloser(client).start();
				client = null;
			}
			if (downloadManager!=null) {
				downloadManager.cancelAll();
			}
			
			// Iterating a synchronized map's entry set requires holding its lock, which also keeps
			// other threads from adding entries while listeners are detached.
			synchronized (fileConnections) {
				for (Map.Entry<String, FileTcpConnection> entry : fileConnections
						.entrySet()) {
					entry.getValue().setListener(null);
				}
				// A null key list makes the thread close and clear every connection.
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

			if (fileCompletions != null) {
				fileCompletions.clear();
			}
			retryCounts.clear();

			if (pendingMessages!=null) {
				pendingMessages.clear();
			}
			
			unlockApplication();
			((GlobalMessenger) getApplicationContext()).setLoggedIn(false);

			resetPendingRequests();
			int unReadMsgCount = ChatDataAccess.getInstance()
					.getUnreadMessageCount(this);
			ImageHelper.notifyIfServiceIdleWithCount(this, unReadMsgCount);

			SessionUtil.setShowedGpsRequire(this, false);
			FileStorage.clearStorage(this);
			sendBroadcast("com.miraria.globalmessenger.action.DISCONNECTED",
					"com.miraria.globalmessenger.extra.app.disconnect_network", stop);
		}
	 
	 
	/**
	 * Login path. It records the server and the login values, builds a connector with reconnect
	 * turned off, and attaches an Account made from those values. Like the other overload, it does
	 * nothing while a session or connector exists.
	 */
	private synchronized void startConnection(ServerAddress ai, String accountId, String usetKey,
			String language, boolean push) {
		if (client == null && connector == null) {
			client = null;
			accountInfo = ai;
			this.accountId=accountId;
			this.userKey=usetKey;
			connector = new XmppConnector(this, ai, false);
			connector.setReconnect(false);
			Account account = new Account(accountId, usetKey, accountId, -1);
			account.setDisplayName(language);
			account.setSelected(push);
			connector.setLoginProvider(account);
			connector.setListener(this);
			connector.start();
		}
	}

	
	
	/**
	 * Inserts one room row per key for the current account, each with status 1 and the current
	 * time. No account means nothing is written; an empty list sends an empty array.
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
	 * The start time is cleared before the hangup is sent, keyed by the third argument, which
	 * handleSipRequestShort fills with the SIP key.
	 */
	private void sendSipPacketIfReady(String roomKey, String requestNumber,
			String receiverName, String receiverSipNumber) {
		if (this.isConnected2() == false && this.isConnected()) {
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
	
	private void sendAlarmGroupSipIfReady(String key, String userKey,
			String sipGroupNumber, boolean requesterSip) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new AlarmGroupSipPacket( key,  userKey,
					 sipGroupNumber,  requesterSip));
		}
	}
	
	private void sendLongPacketIfReady(long date) {
	((GlobalMessenger) getApplicationContext()).setLoggedIn(false);
		// Requests room-list changes since the given time on type one.
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new RoomListRequest(date));
		} 
	}
	/**
	 * FileFinishPacket with fifteen values passed through in order; both HTTP download success and
	 * HTTP upload success send it.
	 */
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
	
	/**
	 * FileSendingPacket with the state string first; the listener in the nineteen-argument
	 * startFileUpload is its only caller.
	 */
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
	 * Room creation: RoomCreateRequest(users, third argument) on type zero, RoomCreatePacket with
	 * all four arguments on type one.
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
	 * Invite: RoomInviteMessage(room, users) on type zero. On type one the current account's user
	 * key becomes the second argument, and nothing is sent without an account.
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
	
	private void sendFilePacketIfReady(String key, String msgKey, String text,
			String ownerUserKey, String userKey) {
		if (this.isConnected2() == true) {
			this.sendPacket(new app.messenger.ChatMessagePacket(key, text, userKey));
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
	 * One packet per entry, so the list must not be null.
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

			this.sendPacket(new ThumbnailRequestPacket(roomKey, roomKeys,
					groupKeys));
		}

	}
	
	private void sendTimedPacketIfReady(String title, long cmd,
			String category, int toDouble, String sentAt) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new GetFilesMessage(title, cmd, category, toDouble, sentAt));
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
	 * Type zero leaves out the last value; type one includes it.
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
	
	private void sendUserAddPacketIfReady(String userId, ArrayList<String> key) {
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
	 * Sends the file-want packet once per room and key pair. Example: ("r1","n5") records "r1_n5"
	 * and sends. A second call with the same pair returns without sending until
	 * removeFileCompletion or disconnect clears the marker.
	 */
	public void sendOnce(String roomKey, String userKey, long seq) {
		String key = buildRoomKey(roomKey, userKey);
		if (fileCompletions.containsKey(key)) {
			return;
		}
		fileCompletions.put(key, "true");
		sendLongPacket(roomKey, userKey, seq);
	}
	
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
				"https://", accountInfo.getHost());
		sendFileMessage(roomKey, fileNumber, requiredUser, url, file_path, file_size,
				true, true, sender_userKey, file_type, file_path, file_name,
				receiver_list, file_http_storage_path, file_server_file_path,
				file_server_file_name, file_thumbnail, file_time_stamp,
				http_host_name, record_time);
	}

	
	/**
	 * Type-one only: CancelMessagePacket with the room key and three RoomInfo values.
	 */
	public void sendMessageInfoPacketIfReady(String roomKey, RoomInfo info) {
		if (this.isConnected2() == false && this.isConnected()) {
			this.sendPacket(new CancelMessagePacket(roomKey,info.getExtra(),info.getMimeType(),info.getTimestamp()));
		}
	}

    /**
     * Shuts the connector down on its own thread, so disconnect does not block; any exception is
     * ignored.
     */
    private static final class ClientCloser extends Thread{
        private final XmppConnector connector;

        ClientCloser(XmppConnector connector){
            this.connector = connector;
        }

        @Override
        public void run(){
            try{
                connector.shutdown();
            }catch(Exception e){}
        }
    }

    /**
     * Closes the session on its own thread in the same way, ignoring any exception.
     */
    private static final class SessionCloser extends Thread{
        private final ClientSession session;

        SessionCloser(ClientSession session){
            this.session = session;
        }

        @Override
        public void run(){
            try{
                session.close();
            }catch(Exception e){}
        }
    }

	/**
	 * The arguments reach the four-argument startFileUpload in order, as host, port, transfer key
	 * and file.
	 */
	public void downloadFile(String key, int roomKey, String hostName,
			File downloadDir) {
		startFileUpload(key, roomKey, hostName, downloadDir);
	}

	/**
	 * The arguments reach startFileDownloadWithAddress in order: room key, file number, host,
	 * port, file key, local path and size.
	 */
	public void queueFileDownload(String roomKey, String callResult, String hostName,
			int seconds, String receiverNumbers, String requestNumber, long overwrite) {
		startFileDownloadWithAddress(roomKey, callResult, hostName, seconds, receiverNumbers,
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
		startFileDownloadTask(roomKey, fileNumber, requiredUser, url, file_path,
				file_size, flag, flag2, sender_userKey, file_type, file_path2,
				file_name, receiver_list, file_http_storage_path,
				file_server_file_path, file_server_file_name, file_thumbnail,
				file_time_stamp, http_host_name, record_time);
	}

	public void sendFileMessageShort(String roomKey, String fileNumber,
			String requiredUser, String url, String file_path, long file_size,
			boolean flag, long record_time) {
		startSmallFileDownload(roomKey, fileNumber, requiredUser, url,
				file_path, file_size, flag, record_time);
	}


	
	/**
	 * Joins the two values with an underscore: ("r1","u2") gives "r1_u2", and a null part is
	 * written as "null".
	 */
	public String buildRoomKey(String roomKey, String userKey) {
		return String.format(Locale.ENGLISH, "%s_%s", roomKey, userKey);
	}

	/**
	 * Drops forward data stored under the given key; the transfer paths pass file keys here.
	 */
	public void removeFromPending(String filePath) {
		pendingMessages.remove(filePath);
	}


	public static void markAllMessagesAsRead(Context context, String roomKey,
			String userKey) {
		Logger2.debug("MessengerCenterService","starting message center for mark all message as read");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.mark.all.msg.as.read");
		i.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		i.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		startServiceSafely(context, i);
	}
	
	public static void changeUserStatus(Context context, String userKey,
			int status) {
		Logger2.debug("MessengerCenterService","starting message center for change status");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.user.change.status");
		i.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		i.putExtra("com.miraria.globalmessenger.extra.user.status", status);
		startServiceSafely(context, i);
	}
	
	public static void addOrRemoveFavourite(Context context, String userKey,
			boolean isGroup, boolean isAdd) {
		Logger2.debug("MessengerCenterService","starting message center for add or remove favourite");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.add.remove.favourite");
		i.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
		i.putExtra("com.miraria.globalmessenger.extra.user.isgroup", isGroup);
		i.putExtra("com.miraria.globalmessenger.extra.user.isadd", isAdd);
		startServiceSafely(context, i);
	}
	
	/**
	 * FOLDER_CREATE; when not connected, the service answers with result "0".
	 */
	public static void createFolder(Context context, String folderName,
			String folderKey, String parentKey) {
		Logger2.debug("MessengerCenterService","starting message center for creator folder");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.folder_create");
		i.putExtra("com.miraria.globalmessenger.extra.folder_name.value", folderName);
		i.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
		i.putExtra("com.miraria.globalmessenger.extra.folder_parent_key.value", parentKey);
		startServiceSafely(context, i);
	}
	
	public static void deleteFolder(Context context, String folderKey) {
		Logger2.debug("MessengerCenterService","starting message center for delete folder");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.folder_del");
		i.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
		startServiceSafely(context, i);
	}
	
	public static void addUsersToFolder(Context context, String folderKey,
			ArrayList<String> key) {
		Logger2.debug("MessengerCenterService","starting message center for creator folder");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.add_user_to_folder");
		i.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
		i.putExtra("com.miraria.globalmessenger.extra.folder_user_key_list.value", key);
		startServiceSafely(context, i);
	}
	
	/**
	 * The boolean becomes 1 or 0 for AlertRoomPacket.
	 */
	public static void setRoomPushAlert(Context context, String roomKey,
			boolean isPushAlert) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send enable push notification");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.room.push.ALERT");
		i.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomKey);
		i.putExtra("com.miraria.globalmessenger.extra.room.alert_value", isPushAlert ? 1 : 0);
		startServiceSafely(context, i);
	}

	public static void sendGpsAgree(Context context, int value) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send agree gps");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.send_gps_agree");
		i.putExtra("com.miraria.globalmessenger.extra.msg.general_result", value);
		startServiceSafely(context, i);

	}

	/**
	 * CHANGE_NAME; the public flag, room key and name go to ChatRoomNamePacket.
	 */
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
		startServiceSafely(context, i);

	}
	
	
	/**
	 * SIP_GROUP_CALL: when connected it sends CreateGroupSipPacket; when offline it keeps an
	 * AlarmPacket.
	 */
	public static void sendGroupSipCall(Context context, SipRequestData data) {
		Logger2.debug("MessengerCenterService",
				"starting message center for send group sip");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.sip.group.send.call");
		i.putExtra("com.miraria.globalmessenger.extra.sip.request.data", data);
		startServiceSafely(context, i);

	}

	public static void stopDownloadFileList(Context context,
			ArrayList<String> fileNameArrayList) {
		Logger2.debug("MessengerCenterService",
				"starting message center for stop download file list");
		Intent i = new Intent(context, MessengerCenterService.class);
		i.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file.list");
		i.putExtra("com.miraria.globalmessenger.extra.msg.file_key_list", fileNameArrayList);
		startServiceSafely(context, i);

	}
	
	/**
	 * Boolean-extra broadcast, used for DISCONNECTED and its network flag.
	 */
	private void sendBroadcast(String action, String dataKey, boolean value) {
		Intent intent = new Intent(action);
		if (dataKey != null) {
			intent.putExtra(dataKey, value);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * No action is set, so handleIntent takes the empty-action path.
	 */
	private static Intent buildServiceIntent(Context context) {
		Intent i = new Intent(context, MessengerCenterService.class);
		ServerAddress ai = SessionUtil.getServerInfo(context);
		if (ai != null) {
			i.putExtra(ServerAddress.class.getName(), ai.toString());
		}
		return i;
	}
    public static final String ACTION_REGISTER = "com.miraria.globalmessenger.room.REGISTERER";
    public static final String ACTION_INVITE = "com.miraria.globalmessenger.room.INVITE";
    public static final String ACTION_SEND_MESSAGE = "com.miraria.globalmessenger.room.send.msg";
    public static final String ACTION_SEND_BOARDINFO = "com.miraria.globalmessenger.room.send.msg.boardinfo";
    public static final String ACTION_SEND_FILE = "com.miraria.globalmessenger.room.send.msg.file";
    public static final String ACTION_SEND_FILE_CLOUDDISK = "com.miraria.globalmessenger.room.send.msg.file.clouddisk";
    public static final String ACTION_SEND_TYPING = "com.miraria.globalmessenger.room.send.typing";
    public static final String ACTION_READED_MESSAGE = "com.miraria.globalmessenger.room.send.msg.readed";
    public static final String ACTION_GET_FILE_LIST = "com.miraria.globalmessenger.room.send.msg.get.files";
    public static final String ACTION_GET_BOOKMARKLIST = "com.miraria.globalmessenger.room.send.msg.bookmark.list";
    public static final String ACTION_ADD_BOOKMARK = "com.miraria.globalmessenger.room.send.msg.add.a_bookmark";
    public static final String ACTION_UPDATE_ROOMTAG_BY_ROOMKEY = "com.miraria.globalmessenger.room.list.change.TAG.NAME";
    
	//download file from tcp server
	public static final String ACTION_DOWNLOAD_FILE = "com.miraria.globalmessenger.room.download.msg.file";
	
    //HTTP file
    public static final String ACTION_DOWNLOAD_FILE_HTTP = "com.miraria.globalmessenger.room.download.msg.file.non.tcp";
    
    //save clouddisk file
    public static final String ACTION_SAVE_FILE_CLOUDDISK = "com.miraria.globalmessenger.room.send.save.clouddisk.file";
    
    //fast HTTP file
    public static final String ACTION_DOWNLOAD_FILE_FAST_HTTP = "com.miraria.globalmessenger.room.download.msg.file.fast.non.tcp";
  
    //send file fast HTTP
    public static final String ACTION_SEND_FILE_FAST_HTTP = "com.miraria.globalmessenger.room.send.msg.file.fast.http";
    public static final String EXTRA_ROOM_NAME = "com.miraria.globalmessenger.extra.room.roomname";
    public static final String EXTRA_ROOM_USER_KEY = "com.miraria.globalmessenger.extra.room.user.key";
    
    public static final String EXTRA_USER_STATUS = "com.miraria.globalmessenger.extra.user.status";
    public static final String EXTRA_USER_NICKNAME = "com.miraria.globalmessenger.extra.user.nickname";
    
    public static final String EXTRA_INVITE_LIST = "com.miraria.globalmessenger.extra.room.invitelist";
    public static final String EXTRA_INVITE_LIST_CUG_NAMES = "com.miraria.globalmessenger.extra.room.invitelistname";
    
    public static final String EXTRA_FORWARD_DATA = "com.miraria.globalmessenger.extra.room.forward_data";
    public static final String EXTRA_ALIAS_PRIVATE = "com.miraria.globalmessenger.extra.room.alias_private";
    public static final String EXTRA_lastmsg_RECEIVER_NUMBER = "com.miraria.globalmessenger.extra.lastmsg.number";
    public static final String EXTRA_lastmsg_RECEIVER_NUMBER_TIME = "com.miraria.globalmessenger.extra.lastmsg.number_time";
    
    public static final String EXTRA_ROOM_GETTALK_COUNT = "com.miraria.globalmessenger.extra.msg.gettalk.count";
    public static final String EXTRA_ROOM_GETTALK_LASTTIME = "com.miraria.globalmessenger.extra.msg.gettalk.lasttime";
    
    public static final String EXTRA_FILE_PATH = "com.miraria.globalmessenger.extra.msg.file_path";
    public static final String EXTRA_FILE_NAME = "com.miraria.globalmessenger.extra.msg.file_name";
    public static final String EXTRA_FILE_SIZE = "com.miraria.globalmessenger.extra.msg.file_size";
    public static final String EXTRA_FILE_URL = "com.miraria.globalmessenger.extra.msg.file_url";
    public static final String EXTRA_FILE_THUMBNAIL = "com.miraria.globalmessenger.extra.msg.file_thumbnail";
    public static final String EXTRA_FILE_KEY = "com.miraria.globalmessenger.extra.msg.file_key";
    public static final String EXTRA_FILE_NUMBER_KEY = "com.miraria.globalmessenger.extra.msg.file_number_key";
    public static final String EXTRA_FILE_IP = "com.miraria.globalmessenger.extra.msg.file_ip";
    public static final String EXTRA_FILE_PORT = "com.miraria.globalmessenger.extra.msg.file_port";
    public static final String EXTRA_FILE_TYPE = "com.miraria.globalmessenger.extra.msg.file_type";
    
    //HTTP file
    public static final String EXTRA_FILE_HTTP_STORAGE_PATH = "com.miraria.globalmessenger.extra.msg.file.http.storage_path";
    public static final String EXTRA_FILE_SERVER_FILE_PATH = "com.miraria.globalmessenger.extra.msg.file.server_file_path";
    public static final String EXTRA_FILE_SERVER_FILE_NAME = "com.miraria.globalmessenger.extra.msg.file.server_file_name";
    public static final String EXTRA_FILE_FAST_HTTP = "com.miraria.globalmessenger.extra.msg.file.fast_http";
    public static final String EXTRA_FILE_TIME_STAMP = "com.miraria.globalmessenger.extra.msg.file_time_stamp";
    public static final String EXTRA_HTTP_HOST_NAME = "com.miraria.globalmessenger.extra.msg.http_host_name";
    
    public static final String EXTRA_MESSAGE_ROOM_KEY = "com.miraria.globalmessenger.extra.msg.room_key";
    public static final String EXTRA_MESSAGE_SENDER_USERKEY = "com.miraria.globalmessenger.extra.msg.sender_userkey";
    public static final String EXTRA_MESSAGE_RECEIVER_LIST = "com.miraria.globalmessenger.extra.msg.receiver_list";
    public static final String EXTRA_MESSAGE_EMOTICON = "com.miraria.globalmessenger.extra.msg.emoticon";
    public static final String EXTRA_MESSAGE_CLIENT_ID = "com.miraria.globalmessenger.extra.msg.client.id";
    public static final String EXTRA_MESSAGE_TEXT_CONTENT = "com.miraria.globalmessenger.extra.msg.text_content";
    public static final String EXTRA_BOARD_INFO = "com.miraria.globalmessenger.extra.msg.board_info";
    public static final String EXTRA_MESSAGE_RECORD_TIME = "com.miraria.globalmessenger.extra.msg.record_time";
    
    public static final String EXTRA_ADD_PENDING = "com.miraria.globalmessenger.extra.msg.add_pending";
    
    public static final String EXTRA_NUMBER_KEY_LIST = "com.miraria.globalmessenger.extra.msg.number_key_list";
    
    public static final String EXTRA_FILTER_TYPE = "com.miraria.globalmessenger.extra.msg.gettalk.filter_type";

    /**
     * Start the service for downloading files
     */
    public static void startDownloadFile(Context context, String roomKey, String fileNumberKey, String ip, int port,String fileKey, String filePath, long fileSize){

        // DOWNLOAD_FILE, a TCP download; handleFileInfo reads these extras.
        Logger2.info(TAG, "starting message center for download file");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, fileNumberKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_KEY, fileKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_IP, ip);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PORT, port);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);

        startServiceSafely(context, intent);
    }

    /**
     * Start the service for downloading files without tcp
     */
    public static void startDownloadFileNonTcp(Context context, String roomKey, String fileNumberKey, String fileKey,String fileUrl, String filePath, long fileSize, boolean isFastHttp, long recordTime){

        // DOWNLOAD_FILE_NON_TCP, served by startSmallFileDownload.
        Logger2.info(TAG, "starting message center for download file with non tcp");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE_HTTP);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, fileNumberKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_KEY, fileKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_URL, fileUrl);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, recordTime);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_FAST_HTTP, isFastHttp);

        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for downloading files with fast non tcp
     */
    public static void startFastDownloadFileNonTcp(Context context, String roomKey, String fileNumberKey, String fileKey, String filePath, long fileSize, String userKey, String fileType, String fileName, String receiverList, 
    		String httpStoragePath, String serverFilePath, String serverFileName, String thumbnail, long timeStamp, String httpHostName, long record_time){

        // The receiver list is a single string here and is read back with getString.
        Logger2.info(TAG, "starting message center for download file with fast non tcp");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE_FAST_HTTP);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, fileNumberKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_KEY, fileKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, userKey);
        
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECEIVER_LIST, receiverList);
        
        intent.putExtra(MessengerCenterService.EXTRA_FILE_HTTP_STORAGE_PATH, httpStoragePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SERVER_FILE_PATH, serverFilePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SERVER_FILE_NAME, serverFileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_THUMBNAIL, thumbnail);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TIME_STAMP, timeStamp);
        
        intent.putExtra(MessengerCenterService.EXTRA_HTTP_HOST_NAME, httpHostName);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, record_time);

        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for saving a clouddisk file
     */
    public static void startSaveClouddiskFile(Context context, String roomKey, String photoPath, long timeStamp){

        Logger2.info(TAG, "starting message center for send file clouddisk");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SAVE_FILE_CLOUDDISK);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, photoPath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TIME_STAMP, timeStamp);

        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for sending a file from clouddisk
     */
    public static void sendFileClouddisk(Context context, String roomKey, long fileSize, String fileName, String fileUrl, String fileType, String thumbnail, String senderUserKey, ArrayList<String> receiverList){

        // Receivers go as a string array; handleFileUrlMessage reads them that way.
        Logger2.info(TAG, "starting message center for send file clouddisk");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_FILE_CLOUDDISK);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_THUMBNAIL, thumbnail);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_URL, fileUrl);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, senderUserKey);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_MESSAGE_RECEIVER_LIST, receiverList);

        startServiceSafely(context, intent);
    }
    
	/**
     * Start the service for sending files over HTTP
     */
    public static void sendFileHttp(Context context, String roomKey, String filePath, String fileName,String fileType,ArrayList<String> receiverList, long fileSize, boolean isAddPending){

    	// A random UUID becomes the client id for this send.
    	sendFileFastHttp(context, roomKey, filePath, fileName,fileType,receiverList, fileSize, UUID.randomUUID().toString(), isAddPending);
    }

    /**
     * Start the service for sending files fast HTTP
     */
    public static void sendFileFastHttp(Context context, String roomKey, String filePath, String fileName,String fileType,ArrayList<String> receiverList, long fileSize, String clientId, boolean isAddPending){

        Logger2.info(TAG, "starting message center for send file http");

        //record time
		long record_time = -1;
		// Only the RECORD type measures a duration; every other type sends -1.
		if("RECORD".equals(fileType)){

			record_time = FileTypeUtil.getVideoDurationSeconds(filePath);
		}
        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_FILE_FAST_HTTP);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, record_time);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_MESSAGE_RECEIVER_LIST, receiverList);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_CLIENT_ID, clientId);
        intent.putExtra(MessengerCenterService.EXTRA_ADD_PENDING, isAddPending);
        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for sending files
     */
    public static void sendFile(Context context, String roomKey, long fileSize, String fileName, String filePath,String fileType,ArrayList<String> receiverList){
    	
    	// Sends without the add-pending flag, so nothing is kept when the service cannot send.
    	sendFileWithPending(context, roomKey, fileSize, fileName,filePath,fileType, receiverList, false);
    }

    /**
     * Start the service for sending files with specified pending
     */
    public static void sendFileWithPending(Context context, String roomKey, long fileSize, String fileName, String filePath,String fileType,ArrayList<String> receiverList,boolean isAddPending){

        Logger2.info(TAG, "starting message center for send file");

        //record time
		long record_time = -1;
		if("RECORD".equals(fileType)){

			record_time = FileTypeUtil.getVideoDurationSeconds(filePath);
		}
        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_FILE);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, record_time);
        intent.putExtra(MessengerCenterService.EXTRA_ADD_PENDING, isAddPending);
        intent.putStringArrayListExtra(EXTRA_MESSAGE_RECEIVER_LIST, receiverList);
        startServiceSafely(context, intent);
    }

    /**
     * Start the service to send Message Readed.
     */
    public static void sendMessageReaded(Context context,String roomKey, String senderKey, ArrayList<String> list){

        Logger2.info(TAG, "starting message center for send message readed");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_READED_MESSAGE);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, senderKey);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_NUMBER_KEY_LIST, list);
        startServiceSafely(context, intent);
    }

    /**
     * Start the service to start Fetching File list
     */
	public static void requestFiles(Context context,String roomkey, long lasttime, String filterType, int count, String user_key){

        // SEND_MSG_GET_FILES; the user key goes under the room user-key extra.
        Logger2.info(TAG, "starting message center for send get files");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_GET_FILE_LIST);
        intent.putExtra(MessengerCenterService.EXTRA_FILTER_TYPE, filterType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_COUNT, count);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_LASTTIME, lasttime);
        intent.putExtra(EXTRA_ROOM_USER_KEY, user_key);
        startServiceSafely(context, intent);
	}

	/**
     * Fetch the bookmark list of a room
     */
	public static void requestBookmarkList(Context context,String roomkey, long lasttime, int count) {

        Logger2.info(TAG, "starting message center for send get files");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_GET_BOOKMARKLIST);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey );
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_COUNT, count);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_LASTTIME, lasttime);
        startServiceSafely(context, intent);
	}

	/**
     * Add the book mark to a chat conversation
     */
	public static void addBookmark(Context context, String roomkey, long numbertime, String number, String clientId) {

        Logger2.info(TAG, "starting message center for send add bookmark");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_ADD_BOOKMARK);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey );
        intent.putExtra(MessengerCenterService.EXTRA_lastmsg_RECEIVER_NUMBER_TIME, numbertime);
        intent.putExtra(MessengerCenterService.EXTRA_lastmsg_RECEIVER_NUMBER, number);
        intent.putExtra(EXTRA_MESSAGE_CLIENT_ID, clientId);
        startServiceSafely(context, intent);
	}

	/**
     * Start the service for sending the typing status
     */
    public static void sendTyping(Context context, String roomKey, String userKey, String nickName, int stat){

        Logger2.info(TAG, "starting message center for send typing");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_TYPING);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_USER_KEY, userKey);
        intent.putExtra(MessengerCenterService.EXTRA_USER_NICKNAME, nickName);
        intent.putExtra(MessengerCenterService.EXTRA_USER_STATUS, stat);
        startServiceSafely(context, intent);
    }

    /**
     * Start the service for sending message
     */
    public static void sendMessage(Context context, String roomKey, String clientId,String senderUserKey, String emoticon,String textContent){

        Logger2.info(TAG, "starting message center for send message");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_MESSAGE);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_CLIENT_ID, clientId);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, senderUserKey);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_EMOTICON, emoticon);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_TEXT_CONTENT, textContent);
        

        startServiceSafely(context, intent);
    }
    
	/**
	 * Start the service for sending board info
	 */
	public static void sendBoardInfo(Context context, String roomKey,BoardInfo boardInfo){
		
		// A null BoardInfo makes handleBoardInfo send nothing.
		Logger2.info(TAG, "starting message center for send message board info");
		
		Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_BOARDINFO);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_BOARD_INFO, boardInfo);

        startServiceSafely(context, intent);
	}

	/**
     * Update the tag of existing rooms by room key
     */
	public static void updateRoomTagByRoomKey(Context context, ArrayList<String> roomkey, String tagname) {

        Logger2.info(TAG, "starting message center for update room tag by room key");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_UPDATE_ROOMTAG_BY_ROOMKEY);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_NAME, tagname);
        startServiceSafely(context, intent);
	}

	/**
     * Register a new room
     */
    public static void registerRoom(Context context, ArrayList<String> inviteList,ArrayList<String> inviteListName, String roomname){

    	// Passes an empty alias, and registerRoomWithAlias then passes no forward data.
    	registerRoomWithAlias(context, inviteList, inviteListName, roomname,"");
    }
    
    /**
     * Register a new room with alias private
     */
    public static void registerRoomWithAlias(Context context, ArrayList<String> inviteList,ArrayList<String> inviteListName, String roomname, String aliasName){

    	registerRoomWithForwardData(context, inviteList, inviteListName, roomname, aliasName, null);
    }

    /**
     * Register a new room with forward message
     */
	public static void registerRoomWithForwardData(Context context,ArrayList<String> inviteList,ArrayList<String> inviteListName,String roomname,String aliasName, ArrayList<MessageItem2> forwardData){

        // The logged-in user is added to both lists when missing, so the caller's lists change
        // too, with the user name at the matching position.
        Logger2.info(TAG, "starting message center for room register");

        //invite login account to group chat
        Account account = AccountStore.getAccount(context);
        if(account != null){

            if(!inviteList.contains(account.getUserKey())){

            	inviteList.add(account.getUserKey());
            	inviteListName.add(account.getUserName());
            }
        }

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_REGISTER);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST, inviteList);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST_CUG_NAMES, inviteListName);
        intent.putExtra(EXTRA_ROOM_NAME, roomname);
        intent.putExtra(EXTRA_ALIAS_PRIVATE, aliasName);
        intent.putParcelableArrayListExtra(EXTRA_FORWARD_DATA, forwardData);
        startServiceSafely(context, intent);
    }
    
    /**
     * Add a given list of users to a chat conversation.
     *
     * @param inviteList invitation list in user key format
     * @param inviteListName invitation list in nick name format
     */
    public static void inviteToRoom(Context context,String roomkey,ArrayList<String> inviteList,ArrayList<String> inviteListName){

        Logger2.info(TAG, "starting message center for room invite");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_INVITE);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomkey);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST, inviteList);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST_CUG_NAMES, inviteListName);
        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for login
     */
    public static void login(Context context, String server, String uname, String password,String OTP,boolean sendSocketOnly){

        // LOGIN is the one action handled without the online and connected checks, though
        // permissions are still required.
        Logger2.info(TAG, "starting message center for login");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_SERVER, server);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_USERNAME, uname);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_PASSWORD, password);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_OTP, OTP);
        intent.putExtra(EXTRA_LOGIN_SEND_SOCKET_ONLY, sendSocketOnly);
        startServiceSafely(context, intent);
    }

    /**
     * Full shutdown: disconnect with the stop flag, then cancel both tagged Volley request groups,
     * the user list and the groupware token.
     */
    private void shutdown(boolean sendSocketOnly) {
        Logger2.info(TAG,"destroying messenger center");
        disconnect(sendSocketOnly, true);
        cancelUserListRequest();
        cancelGroupwareRequests();
    }

    /**
     * startService can throw, for example IllegalStateException when Android refuses to start a
     * service for an app in the background. The exception is printed and the request dropped.
     */
    private static void startServiceSafely(Context context, Intent intent){
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels HTTP tasks off the calling thread, holding the service weakly so a queued thread
     * does not keep it alive; the storage path is read at construction. With no key list every
     * task is cancelled and the map cleared. Otherwise each running key is cancelled and removed
     * and its forward data dropped, and a list of exactly one key with no task has the flag
     * written to that key's resumable state file. Example: ["k1"] with nothing running updates
     * k1's state file, while ["k1","k2"] with nothing running changes nothing; an exception skips
     * the keys left.
     */
    private static final class MediaCancelThread extends Thread{
        private WeakReference<MessengerCenterService> service;
        private final Map<String,FileTcpTask> tasks;
        private ArrayList<String> fileIds;
        private String storagePath;
        private boolean enabled;

        MediaCancelThread(MessengerCenterService service, Map<String,FileTcpTask> tasks, ArrayList<String> fileIds, boolean enabled){
            this.service = new WeakReference<MessengerCenterService>(service);
            this.tasks = tasks;
            this.fileIds = fileIds;
            this.storagePath = FileStorage.getFilesDir(service);
            this.enabled = enabled;
        }

        @Override
        public void run(){
            MessengerCenterService service = this.service.get();
            if(service != null){
                try{
                    if(this.fileIds == null ){
                        for(FileTcpTask task : tasks.values()){
                            task.cancel();
                        }
                        tasks.clear();
                    }else{
                        for(String fileId : fileIds){
                            FileTcpTask task = tasks.get(fileId);
                            if(task != null){
                                task.cancel();
                                tasks.remove(fileId);
                                service.removeFromPending(fileId);
                            }else{
                                if(fileIds.size() == 1){
                                    //fileid not registered to cancel, update media file status to unknown error
                                    Logger2.warn(TAG,"File error unknown. update to unknown error code" + fileId);
                                    File state = new File(ResumableFileTransfer.buildStatePath(storagePath, fileId));
                                    CacheFiles.setEnabled(state, enabled);
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        }
    }

    /**
     * Same rules for TCP connections, which are closed instead of cancelled.
     */
    private static final class DownloadCancelThread extends Thread{
        private WeakReference<MessengerCenterService> service;
        private final Map<String,FileTcpConnection> connections;
        private ArrayList<String> fileIds;
        private String storagePath;
        private boolean enabled;

        DownloadCancelThread(MessengerCenterService service, Map<String,FileTcpConnection> connections, ArrayList<String> fileIds, boolean enabled){
            this.service = new WeakReference<MessengerCenterService>(service);
            this.connections = connections;
            this.fileIds = fileIds;
            this.storagePath = FileStorage.getFilesDir(service);
            this.enabled = enabled;
        }

        @Override
        public void run(){
            MessengerCenterService service = this.service.get();
            if(service != null){
                try{
                    if(fileIds == null){
                        for(FileTcpConnection conn : connections.values()){
                            conn.close();
                        }
                        connections.clear();
                    }else{
                        for(String fileId : fileIds){
                            FileTcpConnection conn = connections.get(fileId);
                            if(conn != null){
                                conn.close();
                                connections.remove(fileId);
                                service.removeFromPending(fileId);
                            }else{
                                if(fileIds.size() == 1){
                                    //fileid not registered to cancel, update media file status to unknown error
                                    Logger2.warn(TAG,"File error unknown. update to unknown error code");
                                    File state = new File(ResumableFileTransfer.buildStatePath(storagePath,fileId));
                                    CacheFiles.setEnabled(state, enabled);
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        }
    }

	/**
	 * Asks the server for the room list changes (older protocol) or for new data (newer protocol)
	 * when the server has no MNEWDATA2.
	 */
	private void sendUserList() {
		if (isConnected2()) {
			sendPacket(new NewDataRequest());
		} else if (isConnected()) {
			sendPacket(new NewDataPacket());
		}
	}

	/**
	 * Starts a call to a user: the same request the offline path keeps for sending after the next
	 * login (loadSipRequest2).
	 */
	private void startSipCall(String fromUserKey, String targetNumber, boolean videoCall) {
		if (!isConnected2() && isConnected()) {
			sendPacket(new AlarmPacket(fromUserKey, targetNumber, videoCall));
		}
	}

	/**
	 * Leaves a group call; the offline path keeps the same packet (loadSipRequest).
	 */
	private void handleSipGroupOut(Bundle extras) {
		SipRequestData data = (SipRequestData) extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
		if (data != null) {
			sendBoolPacketIfReady(data.getUserKey(), data.getSipNumber(), data.getRoomKey(), data.getSubject());
		}
	}
}
