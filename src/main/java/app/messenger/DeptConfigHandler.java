/*
 * Builds the department and contact configuration from a sequence of paged list packets that
 * arrive one page at a time on the same handler instance. Each page adds its entries, favourites
 * and tags to vectors kept in fields and may replace the stored URL and managed department. A page
 * whose page count is still below the total count triggers a request for the next page. The final
 * page is run through a GroupChecker, and a failed check saves the groups and contacts first. In
 * both cases the collected state is then cleared, session values are refreshed and a live alarm
 * request is sent.
 */
package app.messenger;

import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.LiveAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.PagedListPacket;
import com.miraria.globalmessenger.client.packetver2.UserListRequest;
import com.miraria.globalmessenger.client.talk.BranchDeptConfig;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;
import java.util.Vector;

public class DeptConfigHandler extends MessengerServiceRef<PagedListPacket> {
    private String url;
    private String branchName;
    /**
     * Favourites gathered from every page since the last reset; this is a raw Vector.
     */
    private Vector groups;
    /**
     * Entries gathered from every page. They are cleared after the last page but never set back to
     * null.
     */
    private Vector memberIds;
    private Vector<String> userIds;

    public DeptConfigHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(PagedListPacket item) {
        if (item == null) {
            return;
        }

        if (memberIds == null) {
            memberIds = new Vector();
        }

        if (groups == null) {
            groups = new Vector();
        }

        if (item.getEntries() != null) {
            memberIds.addAll(item.getEntries());
        }

        if (item.getFavourites() != null) {
            groups.addAll(item.getFavourites());
        }

        // Only a non-empty value replaces the stored one, so a later page without a URL keeps the
        // URL from an earlier page. The managed department below follows the same rule.
        if (!TextUtils.isEmpty(item.getUrl())) {
            url = item.getUrl();
        }

        if (!TextUtils.isEmpty(item.getManagedDept())) {
            branchName = item.getManagedDept();
        }

        // userIds collects tags across pages and is reset once the last page is handled.
        if (userIds == null) {
            userIds = new Vector<>();
        }

        if (item.getTags() != null) {
            userIds.addAll(item.getTags());
        }

        // More pages remain. The current page count is sent as the request argument, so a packet
        // reporting 2 of 5 asks with 2.
        if (item.getPageCount() < item.getTotalCount()) {
            Account account = AccountStore.getCurrentAccount(getContext());
            // Without an account no request is sent, and the pages collected so far stay in the
            // fields.
            if (account == null) {
                return;
            }

            sendPacket(new UserListRequest(getAccountInfo().getIp(), account.getUserKey(), SessionUtil.hasSupportApi(getContext(), "SPLIT"),
                    item.getPageCount()));
        } else {
            GroupChecker checker = new GroupChecker();
            // The checker is initialised with a config built from the same URL, branch name and
            // tags before check runs.
            checker.init(getContext(), new BranchDeptConfig(url, branchName, userIds));

            if (checker.check(getContext(), branchName, url, userIds, memberIds, groups)) {
                memberIds.clear();
                groups.clear();
                // Nulling the tags makes the next first page create a new vector.
                userIds = null;

                SessionUtil.setLastLang(getContext(), Locale.getDefault().getLanguage());
                SessionUtil.syncLastFavourite(getContext());
                SessionUtil.resetSyncState(getContext());

                sendPacket(new LiveAlarmRequest()); //call live alarm request
            } else {
                // The insert must run before the clear calls below, because it receives these same
                // vectors.
                ContactProviderHelper.getInstance().insertGroupsAndContacts(getContext(), groups, memberIds);
                memberIds.clear();
                groups.clear();
                userIds = null;

                SessionUtil.setLastLang(getContext(), Locale.getDefault().getLanguage());
                SessionUtil.syncLastFavourite(getContext());
                SessionUtil.resetSyncState(getContext());

                sendPacket(new LiveAlarmRequest()); //call live alarm request
            }
        }
    }

}
