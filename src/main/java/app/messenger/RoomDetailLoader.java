package app.messenger;

import android.content.Context;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Loads what the chat screen shows about its room, as a Vector read by position: 0 the other
 * members' user keys, 1 their contacts by user key, 2 whether the user is still a member (can
 * send), 3 the unread count of the other rooms (the toolbar badge), 4 the room's title, 5 all
 * members' user keys, 6 the member count. A negative room id (room not created yet) gives an
 * empty room.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RoomDetailLoader<E> extends BaseLoader {
    private final long roomId;

    public RoomDetailLoader(Context context, long roomId) {
        super(context);
        this.roomId = roomId;
    }

    @Override
    public List loadInBackground() {
        Context context = getContext();
        ArrayList<String> others = new ArrayList<>();
        ArrayList<String> memberKeys = new ArrayList<>();
        final HashMap<String, RosterUser> contacts = new HashMap<>();
        boolean sendable = false;
        String title = "";
        int badge = ChatDataAccess.getInstance().getUnreadMessageCountAllRooms(context);

        ChatRoom room = roomId >= 0 ? ChatDataAccess.getInstance().getRoom(context, roomId) : null;
        if (room != null) {
            badge -= ChatDataAccess.getInstance().getUnreadCount(context, roomId);
            ChatRoom full = ChatDataAccess.getInstance().getFullRoomByRoomKey(context, room.getRoomKey());
            Account me = AccountStore.getCurrentAccount(context);
            String myKey = me != null ? me.getUserKey() : null;
            if (full != null && full.getMembers() != null) {
                room.setMembers(full.getMembers());
                for (RoomDetail member : full.getMembers()) {
                    String key = member.getUserKey();
                    if (TextUtils.isEmpty(key) || memberKeys.contains(key)) continue;
                    memberKeys.add(key);
                    if (key.equals(myKey)) {
                        sendable = true;
                        continue;
                    }
                    others.add(key);
                    RosterUser contact = ContactProviderHelper.getInstance().queryContactByUserKey(context, key);
                    if (contact != null) contacts.put(key, contact);
                }
            }
            title = room.getDisplayName(context, new ProviderFactory() {
                @Override
                public RosterUser createProvider(String userKey) {
                    return contacts.get(userKey);
                }
            });
        }

        Vector result = new Vector();
        result.add(others);
        result.add(contacts);
        result.add(sendable);
        result.add(Math.max(badge, 0));
        result.add(title == null ? "" : title);
        result.add(memberKeys);
        result.add(memberKeys.size());
        return result;
    }
}
