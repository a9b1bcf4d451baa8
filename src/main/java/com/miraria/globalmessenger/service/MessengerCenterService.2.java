package com.miraria.globalmessenger.service;

import android.app.Service;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import app.messenger.AccountCredentials;
import messenger.ApiRequest;
import app.messenger.AppException;
import app.messenger.ChatDataAccess;
import app.messenger.ChatRoomOutRequest;
import app.messenger.ClientSession;
import app.messenger.FileTcpConnection;
import app.messenger.FileTcpTask;
import app.messenger.NicknameRequestBody;
import app.messenger.RequestCallbacks;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.SipRequestData;
import app.messenger.TaskExecutor;
import app.messenger.TokenRequest;
import app.messenger.XmlMessage;
import app.messenger.XmppConnector;

public class MessengerCenterService extends Service implements XmppConnector.ConnectionListener {

    /**
     * Each map wraps every single call in a lock, so the download listeners and the service can
     * both reach them. A check followed by a put is still two separate calls.
     */
    final Map<String, FileTcpTask> downloads = Collections.synchronizedMap(new HashMap<String, FileTcpTask>());
    final Map<String, FileTcpConnection> activeDownloads = Collections.synchronizedMap(new HashMap<String, FileTcpConnection>());
    private final Map<String, Integer> countsByKey = Collections.synchronizedMap(new HashMap<String, Integer>());
    public String accountId;
    public List<String> inviteList;
    public boolean busy = false;
    String authKey;
    String userKey;
    // Binder for clients
    private final IBinder binder = new LocalBinder();
    private XmlMessage cloudDiskRoom;
    private XmlMessage activeRequest;

    private int folderCount;
    Handler handler;
    private XmppConnector xmppConnector;
    private Timer keepAliveTimer;
    ClientSession client;

    private Vector<XmlMessage> packetQueue;
     Map<String, String> fileCompletions =  Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    public void onDisconnected() {
        Logger2.info("MessengerCenterService","Finished logout");
        disconnectAll();
    }

    ServerAddress accountInfo;
    private TaskExecutor executeRequests;

    @Override
    public void onConnectionCreated(ClientSession session) {
        Logger2.info("MessengerCenterService", "connection created.");
        client = session;
        registerHandlers();
    }

    @Override
    public void onConnectionError(Exception e) {
        broadcastAction("com.miraria.globalmessenger.action.SESSION_VALID_SERVER_ERROR");
        disconnectAll();
    }

    private void handleUserAdd(Bundle params) {
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        boolean isGroup = params.getBoolean("com.miraria.globalmessenger.extra.user.isgroup");
        boolean isAdd = params.getBoolean("com.miraria.globalmessenger.extra.user.isadd");
        sendBoolPacketIfReady(userKey, isGroup, isAdd);
    }

    private void handleRoomUser(Bundle params) {
        String groupKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        sendRequestPacket(groupKey, userKey);
    }

    private void handleRoomAlias(Bundle params) {
        String roomKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        String aliasName = params.getString("com.miraria.globalmessenger.extra.room.roomname");
        boolean isPublic = params.getBoolean("com.miraria.globalmessenger.extra.room.alias_public");
        sendBoolTextPacketIfReady(roomKey, isPublic, aliasName);
    }

    private void handleFolderKey(Bundle params) {
        String folderKey = params.getString("com.miraria.globalmessenger.extra.folder_key.value");
        sendFolderRequest(folderKey);
    }

    private void handleFolderExtras(Bundle extras) {
        String folderName = extras.getString("com.miraria.globalmessenger.extra.folder_name.value");
        String folderKey = extras.getString("com.miraria.globalmessenger.extra.folder_key.value");
        String parentKey = extras.getString("com.miraria.globalmessenger.extra.folder_parent_key.value");
        sendStringPacket(folderName, folderKey, parentKey);
    }

    private void handleFolderUsers2(Bundle params) {
        String folderKey = params.getString("com.miraria.globalmessenger.extra.folder_key.value");
        ArrayList<String> userKeys = params.getStringArrayList("com.miraria.globalmessenger.extra.folder_user_key_list.value");
        sendStringListPacketIfReady(folderKey, userKeys);
    }

    private void handleUserStatus(Bundle params) {
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        // A missing status reads as 0.
        int status = params.getInt("com.miraria.globalmessenger.extra.user.status");
        onCodeMessage(status, userKey);
    }

    private void handleUserNickname(Bundle params) {
        String userKey = params.getString("com.miraria.globalmessenger.extra.room.user.key");
        String nickname = params.getString("com.miraria.globalmessenger.extra.user.nickname");
        sendChatRequest(nickname, userKey);
    }

