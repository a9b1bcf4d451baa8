/*
 * Inserts a newly created chat room into the rooms content provider when the server reports
 * success and an account is logged in.
 */
package app.messenger;

import android.net.Uri;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class RoomCreateHandler extends MessengerServiceRef<RoomCreateResult> {
    public RoomCreateHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(RoomCreateResult result) {
        Account loginUser;
        // A status code of zero or less means creation failed, and with no logged-in account there
        // is no owner for the room; either way nothing is inserted.
        if (result != null && result.getStatusCode() > 0 && (loginUser = AccountStore.getAccount(getContext())) != null) {
            ChatRoom roomInfo = new ChatRoom();
            roomInfo.setRoomKey(result.getValue());
            roomInfo.setRoomName(result.getLabel());
            // The result label serves as both the room name and the public label.
            roomInfo.setPublicLabel(result.getLabel());
            // The login user's account id marks whose room list holds the new room.
            roomInfo.setAccountId(loginUser.getId());
            roomInfo.setStatus(1);
            // Status 1 and last message id -1 describe a new room with no messages yet.
            roomInfo.setLastMsgId(-1L);
            // The insert_new_room query parameter tells the provider's insert that this row is a
            // new room.
            Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("insert_new_room", "true").build();
            getContext().getContentResolver().insert(uri, roomInfo.toContentValues());
        }
    }
}
