/*
 * Stores the member list of a chat room from a room response. For a positive status, each entry
 * becomes a RoomDetail row with status 1, the current time as join date and the entry's user key.
 * The rows go to ChatDataAccess along with the room key and status. Any other status passes a null
 * array with that status.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.RoomDetail;

import android.content.ContentValues;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.TimeUtils;

public class ListResultHandler extends MessengerServiceRef<ChatRoomResponse> {

    public ListResultHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ChatRoomResponse item) {
        if (item == null) {
            return;
        }

        // The room key is passed to insertRoomDetailDefaults as the notice id.
        String noticeId = item.getRoomKey();
        if (item.getStatusCode() > 0) {
            // The entries list must be non-null on a positive status. One row is built per entry,
            // and the index matches the entry order.
            ContentValues[] values = new ContentValues[item.getEntries().size()];

            for (int i = 0; i < item.getEntries().size(); i++) {
                ChatRoomResponse.ChatRoomUser entry = item.getEntries().get(i);

                RoomDetail member = new RoomDetail();
                member.setStatus(1);
                member.setJoinDate(TimeUtils.currentTimeMillis());
                member.setUserKey(entry.getUserKey());

                values[i] = member.toContentValues();
            }

            ChatDataAccess.getInstance().insertRoomDetailDefaults(getContext(), noticeId, values, item.getStatusCode());
        } else {
            // The call still happens on failure, so ChatDataAccess receives the non-positive
            // status with no rows.
            ChatDataAccess.getInstance().insertRoomDetailDefaults(getContext(), noticeId, (ContentValues[]) null, item.getStatusCode());
        }
    }
}
