/*
 * The service's authKey and inviteList form shared pending-invite state, which this handler
 * consumes. Only a reply whose room key equals authKey records the invite, and both fields are
 * then cleared so the same invite is stored only once. Every reply with status 1 or above,
 * matching or not, ends by requesting the room's details with RoomOnePacket.
 */
package app.messenger;

import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.LabelCodePacket;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Vector;

/**
 * Handles the ROOMINVITE reply (RoomInvitePacket's parser: INVITER in the code, ROOMKEY, TIME in
 * the sequence number). On success, records invite messages for a pending invite and then asks
 * for the room info.
 */
public class GroupCreateHandler extends MessengerServiceRef<LabelCodePacket> {

    public GroupCreateHandler(MessengerCenterService s) {
        super(s);
    }

    @Override
    public void handle(LabelCodePacket packet) {

        if (packet == null) return;
        // A status below 1 does nothing, not even the room request.
        if (packet.getStatusCode() >= 1) {
            if (!TextUtils.isEmpty(getService().authKey)) {
                if (packet.getRoomKey().equals(getService().authKey)) {
                    //insert messages
                    Vector<Message2> vmsg = new Vector<Message2>();
                    if (getService().inviteList != null) {
                        for (String s : getService().inviteList) {

                            //messages
                            Message2 m = new Message2();
                            m.setFormat(packet.getCode());
                            m.setUserKey(s);
                            m.setCreateDate(packet.getSequenceNo());
                            m.setType(6);
                            vmsg.add(m);
                        }

                    }

                    // Runs even when inviteList is null, in which case an empty vector is stored
                    // for the room.
                    ChatDataAccess.getInstance().insertRoomInvite(getContext(), packet.getRoomKey(), vmsg);

                    getService().inviteList = null;
                    getService().authKey = null;

                }

            }//if

            RoomOnePacket request = new RoomOnePacket(packet.getRoomKey());
            sendPacket(request);
        }


    }
}
