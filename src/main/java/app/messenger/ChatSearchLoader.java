/*
 * Filters a roster collection for an at-sign mention query inside a background loader. The query
 * must start with "@", and the rest is matched as a substring against each user's display name and
 * email. A matching user that isn't a group is kept only if it has a positive row id and a
 * non-empty email.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class ChatSearchLoader<E> extends BaseLoader {

	private Collection<RosterUser> users;

	private String query;

	public ChatSearchLoader(Context context, Collection<RosterUser> users, String userKey) {
		super(context);
		this.users = users;
		this.query = userKey;
	}

	@Override
	public List loadInBackground() {
		if (users == null) {
			return null;
		}
		// Returns null rather than an empty list when the query is empty or lacks the leading "@",
		// as with "bob".
		if (TextUtils.isEmpty(query) || !query.startsWith("@")) {
			return null;
		}

		String qu = "";
		List<RosterUser> searchList = new Vector<RosterUser>();

		// A bare "@" leaves the search text empty, and every string contains "", so every user
		// passes the text check.
		if (query.equals("@")) {
			qu = "";
		} else {
			qu = query.substring(1);
		}
		for (RosterUser user : users) {
			// A key containing either code flag counts as a group and skips the row-id and email
			// checks below.
			boolean isGroup = CodeFlags.containsCodeG(user.getUserKey())
					|| CodeFlags.containsCodeA(user.getUserKey());
			if (user.getName(getContext()).contains(qu) || user.getEmail().contains(qu)) {
				if (!isGroup && (user.getRowId() <= 0 || TextUtils.isEmpty(user.getEmail()))) {
					continue;
				}
				searchList.add(user);
			}
		}
		return searchList;
	}

}
