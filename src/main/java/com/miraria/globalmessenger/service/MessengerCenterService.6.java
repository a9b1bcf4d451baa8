package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.messenger.ServerAddress;
import app.messenger.SipRequestData;
import app.messenger.UserStatusRequest;
import app.messenger.XmlMessage;
import app.messenger.XmppConnector;
import com.miraria.globalmessenger.client.packetver2.AlarmGroupSipPacket;
import com.miraria.globalmessenger.client.packetver2.CreateGroupSipPacket;
import com.miraria.globalmessenger.client.packetver2.FileSaveRequestPacket;
import com.miraria.globalmessenger.client.packetver2.FolderUpdateRequest;
import com.miraria.globalmessenger.client.packetver2.GetTalkRequest;
import com.miraria.globalmessenger.client.packetver2.OutGroupSipMessage;
import com.miraria.globalmessenger.client.packetver2.StatusRequest;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection listener for the messenger link; the static start* helpers below package work into
 * intents for this service, and the private senders choose a packet format from the connection
 * state.
 */
public class MessengerCenterService extends Service implements XmppConnector.ConnectionListener {
    Handler handler;

    private XmlMessage cloudDiskRoom;

    public LocalBroadcastManager broadcastManager;

    ServerAddress accountInfo;

    Map<String, String> fileCompletions = Collections.synchronizedMap(new HashMap<String, String>());

    private void sendFlagPacket(String roomKey, String userKey, boolean flag)
    {
        // Sent only over the older connection: when isConnected2() is true nothing is sent, and
        // when neither connection is up the call is silently dropped.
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

    private void sendLongPacket(String fileKey, String room, long tstamp)
    {
        if (!isConnected2()){
            if (isConnected())
                sendPacket(new FileSaveRequestPacket(tstamp, room, fileKey));
        }
    }

    /**
     * Like the other senders this sends nothing when isConnected2() is true or when isConnected()
     * is false, so the caller gets no signal that the request was skipped.
     */
    private void sendTimedPacketIfReady(String number, long time, String room, int count, String protoIS)
    {
        if (!isConnected2()){
            if (isConnected())
            {
                // request thumbnails only when the server does not support the GETTHUMBNAIL api
                boolean getthumbnail = true;
                // The thumbnail flag is the inverse of server support: a server listing
                // GETTHUMBNAIL gets false here, and thumbnails are then fetched separately.
                if (SessionUtil.hasSupportApi(this, "GETTHUMBNAIL")) {
                    getthumbnail = false;
                }
                sendPacket(new GetTalkRequest(number, time, room, count, getthumbnail, protoIS));
            }
        }
    }

    private void sendStatus(int myStatus, String note)
    {
        // Unlike the other senders, status is sent on either connection, with UserStatusRequest
        // taking precedence when isConnected2() is true; with no connection nothing is sent.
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
     * Stores the packet in cloudDiskRoom but does not send it; a missing parcelable leaves the
     * previously stored packet in place. The extras bundle must not be null.
     */
    private void loadSipRequest(Bundle extras)
    {
        // The key must match the one sendGroupSipCall uses when it puts the request into the
        // intent.
        SipRequestData request = (SipRequestData) extras.getParcelable("com.miraria.globalmessenger.extra.sip.request.data");
        if(request!= null)
        {
            AlarmGroupSipPacket pack = new AlarmGroupSipPacket(request.getUserKey(), request.getRoomKey(),
                    request.getTimestamp(), request.getState());
            // Overwrites any earlier packet, so only the most recent SIP request is kept.
            this.cloudDiskRoom = pack;
        }
    }

    private void sendBroadcast(String action)
    {
        // Passing a null extra name means no extra is attached.
        sendBroadcastExtra(action, null, null);
    }

    private void sendBroadcastExtra(String action, String extraName, String extraValue)
    {
        Intent localIntent = new Intent(action);
        // Only the name is checked, so a non-null name with a null value still puts a null extra
        // into the intent.
        if(extraName != null)
            localIntent.putExtra(extraName, extraValue);

        // Delivered through LocalBroadcastManager, so only receivers registered in this process
        // see it; broadcastManager must be assigned before any broadcast is sent.
        broadcastManager.sendBroadcast(localIntent);
    }

    public void removeFileCompletion(String filePath, String fileName) {
        // The key has to be built exactly as it was when the entry was added, or the remove finds
        // nothing. Removing an absent key does nothing.
        String key = buildRoomKey(filePath, fileName);
        fileCompletions.remove(key);
    }

    ///////**************************
    /// public start for service
    ///***********************************
    public static void startChangeNickName(Context context, String userKey, String changeName)
    {
        Logger2.debug("MessengerCenterService", "starting message center for change nick name");
        // All start* helpers follow one pattern: an explicit intent to this service, an action
        // string and extras whose keys must match what the service reads back.
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.user.change.nickname");
        starter.putExtra("com.miraria.globalmessenger.extra.room.user.key", userKey);
        starter.putExtra("com.miraria.globalmessenger.extra.user.nickname", changeName);
        startServiceSafely(context, starter);
    }

    public static void addUsersToFolder(Context context, String folderKey, ArrayList<String> userKeyList)
    {
        Logger2.debug("MessengerCenterService", "starting message center for creator folder");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.update_user_to_folder");
        starter.putExtra("com.miraria.globalmessenger.extra.folder_key.value", folderKey);
        // The list goes in as a Serializable extra, so the service must read it back with the same
        // type.
        starter.putExtra("com.miraria.globalmessenger.extra.folder_user_key_list.value", userKeyList);
        startServiceSafely(context, starter);
    }

    public static void startSetPushEnabled(Context context, int enabled)
    {
        Logger2.debug("MessengerCenterService", "starting message center for send enable push notification");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.setting.enable.pushnotification");
        // The push-enabled flag travels under the general_result key as an int, not a boolean.
        starter.putExtra("com.miraria.globalmessenger.extra.msg.general_result", enabled);
        startServiceSafely(context, starter);
    }

    public static void sendGroupSipCall(Context context, SipRequestData request)
    {
        Logger2.debug("MessengerCenterService", "starting message center for send in group sip");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.sip.group.in.group");
        starter.putExtra("com.miraria.globalmessenger.extra.sip.request.data", request);
        startServiceSafely(context, starter);
    }

    public static void startFileWant(Context context, String roomKey, String fileKey, long timestamp)
    {
        Logger2.debug("MessengerCenterService", "starting message center for file want");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.send.msg.file.want");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_time_stamp", timestamp);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_number_key", fileKey);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
        startServiceSafely(context, starter);
    }

    public static void sendStopDownload(Context context, String fileKey, boolean download) {
        Logger2.debug("MessengerCenterService", "starting message center for stop download file");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_key.download", download);
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_key", fileKey);
        startServiceSafely(context, starter);
    }

    public static void stopDownloadFileList(Context context, ArrayList<String> fileKeys) {
        Logger2.debug("MessengerCenterService", "starting message center for stop download file list non tcp");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.stop.download.upload.msg.file.list.non.tcp");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.file_key_list", fileKeys);
        startServiceSafely(context, starter);
    }

