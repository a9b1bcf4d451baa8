/*
 * Turns an incoming contact entry into a stored board message and announces it. Entries without a
 * usable number or name are dropped. Otherwise a Message2 is filled from the entry's fields and
 * stored under the entry's room key through ChatDataAccess. A local broadcast carrying that room
 * key is then sent, so listeners in the same process can react.
 */
package app.messenger;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.globalmessenger.client.packetver2.ContactEntry;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class ChatMessageHandler extends MessengerServiceRef<ContactEntry> {

    public ChatMessageHandler(MessengerCenterService context) {
        super(context);
    }

    @Override
    public void handle(ContactEntry param) {
        if (param != null) {
            // An entry is dropped when its number or name is empty, or when its name is the
            // literal text "null"; nothing is stored or broadcast then.
            if (TextUtils.isEmpty(param.getNumber()) || TextUtils.isEmpty(param.getName())
                    || "null".equals(param.getName())) {
                return;
            }
            String roomKey = param.getRoomKey();
            Message2 type = new Message2();
            type.setUserKey(param.getShortName());
            type.setCreateDate(param.getLastModified());
            type.setType(11);
            type.setBody(param.getContent());
            // The entry's name (the board key) goes into the client id, which the board row reads
            // back as the item key, and its header goes into the style.
            type.setClientId(param.getName());
            type.setNumber(param.getNumber());
            type.setStyle(param.getHeader());

            // Stored under the room key read from the entry; the broadcast below is sent only
            // after this call returns.
            ChatDataAccess.getInstance().insertMessageBoardInfo(getContext(), roomKey, type);

            Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.chat.board.alarm.msg");
            // The extra carries the same room key the row was stored under, so receivers can tell
            // which room changed.
            intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", param.getRoomKey());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }
}
