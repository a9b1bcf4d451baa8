/*
 * Builds the item list for a contact and room search screen and returns it as a four-element list:
 * the items, a count of contacts beyond the suggestion cap, a count of rooms beyond the cap, and
 * the search text. With empty search text, mode 0 gets recent searches and the other modes get an
 * empty list. Otherwise mode 0 mixes capped contact and room sections separated by IntCode
 * markers, mode 1 lists all contacts and mode 2 lists all rooms. Contact lookups use either
 * per-call provider queries collected in a local map (useCache) or the registry, and matchesFilter
 * reads the same source when it tests room members.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RecentSearch;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class ContactListLoader2<E> extends BaseListLoader {

	/**
	 * Mode 0 gives mixed suggestions with section markers and caps, mode 1 gives contacts only,
	 * and mode 2 gives rooms only. Any other value yields an empty items list when search text is
	 * present.
	 */
	private int listMode;

	private String searchText;
	/**
	 * Derived from searchText once, in the constructor. It is sent to the provider as EXTRA_CHOSUN
	 * and used again when matching room titles and members.
	 */
	private String chosung;
	private boolean searchAll;
	private ProviderRegistry registry;
	private RoomCacheListener roomCache;
	/**
	 * When true, contacts and rooms come from content provider queries and the local contact map.
	 * When false, they come from registry and roomCache.
	 */
	private boolean useCache;

	/**
	 * Delegates with useCache false, so lookups go through registry and roomCache.
	 */
	public ContactListLoader2(Context context, String searchText, int listMode, boolean searchAll, ProviderRegistry registry, RoomCacheListener roomCache) {
		this(context, searchText, listMode, searchAll, registry, roomCache, false);
	}

	/**
	 * Returns null when no roomCache is set, so recent-search rooms are then silently skipped. The
	 * cast assumes the cache stores ChatRoom values under room keys.
	 */
	private ChatRoom findCachedRoom(String key) {
		if (roomCache != null) {
			return (ChatRoom) roomCache.get(key);
		}
		return null;
	}

	public ContactListLoader2(Context context, String searchText, int listMode, boolean searchAll, ProviderRegistry registry, RoomCacheListener roomCache, boolean useCache) {
		super(context);

		this.searchAll = searchAll;
		this.searchText = searchText;
		this.chosung = HangulViewUtils.getChosung(searchText);
		this.listMode = listMode;
		this.registry = registry;
		this.roomCache = roomCache;
		this.useCache = useCache;
	}

	// result: items, hidden contact count, hidden room count, search text
	@Override
	protected List loadItems() {

		// This map lives only for one call. It is filled by recent-search lookups, the contact
		// query or the mode-2 query, and matchesFilter reads it later, so it must be filled before
		// rooms are scanned.
		HashMap<String, RosterUser> cachedContacts = new HashMap<String, RosterUser>();
		Vector keys = new Vector();

		// A null or empty search means the recent-searches view, which returns early with both
		// overflow counts at zero.
		if (TextUtils.isEmpty(searchText)) {
			Vector favTabContents = new Vector();

			// Only mode 0 shows recent searches; modes 1 and 2 return an empty items list here.
			if (listMode == 0) {
				favTabContents.add(new IntCode(IntCode.STATE_SIX));

				Cursor cursor = null;
				try {
					cursor = ChatDataAccess.getInstance().getRecentSearches(getContext());

					if (cursor != null && cursor.moveToFirst()) {
						// The loop stops once the list holds more than 20 entries, counting the
						// marker. The marker plus 20 added items makes 21 and ends the loop; rows
						// that add nothing do not count.
						do {
							RecentSearch recentSearch = new RecentSearch(cursor);
							// A recent search without a room key refers to a contact; otherwise it
							// refers to a room.
							if (recentSearch.isRoomKeyEmpty()) {
								RosterUser user = null;
								if (useCache) {
									user = ContactProviderHelper.getInstance().queryContactByUserKey(getContext(), recentSearch.getUserKey());

									// Only the first contact per user key is kept in the map.
									if (!cachedContacts.containsKey(recentSearch.getUserKey()) && user != null) {
										cachedContacts.put(recentSearch.getUserKey(), user);
									}
								} else {
									user = findContact(recentSearch.getUserKey());
								}

								if (user != null && !user.isExcluded(getContext())) {
									favTabContents.add(user);
								}
							} else {
								ChatRoom r = null;
								if (useCache) {
									r = ChatDataAccess.getInstance().getFullRoomByRoomKey(getContext(), recentSearch.getRoomKey());
								} else {
									r = findCachedRoom(recentSearch.getRoomKey());
								}

								if (r != null) {
									favTabContents.add(r);
								}
							}
						} while (favTabContents.size() <= 20 && cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// Result layout: index 0 is the items, 1 and 2 are the overflow counts, and 3 is the
			// search text, never null.
			keys.add(favTabContents);
			keys.add(0);
			keys.add(0);

			keys.add(searchText != null ? searchText : "");

			return keys;
		}

		// These count matches past the six-slot caps. They are only ever raised in mode 0.
		int contactSuggestionSize = 0;
		int roomSuggestionSize = 0;

		// Prevents the same user key from being listed twice in the contact section.
		HashMap<String, Boolean> contactKeys = new HashMap<String, Boolean>();

		Vector contactResults = new Vector();

		if (listMode == 0 || listMode == 1) {

			if (listMode == 0) {
				contactResults.add(new IntCode(IntCode.STATE_ONE));
			}

			Cursor c = null;

			try {
				// The path segment is "1" or "0" from searchAll. The search text goes in the
				// selection argument, and chosung goes in as a query parameter.
				Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, (searchAll ? "1" : "0"));
				uri = uri.buildUpon().appendQueryParameter("query_contact_record_by_search_key", "true").appendQueryParameter("EXTRA_CHOSUN", chosung).build();

				c = getContext().getContentResolver().query(uri, null, searchText, null, null);
				if (c != null) {

					boolean guestSectionAdded = false;

					if (c.moveToFirst()) {
						do {

							RosterUser founded = new RosterUser(c);

							// Hidden users are skipped before caching. Excluded users are still
							// cached, so they can still make a room match through matchesFilter.
							if (!founded.isHidden()) { //ignore hidden users

								if (useCache && !cachedContacts.containsKey(founded.getUserKey())) {
									cachedContacts.put(founded.getUserKey(), founded);
								}

								if (!founded.isExcluded(getContext())) {//ignore excluded users
									// The gKey column is copied into the note, and rows whose gKey
									// is empty are dropped.
									String gkey = c.getString(c.getColumnIndex("gKey"));
									founded.setNote(gkey);

									if (!TextUtils.isEmpty(founded.getNote())) {
										if (listMode == 0) {
											// The STATE_ONE marker occupies the first slot, so at
											// most five contacts are listed. After that a single
											// STATE_TWO marker is added and every further row
											// passing the filters is counted, without the key
											// check.
											if (contactResults.size() < 6) {
												if (!contactKeys.containsKey(founded.getUserKey())) {
													contactResults.add(founded);
													contactKeys.put(founded.getUserKey(), true);
												}
											} else {
												if (!guestSectionAdded) {
													contactResults.add(new IntCode(IntCode.STATE_TWO));
													guestSectionAdded = true;
												}
												contactSuggestionSize++;
											}
										} else { //full contact list
											if (!contactKeys.containsKey(founded.getUserKey())) {
												contactResults.add(founded);
												contactKeys.put(founded.getUserKey(), true);
											}
										}
									}
								}
							}
						} while (c.moveToNext());
					} else {
						// STATE_FIVE appears only when the query returns no rows at all. If rows
						// exist but all are filtered out, the section holds just STATE_ONE.
						if (listMode == 0) {
							contactResults.add(new IntCode(IntCode.STATE_FIVE));
						}
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		// fill the contact cache used by the room filter below
		if (listMode == 2 && useCache && cachedContacts.size() <= 0) {

			Cursor c = null;
			try {
				Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, (searchAll ? "1" : "0"));
				uri = uri.buildUpon().appendQueryParameter("query_contact_record_by_search_key", "true").appendQueryParameter("EXTRA_CHOSUN", chosung).build();

				c = getContext().getContentResolver().query(uri, null, searchText, null, null);

				if (c != null && c.moveToFirst()) {
					do {
						RosterUser founded = new RosterUser(c);

						String gkey = c.getString(c.getColumnIndex("gKey"));
						founded.setNote(gkey);

						if (!TextUtils.isEmpty(founded.getNote())) {
							if (!cachedContacts.containsKey(founded.getUserKey())) {
								cachedContacts.put(founded.getUserKey(), founded);
							}
						}

					} while (c.moveToNext());
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		if (listMode == 0 || listMode == 2) {

			if (listMode == 0) {
				contactResults.add(new IntCode(IntCode.STATE_THREE));
			}

			// Each provider row is one member of a room, so rows are grouped by room key. The
			// LinkedHashMap keeps the order in which rooms first appear in the provider's sort.
			LinkedHashMap<String, ChatRoom> rooms = new LinkedHashMap<String, ChatRoom>();
			Cursor cursor = null;

			try {
				// The session's room sort type is appended as a path segment and decides the row
				// order.
				Uri uri = Uri.withAppendedPath(com.miraria.globalmessenger.provider.Message2.CONTENT_URI, "" + SessionUtil.getRoomSortType(getContext()));

				uri = uri.buildUpon().appendQueryParameter("query_room_list_active_optimize_param_ver2", "true").build();

				cursor = getContext().getContentResolver().query(uri, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {

					do {
						String roomkey = cursor.getString(cursor.getColumnIndex("rRoomKey"));
						String lastSvMsgNum = cursor.getString(cursor.getColumnIndex("rLastServerMsgNumber"));

						// Rows with an empty last server message number are ignored entirely, both
						// the room and its member.
						if (!TextUtils.isEmpty(lastSvMsgNum)) {
							ChatRoom currentRoom = rooms.get(roomkey);

							if (currentRoom == null) {
								currentRoom = new ChatRoom(cursor);
								rooms.put(roomkey, currentRoom);

								if (currentRoom.getMembers() == null) {
									currentRoom.setMembers(new Vector<RoomDetail>());
								}

								//check title match for filtering
								if (currentRoom.matchesLabel(searchText) || currentRoom.matchesSearch(chosung)) {
									currentRoom.setPinned(true);
								}
							}

							RoomDetail user = new RoomDetail(cursor);
							// Only valid members are attached. Once a room is pinned, later
							// members are not tested, and only members with status 1 can pin it.
							if (user.isValid()) {
								currentRoom.getMembers().add(user);

								if (!currentRoom.isPinned() && user.getStatus() == 1) {
									currentRoom.setPinned(matchesFilter(user.getUserKey(), searchText, cachedContacts));
								}
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			Collection roomlist = rooms.values();
			Vector suggestedRooms = new Vector();

			//filter the rooms
			boolean roomSectionAdded = false;
			for (ChatRoom r : (Collection<ChatRoom>)roomlist) {
				if (r.isPinned()) { //check already filtered rooms
					if (listMode == 0) {
						// The room list starts empty, so six rooms fit before the marker. For
						// example, 9 matching rooms give 6 rooms, then STATE_FOUR, and
						// roomSuggestionSize 3.
						if (suggestedRooms.size() < 6) {
							suggestedRooms.add(r);
						} else {
							if (!roomSectionAdded) {
								suggestedRooms.add(new IntCode(IntCode.STATE_FOUR));
								roomSectionAdded = true;
							}
							roomSuggestionSize++;
						}
					} else {
						suggestedRooms.add(r);
					}
				}
			}

			// STATE_FIVE marks an empty room section in mode 0.
			if (listMode == 0 && suggestedRooms.size() <= 0) {
				suggestedRooms.add(new IntCode(IntCode.STATE_FIVE));
			}

			// Rooms follow the contact section, after the STATE_THREE marker in mode 0.
			contactResults.addAll(suggestedRooms);
		}

		keys.add(contactResults);
		keys.add(contactSuggestionSize);
		keys.add(roomSuggestionSize);
		keys.add(searchText != null ? searchText : "");

		return keys;
	}

	/**
	 * Returns true for an empty filter. With useCache it consults only the map; otherwise it uses
	 * the registry. An unknown or blocked user never matches. Otherwise the user matches on a
	 * case-insensitive substring of the label or email, or when the stored chosung text contains
	 * the search chosung.
	 */
	private boolean matchesFilter(String userKey, String filter, HashMap<String, RosterUser> cache) {

		if (TextUtils.isEmpty(filter)) {
			return true;
		}

		RosterUser user = null;
		if (useCache) {
			if (cache != null && cache.containsKey(userKey)) {
				user = cache.get(userKey);
			}
		} else {
			user = findContact(userKey);
		}

		if (user != null && !user.isBlocked(super.getContext())) {
			String label = user.getContactLabel(super.getContext());
			boolean test1 = label.toLowerCase().contains(filter.toLowerCase());

			//email
			String email = user.getEmail();
			boolean test2 = email.toLowerCase().contains(filter.toLowerCase());

			//chosung
			String rawChosung = user.getChosunText();
			// This test is false whenever either chosung string is empty, so empty chosung never
			// matches.
			boolean test3 = (TextUtils.isEmpty(rawChosung) || TextUtils.isEmpty(chosung) ? false : rawChosung.toLowerCase().contains(chosung.toLowerCase()));

			if (test1 || test2 || test3) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null when no registry is set, which makes contact lookups fail quietly.
	 */
	private RosterUser findContact(String userKey) {
		if (registry != null) {
			return registry.find(userKey);
		}
		return null;
	}
}