    public static void startGetThumbnail(Context context, String roomKey, ArrayList<String> timestampList, ArrayList<String> numberKeysList)
    {
        Logger2.debug("MessengerCenterService", "starting message center for send get thumbnail");
        Intent starter = new Intent(context, MessengerCenterService.class);
        starter.setAction("com.miraria.globalmessenger.room.send.msg.get_thumbnail");
        starter.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
        // The two lists are stored separately; the receiving side presumably pairs them by index,
        // so callers should keep them the same length and order.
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
        // The protoIS value is carried under the client.id key.
        starter.putExtra("com.miraria.globalmessenger.extra.msg.client.id", protoIS);
        startServiceSafely(context, starter);
    }

    @Override
    public void onInfo(String appName, String host, int port, int version, int ssl, int zip, int sslPort) {
        // Only host, port and version are stored; appName, ssl, zip and sslPort appear in the log
        // and are then dropped. accountInfo must be non-null before this callback fires.
        accountInfo.setHost(host);
        accountInfo.setPort(port);
        accountInfo.setVersion(version);
        Logger2.debug("MessengerCenterService", "app name:" + appName + " "+ accountInfo.getIp() + "_" + accountInfo.getHost() + ":" + accountInfo.getPort() + " version:" + version + " zip = " + zip + " ssl = " + ssl + " ssl port = " + sslPort);
    }

    @Override
    public void onCode(int delay) {
        // The delay is only logged; the message labels it in seconds.
        Logger2.warn("MessengerCenterService", "reconnecting in " + delay + " seconds");
    }
}
