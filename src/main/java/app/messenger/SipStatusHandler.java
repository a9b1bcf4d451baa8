/*
 * Reacts to a group SIP in/out change for a room: it broadcasts the change, asks the service to
 * resend the room list, and requests the room's first 20 files.
 */
package app.messenger;

import android.content.Intent;
import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.StringResult;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

public class SipStatusHandler extends MessengerServiceRef<StringResult> {
    public SipStatusHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(StringResult obj) {
        if (obj != null && AccountStore.getAccount(getContext()) != null) {
            Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.group.sip.in.out.changed");
            broadcastIntent(intent);
            // The same intent goes out through both broadcast methods so receivers on either
            // channel are told.
            sendBroadcast(intent);
            MessengerCenterService.sendRoomList(getContext());
            String curRoomKey = SessionUtil.getRoomKey(getContext());
            // Value is "" when the changed room is the one currently open and "TRUE" otherwise,
            // such as when no room is open.
            String pretect = (!TextUtils.isEmpty(curRoomKey) && curRoomKey.equals(obj.getValue())) ? "" : "TRUE";
            // Requests 20 files for the room from offset 0 with an empty filter string.
            MessengerCenterService.requestFiles(getContext(), obj.getValue(), 0L, "", 20, pretect);
        }
    }
}
