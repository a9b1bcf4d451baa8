/*
 * Collects a roster that arrives over several packets. Each VectorHolder's rows and headers are
 * appended to fields that persist between calls. While getCount is below getTotal, another
 * UserListRequest is sent for the account. When the roster is complete, everything is written in
 * one insertGroupsAndContacts call, the buffers are reset and the current language is saved.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;
import java.util.Vector;

public class ContactSyncHandler extends MessengerServiceRef<VectorHolder> {

    /**
     * Despite the names, headers are passed as the group vector and groups as the contact vector.
     */
    private Vector groups, headers;

    public ContactSyncHandler(MessengerCenterService s) {
        super(s);
    }


    @Override
    public void handle(VectorHolder v) {

        if (v == null) return;

        if (groups == null)
            groups = new Vector();
        if (headers == null)
            headers = new Vector();
        groups.addAll(v.getRows());
        headers.addAll(v.getHeaders());
        if (v.getCount() < v.getTotal()) {
            Account account = AccountStore.getAccount(getContext());
            if (account != null) {
                UserListRequest req = new UserListRequest(getAccountInfo().getIp(),
                        account.getUserKey());
                sendPacket(req);
            }
        } else {
            //insert all records here
            ContactProviderHelper.getInstance().insertGroupsAndContacts(getContext(), headers, groups);

            // Resetting both buffers makes the next sync start empty, not append to this roster.
            groups = null;
            headers = null;

            String curLang = Locale.getDefault().getLanguage();
            SessionUtil.setLastLang(getContext(), curLang);
        }
    }

}
