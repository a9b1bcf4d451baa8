/*
 * Updates the read state of a room's messages from a ResultInfo packet, using its description as
 * the reader's user key and its message as the room key.
 */
package app.messenger;

import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.ResultInfo;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.TimeUtils;

public class RoomInfoHandler extends MessengerServiceRef<ResultInfo> {
    public RoomInfoHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ResultInfo packet) {
        if (packet != null) {
            String userKey = packet.getDescription();
            Account account = AccountStore.findActive(getService());
            // A partial update needs an active account, a reader other than that account and a
            // non-empty timestamp; any other case, including no active account, marks every
            // message in the room read.
            if (account != null
                    && !account.getUserKey().equals(userKey) && !TextUtils.isEmpty(packet.getTimestampString())) {
                long timestamp = TimeUtils.parseTimestamp(packet.getTimestampString());
                ChatDataAccess.getInstance().updateMessagesReadWithTimestamp(getService(), packet.getMessage(), packet.getDescription(), timestamp);
            } else {
                ChatDataAccess.getInstance().updateAllMessageReadByRoomKey(getService(), packet.getMessage());
            }
        }
    }
}
