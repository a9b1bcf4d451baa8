/*
 * Indexes RosterUser nodes by user key; find casts the stored TreeNode, so any value of another
 * type makes it throw ClassCastException.
 */
package app.messenger;

import com.miraria.core.widget.treeview.TreeNode;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.HashMap;

public class ProviderRegistry extends HashMap<String, TreeNode> {
    public void register(RosterUser u) {
        put(u.getUserKey(), u);
    }
    public RosterUser find(String userKey) {
        return (RosterUser) get(userKey);
    }
}
