/*
 * The caller hands over the full contact and group lists. storeBranchContacts either stores a
 * filtered subset and returns true, or stores nothing and returns false. The configuration comes
 * from init, or else is built from the call's arguments; isPending reads the copy kept in the
 * preferences instead.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.globalmessenger.client.talk.BranchDeptConfig;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Applies the department configuration of a user list: when the user's own departments include
 * the branch department ("branch only"), only the branch's part of the organisation is stored.
 * Also holds the helper list the server sends.
 */
public class GroupChecker {

    /** The helpers of the last helper-list packet. */
    public static final Vector<RosterUser> helperList = new Vector<>();

    /**
     * Null until init or setBranchDeptConfig is called.
     */
    private BranchDeptConfig config;

    /** Keeps the configuration and stores it in the preferences. */
    public void init(Context context, BranchDeptConfig config) {
        setBranchDeptConfig(context, config);
    }

    public void setBranchDeptConfig(Context context, BranchDeptConfig config) {
        this.config = config;
        // Kept both here and in the preferences, so isPending sees it without this instance.
        SessionUtil.setBranchDeptConfig(context, config);
    }

    public boolean check(Context context, String managerDept, String branchDept, Vector<String> myDeptList,
                         Vector contacts, Vector groups) {
        return storeBranchContacts(context, managerDept, branchDept, myDeptList, contacts, groups);
    }

    /**
     * In branch-only mode stores the branch department's group, the groups below it (linked by
     * their primary key to the parent's key) and the contacts in those groups, and returns true.
     * Otherwise stores nothing and returns false, so the caller stores the whole lists.
     */
    public boolean storeBranchContacts(Context context, String managerDept, String branchDept,
                                       Vector<String> myDeptList, Vector contacts, Vector groups) {
        // Without a stored configuration, one is built from this call's arguments.
        BranchDeptConfig cfg = config != null ? config : new BranchDeptConfig(branchDept, managerDept, myDeptList);
        // Also returns false when either list is null, so the caller stores the lists itself.
        if (!cfg.hasBranchDeptShowOnly() || groups == null || contacts == null) {
            return false;
        }
        Set<String> keys = new HashSet<>();
        keys.add(cfg.getBranchDept());
        // Repeats until a pass adds no key, so a group listed before its parent is still reached.
        // With branch B and groups [D under C, C under B], pass one adds C, pass two adds D, and
        // pass three adds nothing and stops.
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Object o : groups) {
                KeywordGroup g = (KeywordGroup) o;
                // A key already in the set is never added again, so each pass after the first
                // either adds a new key or ends the loop.
                if (g.getKey() != null && !keys.contains(g.getKey()) && keys.contains(g.getPrimaryKey())) {
                    keys.add(g.getKey());
                    grown = true;
                }
            }
        }
        Vector<KeywordGroup> branchGroups = new Vector<>();
        for (Object o : groups) {
            KeywordGroup g = (KeywordGroup) o;
            // The branch group itself is kept when it is in the list.
            if (keys.contains(g.getKey())) branchGroups.add(g);
        }
        Vector<RosterUser> branchContacts = new Vector<>();
        for (Object o : contacts) {
            RosterUser u = (RosterUser) o;
            // A contact belongs to the group whose key is in its note.
            if (keys.contains(u.getNote())) branchContacts.add(u);
        }
        // Only the filtered lists reach the contact provider.
        ContactProviderHelper.getInstance().insertGroupsAndContacts(context, branchGroups, branchContacts);
        return true;
    }

    /**
     * Branch-only mode is on, so a single added contact cannot be stored as it comes: the user
     * list must be loaded again and filtered.
     */
    public static boolean isPending(Context context) {
        BranchDeptConfig cfg = SessionUtil.getBranchDeptConfig(context);
        return cfg != null && cfg.hasBranchDeptShowOnly();
    }

    /** The contact database holds group records. */
    public static boolean hasGroupRecords(Context context) {
        Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("query_group_record", "true").build();
        // A null cursor counts as no records.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            // The cursor is closed even when getCount throws.
            cursor.close();
        }
    }
}
