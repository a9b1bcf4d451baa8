/*
 * Turns a group-members result packet into one broadcast. The broadcast carries the room key, the
 * group number and the list of member labels.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.ResultListPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.ArrayList;

/**
 * ALARM/GROUPSIPMEMBERS: the members now in a room's group call. GroupMembersPacket's parser
 * puts GROUPSIPNUMBER in the name, the room key in the room key and one item per member (WHO in
 * the label, NAME in the code). The member keys go out with the group-call change broadcast, so
 * the room and call screens refresh their lists.
 */
public class SipMemberHandler extends MessengerServiceRef<ResultListPacket> {

    public SipMemberHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ResultListPacket packet) {
        // With no packet or no context, nothing is broadcast.
        if (packet == null || getContext() == null) {
            return;
        }
        ArrayList<String> members = new ArrayList<String>();
        // A packet without items still sends the broadcast, just with an empty member list.
        if (packet.getItems() != null) {
            for (ResultListPacket.ResultItem item : packet.getItems()) {
                // Only each item's label is kept; the item's code is dropped.
                members.add(item.getLabel());
            }
        }
        Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.group.sip.in.out.changed");
        intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", packet.getRoomKey());
        intent.putExtra("com.miraria.globalmessenger.extra.sip.group.number", packet.getName());
        intent.putStringArrayListExtra("com.miraria.globalmessenger.extra.sip.group.members", members);
        broadcastIntent(intent);
    }
}
