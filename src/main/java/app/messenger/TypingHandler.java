/*
 * Turns an incoming typing notice into a local broadcast for the chat screen. The notice is
 * relayed only when it belongs to the room currently open and comes from another user, and a saved
 * contact name replaces the sender's display name when one exists.
 */
package app.messenger;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.globalmessenger.client.packetver2.ProfileResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

public class TypingHandler extends MessengerServiceRef<ProfileResponse> {
    public TypingHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ProfileResponse p) {
        // The packet's user-name field holds the room key; it is compared with the room key of the
        // current session.
        if (p != null && SessionUtil.getRoomKey(getContext()).equals(p.getUserName())) {
            Account loginAccount = AccountStore.getAccount(getContext());
            // The email field holds the typer's user key; the user's own typing notices are not
            // shown.
            if (loginAccount != null && !p.getEmail().equals(loginAccount.getUserKey())) {
                String nickname = p.getDisplayName();
                RosterUser roster = ContactProviderHelper.getInstance().queryContactByUserKey(getContext(), p.getEmail());
                if (roster != null) {
                    // A saved contact's display name is used instead of the name sent in the
                    // packet.
                    nickname = roster.getDisplayName(getContext());
                }
                Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.typing.msg");
                intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", p.getUserName());
                intent.putExtra("com.miraria.globalmessenger.extra.room.user.key", p.getEmail());
                intent.putExtra("com.miraria.globalmessenger.extra.user.nickname", nickname);
                // The packet's count is passed on as the typing status.
                intent.putExtra("com.miraria.globalmessenger.extra.user.status", p.getCount());
                // A local broadcast keeps the notice inside this app's process.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }
    }
}