    private void handleGroupSipNumber(Bundle params) {
        String sipNumber = params.getString("com.miraria.globalmessenger.extra.group.sip.number");
        String roomKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        sendGroupSip(sipNumber, roomKey);
    }

    private void handleSipCall(Bundle extras) {
        SipRequestData data = extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        // A missing or unreadable parcel is ignored and no call is started.
        if (null != data) {
            startSipCall(data.getFromUserKey(),data.getRoomKey(),data.getSipTarget());
        }
    }

    private void handleSipSession(Bundle extras) {
        SipRequestData data = extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        // The result packet is only kept in cloudDiskRoom here and is not sent by this method.
        if (null != data) {
            cloudDiskRoom = new SipResultPacket(data.getFromUserKey(),data.getFromName(),data.getCallId(),data.getSipType(),data.getRoomKey(),data.getSessionKey(),data.getExtra());
        }
    }

    private void handleSipRegister(Bundle extras) {
        SipRequestData data = extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        if (null != data) {
            sendSipPacketIfReady(data.getFromUserKey(),data.getRoomKey(),data.getCallId(),data.getSipTarget());
        }
    }

    private void handleCommon(Bundle extras) {
        // A missing value becomes an empty string rather than null.
        String common = extras.getString("com.miraria.globalmessenger.extra.common.common", "");
        sendHelpCall(common);
    }

