/*
 * Applies a delete acknowledgement. For status code 1, the message found by the packet's room key
 * and memo value gets msg_is_deleted set to 1, and the room's last-deleted message number is then
 * updated from the same value. Other codes and null packets change nothing.
 */
package app.messenger;

import android.content.ContentValues;

import com.miraria.globalmessenger.client.packetver2.MemoEntry;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class MessageDeleteHandler extends MessengerServiceRef<MemoEntry> {
    public MessageDeleteHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(MemoEntry pkt) {
        if (pkt != null && pkt.getStatusCode() == 1) {
            ContentValues values = new ContentValues();
            values.put("msg_is_deleted", 1);
            ChatDataAccess.getInstance().updateMessageByKey(
                    getContext(), pkt.getRoomKey(), pkt.getMemo(), values);
            ChatDataAccess.getInstance()
                    .updateRoomLastDeleteMsgNumber(getContext(), pkt.getRoomKey(), pkt.getMemo());
        }
    }
}
