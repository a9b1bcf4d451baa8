/*
 * Handles the server's result for a room invitation. On a status of 1 or more, it first records
 * pending invite messages when the packet's room key matches the service's stored authKey. It then
 * requests that room's details in either case.
 */
package app.messenger;

import android.text.TextUtils;

import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Vector;

public class FileSendResultHandler extends MessengerServiceRef<RoomInviteResult> {
    public FileSendResultHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(RoomInviteResult receivePacket) {
        if (receivePacket != null) {

            if(receivePacket.getStatusCode() >= 1) {
                // Authkey 가 일치시에 roomKey를 전달한다.
                if(!TextUtils.isEmpty(getService().authKey) &&
                        receivePacket.getRoomKey().equals(getService().authKey)){
                    // One type-6 message per stored invitee, each stamped with the packet's create
                    // date, is inserted for the room. inviteList and authKey are cleared
                    // afterwards, so a repeated result cannot insert the invitees again.
                    Vector<Message2>inviteMessages = new Vector<Message2>();
                    if(getService().inviteList != null) {
                        for(String receiver : getService().inviteList) {
                            Message2 imsg = new Message2();
                            imsg.setUserKey(receiver);
                            imsg.setCreateDate(receivePacket.getCreateDate());
                            imsg.setType(6);
                            inviteMessages.add(imsg);
                        }
                    }
                    ChatDataAccess.getInstance().insertRoomInvite(getApp(), receivePacket.getRoomKey(),inviteMessages);
                    getService().inviteList = null;
                    getService().authKey = null;
                }
                sendPacket(new ChatRoomRequest(receivePacket.getRoomKey()));
            }
        }
    }
}