    private void handleFileRequest(Bundle params) {
        // Nothing happens unless the add-pending flag is set. A missing flag reads as false.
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
            // The file request is built only when canQueueFile allows it, and it replaces any
            // earlier activeRequest.
            if (canQueueFile(this)) {
                activeRequest = new FileRequestPacket(this, roomKey, filePath, fileName, mimeType, recipients, fileSize, duration, clientId);
            }
        }
    }

    /**
     * A missing port reads as 0 and a missing size as 0.
     */
    private void handleFileInfo(Bundle params) {
        String ip = params.getString("com.miraria.globalmessenger.extra.msg.file_ip");
        int port = params.getInt("com.miraria.globalmessenger.extra.msg.file_port");
        String key = params.getString("com.miraria.globalmessenger.extra.msg.file_key");
        String destination = params.getString("com.miraria.globalmessenger.extra.msg.file_path");
        long fileSize = params.getLong("com.miraria.globalmessenger.extra.msg.file_size");
        String roomKey = params.getString("com.miraria.globalmessenger.extra.room.roomkey");
        String fileNumber = params.getString("com.miraria.globalmessenger.extra.msg.file_number_key");
        requestFileDownload(roomKey, fileNumber, ip, port, key, destination, fileSize);
    }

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

    private void startFileDownloadWithAddress(String roomKey, String fileNumber, String host, int port, String fileKey, String localPath, long fileSize) {

        // A download starts only when this file key is neither active nor registered already, so a
        // repeated request for the same key does nothing.
        if (!activeDownloads.containsKey(fileKey) && !isKeyRegistered(fileKey)) {
            String ip = host;
            int port1 = port;
            // All settings default to zero when there is no account info, and the given host and
            // port are then used as they are.
            int accessType = 0;
            int certPort = 0;
            int usePort = 0;
            int zip = 0;
            // Take connection settings from the account, and its host and port unless a host is given
            if (accountInfo != null) {
                accessType = accountInfo.getTypeCode();
                if (!FeatureUtils.isBlank(host)) {
                    ip =  accountInfo.getHost();
                    port1 = accountInfo.getPort();
                }

                certPort = accountInfo.getSslPort();
               usePort = accountInfo.getSsl();
                zip = accountInfo.getZip();
            }

            // The address has an empty name. It carries only the host, port and access type picked
            // above, plus the SSL and zip settings copied from the account.
            ServerAddress serverAddress = new ServerAddress("", ip, port1, accessType);
            serverAddress.setSslPort(certPort);

            serverAddress.setSsl(usePort);
            serverAddress.setZip(zip);


            FileTcpConnection newDownload = new FileTcpConnection(this, serverAddress, new File(localPath), fileKey,  fileSize,true);
            newDownload.setListener(new FileTcpConnection.NoOpListener() {
                @Override
                public void onError(Exception ex) {
                    Logger2.error("MessengerCenterService", "file download error:" + ex.getMessage());
                    broadcastAction("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
                    // Clearing the entry on error as well as on completion keeps a failed key from
                    // blocking every later download of that file.
                    activeDownloads.remove(fileKey);
                    releaseApplication();
                }

                @Override
                public void onComplete() {
                    // The file is recorded as downloaded before its key leaves the active map, and
                    // the completion notice goes out last.
                    onFileDownloaded(fileKey);
                    activeDownloads.remove(fileKey);
                    notifyDownloadComplete(fileKey);
                }
            });

            // Only a task the executor accepts with a result of 1 is tracked and marked in the
            // chat store. Any other result leaves no map entry and no status change, so a later
            // request for the same key can try again.
            if (executeRequests.submitTask(newDownload) == 1) {
                startWorker();
                // The entry is keyed by file key, the same key both listener callbacks remove,
                // which lets a finished or failed file be fetched again.
                activeDownloads.put(fileKey, newDownload);
                ChatDataAccess.getInstance().updateFileStatusByNumber(this, roomKey, fileNumber, 4);
            }

        }
    }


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
     * Clients bound to the service get the service instance itself through this binder.
     */
    public class LocalBinder extends Binder {

        public MessengerCenterService getService() {
            return MessengerCenterService.this;
        }
    }

    /**
     * Legacy packet: it is sent only when isConnected2() is false and isConnected() is true. In
     * every other state the request is dropped without notice.
     */
    private void cancelFile(String fileNumber, String roomKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new FileCancelRequest(roomKey, fileNumber));
            }
        }
    }

    /**
     * Sent only over the older connection, under the same rule as cancelFile.
     */
    private void sendUserRequest2(String receiverKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new PushKeywordDeletePacket(receiverKey));
            }
        }
    }

    /**
     * Sent only over the older connection. The first argument goes into GroupMembersPacket ahead
     * of the target id.
     */
    private void sendGroupSip(String parameter, String targetId) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new GroupMembersPacket(parameter, targetId));
            }
        }
    }

    /**
     * The request type depends on the connection. ChatRoomOutRequest is sent when isConnected2()
     * is true, RoomOutPacket when only isConnected() holds, and nothing is sent otherwise.
     */
    private void sendRoomRequest(String roomKey, String userKey) {
        if (isConnected2()) {
            sendPacket(new ChatRoomOutRequest(roomKey, userKey));
        } else if (isConnected()) {
            sendPacket(new RoomOutPacket(roomKey, userKey));
        }
    }

    /**
     * Same choice as for leaving a room: NicknameRequestBody on the isConnected2() path,
     * NicknameRequest on the older path, nothing when neither holds.
     */
    private void sendChatRequest(String nickname, String userKey) {
        if (isConnected2()) {
            sendPacket(new NicknameRequestBody(nickname, userKey));
        } else if (isConnected()) {
            sendPacket(new NicknameRequest(nickname, userKey));
        }
    }

    /**
     * Sent only over the older connection, otherwise dropped.
     */
    private void sendPacketStrings(String key, String senderKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new KeywordAddPacket(key, senderKey));
            }

        }
    }

    /**
     * Sent only over the older connection, otherwise dropped.
     */
    private void sendFolderRequest(String folderKey) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new DeleteFolderPacket(folderKey));
            }
        }
    }

    /**
     * Sent only over the older connection, otherwise dropped.
     */
    private void deleteBookmark(String fileNumber, String senderKey, String roomName) {
        if (!isConnected2()) {
            if (isConnected()) {
                sendPacket(new BookmarkDeletePacket(fileNumber, senderKey, roomName));
            }
        }
    }

    /**
     * This cancels every queued request carrying the tag that requestGroupware sets, so both must
     * use the same string.
     */
    private void cancelGroupwareRequests() {
        RequestManager rm = RequestManager.getInstance(this);
        rm.getQueue().cancelAll("tagTokenGroupwareRequest");
    }

    /**
     * Without account info there is no base URL, so no request is made.
     */
    private void requestGroupware(String accountId) {
        if (accountInfo != null) {
            ApiRequest<AccountCredentials> request = new TokenRequest(accountInfo.getBaseUrl(), accountId,
                    new RequestCallbacks.ResponseListener<AccountCredentials>() {
                        @Override
                        public void onResponse(AccountCredentials response) {
                            // The credentials from the response are stored for the session. A
                            // failed request is only logged and nothing is stored.
                            SessionUtil.saveCredentials(MessengerCenterService.this, response.getPassword(), response.getAccountName());
                        }
                    }, new RequestCallbacks.ErrorListener() {
                @Override
                public void onError(AppException error) {
                    Logger2.error("MessengerCenterService", error.getMessage());
                }
            });
            // Set the tag before adding the request to the queue
            request.setTag("tagTokenGroupwareRequest");
            RequestManager.getInstance(this).add(request);
        }
    }

    private void disconnectAll() {
        this.shutdown(true);
    }

}
