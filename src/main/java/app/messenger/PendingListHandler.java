/*
 * Collects a contact list that arrives in pages and decides which request to send next. Each
 * packet's entries and groups are appended to buffers kept across calls. When the page count is
 * below the page index, another list request is sent and the buffers stay. Otherwise, an enabled
 * packet flushes both buffers into the contact provider, records sync state and requests nicknames
 * and live alarms. A disabled packet instead asks for the favourite list.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.FavoriteUserListPacket;
import com.miraria.globalmessenger.client.packetver2.LiveAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.NicknamesRequest;
import com.miraria.globalmessenger.client.packetver2.PagedListPacket;
import com.miraria.globalmessenger.client.packetver2.UserListRequest2;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;
import java.util.Vector;

public class PendingListHandler extends MessengerServiceRef<PagedListPacket> {
    /**
     * Raw Vectors, created lazily on the first page and set back to null only after a flush, so
     * pages accumulate until then.
     */
    private Vector pendingGroups;
    private Vector pendingNames;

    public PendingListHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(PagedListPacket receivePacket) {
        if (receivePacket != null) {
            if(pendingNames == null) {
                pendingNames = new Vector();
            }
            if(pendingGroups == null) {
                pendingGroups = new Vector();
            }
            pendingNames.addAll(receivePacket.getEntries());
            pendingGroups.addAll(receivePacket.getGroups());
            // For example, a count of 3 with index 4 takes this branch; a count of 3 with index 3
            // takes the other.
            if(receivePacket.getPageCount() < receivePacket.getPageIndex()) {
                Account account = AccountStore.getAccount(getApp());
                // With no stored account nothing more is requested, and the buffered pages are
                // kept.
                if(account != null) {
                    if(receivePacket.getEnabled()) {
                        sendPacket(new FavoriteUserListPacket());
                    } else {
                        sendPacket(new UserListRequest2());
                    }
                }
            } else {
                if(receivePacket.getEnabled()) {
                    ContactProviderHelper.getInstance().insertGroupsAndContacts(getApp(), pendingGroups, pendingNames);
                    pendingNames = null;
                    pendingGroups = null;
                    SessionUtil.setLastLang(getApp(), Locale.getDefault().getLanguage());
                    SessionUtil.syncLastFavourite(getApp());
                    SessionUtil.updateSyncTime(getApp());
                    sendPacket(new NicknamesRequest());
                    sendPacket(new LiveAlarmRequest());
                } else {
                    sendPacket(new FavoriteUserListPacket());
                }
            }
        }
    }
}
