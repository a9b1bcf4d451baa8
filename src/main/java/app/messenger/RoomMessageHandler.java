/*
 * Handles an incoming room message packet. It stores the packet as a Message2 through the content
 * resolver, sends result packets, plays a notification sound when allowed, and broadcasts the
 * message both in-process and to the app's own package. Whether alerts apply is decided first:
 * with ALERTROOM support, the stored room's push-alert setting is used, or true when the room
 * isn't stored yet. Without that support, no sound plays. The insert's response then chooses
 * between marking the room read and requesting the room again, and a result packet is sent in
 * either case.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.client.packetver2.MsgResultPacket;
import com.miraria.globalmessenger.client.packetver2.RoomInfoPacket;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

public class RoomMessageHandler extends MessengerServiceRef<RoomInfoPacket> {

    public RoomMessageHandler(MessengerCenterService context) {
        super(context);
    }

    @Override
    public void handle(RoomInfoPacket param) {
        if (param == null) {
            return;
        }

        String roomKey = param.getRoomId();
        boolean isAlarmRoom = false;
        if (SessionUtil.hasSupportApi(getContext(), "ALERTROOM")) {
            ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(getContext(), roomKey);
            if (room != null) {
                isAlarmRoom = room.isPushAlertOn();
            } else {
                // A room not yet in the local store gets alerts, so the first message of a new
                // room still makes a sound.
                isAlarmRoom = true;
            }
        }
        // Copied to a final local so the posted Runnable can read it.
        final boolean pushAlertOn = isAlarmRoom;

        // The packet's room key field serves as the sender key here, separate from getRoomId,
        // which names the room.
        final String senderKey = param.getRoomKey();

        // insert message
        Message2 type = new Message2();
        type.setUserKey(param.getRoomKey());
        type.setNumber(param.getNumber());
        type.setCreateDate(param.getTimestamp());
        type.setStatus(3);
        type.setEmoticon(param.getEmoticon());
        type.setBody(param.getTitle());
        // A null or empty member list both give type 1.
        type.setType(param.getMemberIds() != null && param.getMemberIds().size() > 0 ? 2 : 1);
        type.setClientId(param.getMessage());
        Uri uriInsert = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon()
                .appendQueryParameter("insert_message_text_ver2", "true").build();
        ContentValues values = type.toContentValues();
        Uri uri = getContext().getContentResolver().insert(uriInsert, values);
        // The provider answers through a query parameter on the returned URI. An empty or missing
        // value marks every message in the room read; any other value requests the room again with
        // a RoomOnePacket.
        String responseParam = uri.getQueryParameter("response_param");

        if (TextUtils.isEmpty(responseParam)) {
            ChatDataAccess.getInstance().markAllMessagesAsReadByRoomKey(getContext(), roomKey);
        } else {
            sendPacket(new RoomOnePacket(roomKey));
        }
        // Sent after either branch, with the message number taken from the packet.
        sendPacket(new MsgResultPacket(type.getNumber(), roomKey));

        post(new Runnable() {

            @Override
            public void run() {
                if (pushAlertOn) {
                    String currentRoomKey = SessionUtil.getRoomKey(getContext());
                    // No sound plays while the user has this same room open; an empty current room
                    // key means no room is open.
                    if ((currentRoomKey.equals("") == false && currentRoomKey.equals(roomKey))) {
                        return;
                    }
                    if (getService() == null) {
                        return;
                    }
                    GlobalMessenger application = (GlobalMessenger) getService().getApplication();
                    if (application == null) {
                        return;
                    }
                    Account account = AccountStore.findActive(getContext());
                    String myUserKey = account != null ? account.getUserKey() : "";
                    // A message sent by the active account itself makes no sound. With no active
                    // account the key is empty, so any sender with a non-empty key triggers the
                    // sound.
                    if (!myUserKey.equals(senderKey))
                        application.notifyUser(R.raw.notify);
                }
            }
        });

        Intent broadCast = new Intent("com.miraria.globalmessenger.action.broadcast.new.message.to.sip.call");
        // The bundle repeats the room id, sender key and title under fixed keys for receivers to
        // read.
        Bundle mBundle = new Bundle();
        mBundle.putString("type", "msg");
        mBundle.putString("roomkey", roomKey);
        mBundle.putString("sender", param.getRoomKey());
        mBundle.putString("body", param.getTitle());
        broadCast.putExtras(mBundle);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadCast);

        // The same intent is also sent globally, limited to this app's own package.
        broadCast.setPackage(getContext().getPackageName());
        sendBroadcast(broadCast);
    }
}
