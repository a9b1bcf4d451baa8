package app.messenger;

import android.content.ContentValues;
import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.RoomDetailResponse;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.Vector;

/**
 * CHAT/ROOMONE reply of the newer protocol: one room with its members, type, fire and guest
 * flags and alias. RoomOnePacket's parser keeps each member's WHO as the user key and NAME as
 * the user name. The members become room detail rows and the room takes the
 * status, fire type (flag), room type, group user type (option) and public alias in one insert,
 * as ListResultHandler does for the older reply with defaults.
 */
public class RoomOneHandler extends MessengerServiceRef<RoomDetailResponse> {

    public RoomOneHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(RoomDetailResponse room) {
        if (room == null || TextUtils.isEmpty(room.getRoomKey()) || getContext() == null) {
            return;
        }
        Vector<RoomDetailResponse.RoomMember> members = room.getRooms();
        ContentValues[] values = new ContentValues[members == null ? 0 : members.size()];
        for (int i = 0; i < values.length; i++) {
            RoomDetailResponse.RoomMember member = members.get(i);
            RoomDetail detail = new RoomDetail();
            detail.setUserKey(member.getUserKey());
            detail.setUserName(member.getUserName());
            detail.setStatus(1);
            detail.setJoinDate(TimeUtils.currentTimeMillis());
            values[i] = detail.toContentValues();
        }
        String alias = room.getAlias() == null ? "" : room.getAlias();
        String type = TextUtils.isEmpty(room.getType()) ? "ROOM_TYPE_NONE" : room.getType();
        ChatDataAccess.getInstance().insertRoomDetails(getContext(), room.getRoomKey(), values,
                room.getStatusCode(), room.getFireChat(), type, room.getGuestChat(),
                !TextUtils.isEmpty(alias), "", alias);
    }
}
