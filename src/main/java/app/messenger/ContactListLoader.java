/*
 * Loads the contact list in the background from a content provider and turns it into display
 * trees. Contact rows and group rows come from separate query URIs. They are filed into a
 * key-to-children map, so each group ends up owning the list of its members. buildTree then walks
 * that map to pick the visible nodes for the search keyword and to fill the registries. The same
 * steps run again for favourites, and loadInBackground packs both results into one positional
 * Vector that callers must read by index.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.core.widget.treeview.TreeNode;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ContactListLoader<E> extends BaseLoader {
    private Uri contentUri;
    private String selection;
    private String[] selectionArgs;
    /**
     * Search text. When it is empty or null, every non-self user is shown and every group is
     * listed.
     */
    private String keyword;
    /**
     * When true, loadFavourites runs no queries and returns empty containers.
     */
    private boolean useStub;

    /**
     * When true, users that are not online are left out of the visible list and of the group
     * counts.
     */
    private boolean skipInactive;

    /**
     * Delegates with userNote set to false.
     */
    public ContactListLoader(Context context, Uri uri, String selection, String[] selectionArgs, String keyword, boolean skipInactive, boolean useStub) {
        this(context, uri, selection, selectionArgs, keyword, false, skipInactive, useStub);
    }

    /**
     * Result layout by index: 0 contact tree list, 1 favourite group tree list, 2 favourite
     * contact tree list, 3 shared user registry, 4 favourite root keys, 5 merged group registry, 6
     * favourite root nodes, 7 contact root nodes, 8 favourite contact root nodes.
     */
    @Override
    public List loadInBackground() {
        // One registry is passed to both loads and returned at index 3. buildTree only registers
        // keys not already present, so a user loaded from contacts first keeps its entry when the
        // same key appears among favourites.
        ProviderRegistry registry = new ProviderRegistry();
        List contactList = loadContacts(registry);
        List groupList = loadFavourites(registry);
        List contactRootNodes = (List) (contactList.get(0));
        List favouriteGroupRootNodes = (List) (groupList.get(0));
        List favouriteContactRootNodes = (List) (groupList.get(4));
        ProviderRegistry2 contactRegistry2 = ((ProviderRegistry2) (contactList.get(3)));
        ProviderRegistry2 favoriteRegistry2 = ((ProviderRegistry2) (groupList.get(3)));
        // Entries of the favourite group registry are added into the contact group registry, which
        // is then returned at index 5.
        contactRegistry2.putAll(favoriteRegistry2);
        List rootContacts = ((List) (contactList.get(2)));
        List rootGroups = ((List) (groupList.get(1)));
        List favoriteRootContacts = ((List) (groupList.get(5)));
        Vector result = new Vector();
        result.add(contactRootNodes);
        result.add(favouriteGroupRootNodes);
        result.add(favouriteContactRootNodes);
        result.add(registry);
        result.add(groupList.get(2));
        result.add(contactRegistry2);
        result.add(rootGroups);
        result.add(rootContacts);
        result.add(favoriteRootContacts);
        return result;
    }

    public ContactListLoader(Context context, Uri uri, String selection, String[] selectionArgs, String keyword, boolean userNote, boolean skipInactive, boolean useStub) {
        super(context);
        this.skipInactive = skipInactive;
        contentUri = uri;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.keyword = keyword;
        this.useStub = useStub;
    }

    /**
     * Returns a four-item list: 0 the visible tree nodes, 1 the registry passed in, 2 the root
     * nodes, 3 the group registry. The map records which keys already sit in each bucket, so a row
     * seen twice is filed once.
     */
    private List loadContacts(ProviderRegistry registry) {
        HashMap<String, HashMap<String, Boolean>> map = new HashMap<>();

        final HashMap<String, Vector> localGroupsHash = new HashMap<>();
        final Vector localRootNodes = new Vector();

        Cursor groupCursor = null;
        Cursor contactListCursor = null;

        localGroupsHash.clear();
        localRootNodes.clear();

        final Vector result = new Vector();

        TreeNodeList contactListTreeNodeList = null;
        ProviderRegistry2 registry2 = null;

        //Start contact record
        try {
            // Contacts are read before groups, so each contact's bucket list already exists when
            // its group arrives and is adopted as that group's children.
            final Uri contactUri = contentUri.buildUpon().appendQueryParameter("query_contact_record", "true").build();
            contactListCursor = getContext().getContentResolver().query(contactUri, null, selection, selectionArgs, null);
            if (contactListCursor != null && contactListCursor.moveToFirst()) {
                do {
                    RosterUser user = new RosterUser(contactListCursor);
                    // Hidden users are skipped entirely: they get no tree node, no count and no
                    // registry entry.
                    if (!user.isHidden()) {
                        // The gKey column is stored as the note. The note names the bucket the
                        // contact is filed into and decides whether the contact is a root contact.
                        user.setNote(contactListCursor.getString(contactListCursor.getColumnIndex("gKey")));
                        addContactItem(localRootNodes, localGroupsHash, user, map);
                    }
                } while (contactListCursor.moveToNext());
            }
        } finally {
            if (contactListCursor != null) {
                contactListCursor.close();
            }
        }
        //End contact record

        try {
            final Uri groupUri = contentUri.buildUpon().appendQueryParameter("query_group_record", "true").build();
            groupCursor = getContext().getContentResolver().query(groupUri, null, selection, selectionArgs, null);
            if (groupCursor != null && groupCursor.moveToFirst()) {
                do {
                    KeywordGroup group = new KeywordGroup(groupCursor);
                    addGroupItem(localRootNodes, localGroupsHash, group, map);
                } while (groupCursor.moveToNext());
            }
        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }

        //Build tree
        contactListTreeNodeList = new TreeNodeList();
        registry2 = new ProviderRegistry2();
        Vector<RosterUser> contacts = new Vector<>();
        buildTree(keyword,
                false, null, localRootNodes, 1,
                contactListTreeNodeList, registry, registry2, false, contacts);
        // Counting must follow buildTree, because buildTree sets the parent links and picks the
        // contacts that updateCounts walks up.
        countChildren(contacts);

        result.add(contactListTreeNodeList); //0
        result.add(registry); //1
        result.add(localRootNodes); //2
        result.add(registry2); //3
        return result;
    }

    /**
     * Walks one level of nodes and recurses into each group's children, appending visible nodes to
     * contactListTreeNodeList in depth-first order. depth is raised on entry, so with the callers'
     * starting value of 1 the root nodes get depth 2 and their children depth 3. isMatched carries
     * the parent's childMatched flag down the tree.
     */
    private void buildTree(String keyword
            , boolean isMatched
            , KeywordGroup fKeywordGroup, Vector localRootNodes, int depth,
                           TreeNodeList contactListTreeNodeList, ProviderRegistry registry,
                           ProviderRegistry2 registry2, boolean fav, Vector<RosterUser> contacts) {
        depth++;

        for (int i = 0; i < localRootNodes.size(); ++i) {
            if (localRootNodes.get(i) instanceof KeywordGroup) {
                KeywordGroup group = (KeywordGroup) localRootNodes.get(i);
                group.setDepth(depth);
                group.setParent(fKeywordGroup);

                boolean childMatched;
                // With an empty keyword, every group is listed and its children are searched with
                // childMatched false. With a keyword, a group is listed only when no ancestor set
                // the flag and containsKeyword returns true; otherwise childMatched becomes true.
                // Users need isMatched false to match a keyword, so no user below such a group is
                // listed. Example: with keyword "ann", a group for which containsKeyword is false
                // is not listed, and a user "Anna" inside it is not listed either.
                if (!TextUtils.isEmpty(keyword) && (isMatched || TextUtils.isEmpty(keyword) || !group.containsKeyword(super.getContext(), keyword))) {
                    childMatched = true;
                } else {
                    childMatched = false;
                    contactListTreeNodeList.add((TreeNode) localRootNodes.get(i));
                }
                // Plain loads register every group. Favourite loads register only groups whose
                // type is 1.
                if (registry2 != null) {
                    if (!fav) {
                        registry2.register(group);
                    } else if (group.getType() == 1) {
                        registry2.register(group);
                    }
                }

                buildTree(keyword, childMatched,
                        ((KeywordGroup) (KeywordGroup) localRootNodes.get(i)),
                        group.getChildren(), depth, contactListTreeNodeList, registry, registry2, fav, contacts);
            } else {
                boolean matchSearch;
                RosterUser user = (RosterUser) localRootNodes.get(i);
                // The self user is never shown, never collected for counts and never given a
                // parent, but it is still registered and given a depth.
                boolean isSelf = user.isSelf(super.getContext());
                boolean displayInactive = user.isOnline() || !skipInactive;
                // With an empty keyword, every non-self user matches. With keyword "bo" and
                // isMatched false, a non-self user matches only if matchesSearch("bo") is true.
                matchSearch = (TextUtils.isEmpty(keyword) && !isSelf) || (!isMatched && !TextUtils.isEmpty(keyword) && !isSelf && user.matchesSearch(keyword));

                if (displayInactive && matchSearch) {
                    contactListTreeNodeList.add((TreeNode) localRootNodes.get(i));
                }
                if (!isSelf) {
                    if (matchSearch && displayInactive) {
                        // Only collected users feed countChildren, so users filtered out by the
                        // search or by skipInactive add nothing to group counts.
                        contacts.add((RosterUser) localRootNodes.get(i));
                    }
                    user.setParent(fKeywordGroup);
                }

                // The first user seen with a given key keeps the registry entry; later copies from
                // other groups or from the favourites pass are not registered.
                if (registry != null && !registry.containsKey(user.getUserKey())) {
                    registry.register(user);
                }
                user.setDepth(depth);
            }
        }
    }

    private List loadFavourites(ProviderRegistry registry) {
        // The six empty containers follow the index layout of the real path, so the casts in
        // loadInBackground still work.
        if (useStub) {
            Vector vector = new Vector();

            vector.add(new TreeNodeList());
            vector.add(new Vector());
            vector.add(new HashMap<String, Boolean>());
            vector.add(new ProviderRegistry2());
            vector.add(new TreeNodeList());
            vector.add(new Vector());
            return ((List) (vector));
        }
        // map serves the favourite group tree and mapContact the favourite contact tree. They are
        // kept apart because a favourite user can be filed into both.
        HashMap<String, HashMap<String, Boolean>> map = new HashMap<>();

        final HashMap<String, Vector> localFavouriteGroupsHash = new HashMap<>();
        final Vector localFavouriteRootNodes = new Vector();

        HashMap<String, HashMap<String, Boolean>> mapContact = new HashMap<>();

        final HashMap<String, Vector> localFavouriteContactGroupsHash = new HashMap<>();
        final Vector localFavouriteContactRootNodes = new Vector();

        // Records root-level favourites: "0_" plus the user key for contacts, and "1_" plus the
        // group key for groups.
        final HashMap<String, Boolean> favouriteKeys = new HashMap<>();

        final Vector vector = new Vector();

        Cursor favouriteContactListCursor = null;
        Cursor favouriteGroupCursor = null;


        TreeNodeList nodeListFavouriteGroup = null;

        //Start contact favourite record
        try {
            final Uri contactFavouriteUri = contentUri.buildUpon().appendQueryParameter("query_contact_fav_record", "true").build();
            favouriteContactListCursor = getContext().getContentResolver().query(contactFavouriteUri, null, selection, selectionArgs, null);
            if (favouriteContactListCursor != null && favouriteContactListCursor.moveToFirst()) {
                do {
                    RosterUser favoriteUser = new RosterUser(favouriteContactListCursor);
                    if (!favoriteUser.isHidden()) {
                        // For favourites, the note comes from the pKey column instead of gKey.
                        favoriteUser.setNote(favouriteContactListCursor.getString(favouriteContactListCursor.getColumnIndex("pKey")));
                        favoriteUser.setFavorite(true);
                        // A root favourite contact is recorded in favouriteKeys instead of the
                        // contact-only tree. Every non-hidden favourite user is still passed to
                        // the group tree on the next call.
                        if (isRootContact(favoriteUser)) {
                            favouriteKeys.put(String.format(Locale.ENGLISH, "0_%s", favoriteUser.getUserKey()), true);
                        } else {
                            addContactItem(localFavouriteContactRootNodes, localFavouriteContactGroupsHash, favoriteUser, mapContact);
                        }
                        addContactItem(localFavouriteRootNodes, localFavouriteGroupsHash, favoriteUser, map);
                    }
                } while (favouriteContactListCursor.moveToNext());
            }
        } finally {
            if (favouriteContactListCursor != null) {
                favouriteContactListCursor.close();
            }
        }
        //End contact favourite record

        try {
            final Uri favouriteGroupUri = contentUri.buildUpon().appendQueryParameter("query_group_fav_record", "true").build();
            favouriteGroupCursor = getContext().getContentResolver().query(favouriteGroupUri, null, selection, selectionArgs, null);
            if (favouriteGroupCursor != null && favouriteGroupCursor.moveToFirst()) {
                do {
                    KeywordGroup favouritegroup = new KeywordGroup(favouriteGroupCursor);
                    // The primary key is replaced with the pKey column, which decides both root
                    // status and the parent bucket the group is filed into.
                    favouritegroup.setPrimaryKey(favouriteGroupCursor.getString(favouriteGroupCursor.getColumnIndex("pKey")));
                    favouritegroup.setFavourite(true);
                    if (isRootGroup(favouritegroup)) {
                        favouriteKeys.put(String.format(Locale.ENGLISH, "1_%s", favouritegroup.getKey()), true);
                    }
                    // Favourite groups take the checked path, which keeps a group out of a parent
                    // bucket when its key already sits in the root bucket.
                    addGroupItemChecked(localFavouriteRootNodes, localFavouriteGroupsHash, favouritegroup, true, map);
                } while (favouriteGroupCursor.moveToNext());
            }
        } finally {
            if (favouriteGroupCursor != null) {
                favouriteGroupCursor.close();
            }
        }
        //Build tree
        nodeListFavouriteGroup = new TreeNodeList();
        ProviderRegistry2 registryFav2 = new ProviderRegistry2();
        Vector<RosterUser> contacts = new Vector<>();
        buildTree(keyword,
                false, null, localFavouriteRootNodes, 1,
                nodeListFavouriteGroup, registry, registryFav2, true, contacts);
        // Each countChildren call builds its own duplicate map, so the two favourite passes track
        // counted users separately.
        countChildren(contacts);

        TreeNodeList nodeListFavouriteContact = new TreeNodeList();
        Vector<RosterUser> contactsFav = new Vector<>();
        buildTree(keyword, false, null, localFavouriteContactRootNodes, 1,
                nodeListFavouriteContact, registry, registryFav2, true, contactsFav);
        countChildren(contactsFav);
        vector.add(nodeListFavouriteGroup); //0
        vector.add(localFavouriteRootNodes); //1
        vector.add(favouriteKeys); //2
        vector.add(registryFav2);  //3

        //end favourite build tree

        vector.add(nodeListFavouriteContact); //4
        vector.add(localFavouriteContactRootNodes); //5

        return ((List) (vector));
    }

    /**
     * The bucket's set is created on first use. The "G" suffix keeps a group key apart from a user
     * key with the same text, since groups and contacts share one map in loadContacts: group "12"
     * is stored as "12G" and user "12" as "12".
     */
    private void putGroupEntry(HashMap<String, HashMap<String, Boolean>> map, String groupKey, KeywordGroup group) {
        if (map.get(groupKey) == null) {
            map.put(groupKey, new HashMap<String, Boolean>());
        }
        map.get(groupKey).put((group.getKey() + "G"), true);
    }

    private void putContactEntry(HashMap<String, HashMap<String, Boolean>> map, String groupKey, RosterUser buddy) {
        if (map.get(groupKey) == null) {
            map.put(groupKey, new HashMap<String, Boolean>());
        }
        map.get(groupKey).put(buddy.getUserKey(), true);
    }

    /**
     * Each collected user is walked up its parent chain by updateCounts, raising the item count of
     * its ancestor groups, and their level when the user is online.
     */
    private void countChildren(Vector<RosterUser> contacts) {
        HashMap<String, HashMap<String, String>> duplicateUserMap = new HashMap<>();
        for (RosterUser user : contacts) {
            updateCounts(user, duplicateUserMap, user);
        }
    }

    /**
     * child is the node whose parent is counted at this step, and user is the contact being
     * counted. duplicateUserMap holds, per group key, the user keys already counted there. A
     * direct parent is incremented on each call; a higher ancestor is incremented only if the user
     * key is not yet in its set. Example: user U is in groups A and B, both children of R. U under
     * A gives A 1 and R 1. U under B gives B 1, and R stays at 1 because U is already in R's set.
     */
    private void updateCounts(TreeNode child, HashMap<String, HashMap<String, String>> duplicateUserMap,
                              RosterUser user) {
        boolean isContact = child instanceof RosterUser;
        if (isContact) {
            RosterUser entry = (RosterUser) child;
            KeywordGroup parent = entry.getParent();
            if (parent != null) {
                parent.setItemCount(parent.getItemCount() + 1);

                HashMap<String, String> udds = duplicateUserMap.get(parent.getKey());
                if (udds == null) {
                    udds = new HashMap<>();
                    duplicateUserMap.put(parent.getKey(), udds);
                }
                udds.put(user.getUserKey(), user.getUserKey());

                // level counts the online users, kept alongside the item count.
                if (entry.isOnline()) {
                    parent.setLevel(parent.getLevel() + 1);
                }
            }
        } else {
            KeywordGroup entry = (KeywordGroup) child;
            KeywordGroup parent = entry.getParent();
            if (parent != null) {

                String parentKey = parent.getKey();

                HashMap<String, String> udds = duplicateUserMap.get(parentKey);
                if (udds == null || (udds != null && !udds.containsKey(user.getUserKey()))) {

                    parent.setItemCount(parent.getItemCount() + 1);

                    if (user.isOnline()) {
                        parent.setLevel(parent.getLevel() + 1);
                    }

                    if (udds == null) {
                        udds = new HashMap<>();
                        duplicateUserMap.put(parentKey, udds);
                    }
                    udds.put(user.getUserKey(), user.getUserKey());
                }
            }
        }
        // This second step records the user key at the parent, then recurses one level up with the
        // same user.
        if (isContact) {
            RosterUser entry = (RosterUser) child;
            if (entry.getParent() == null) {
                return;
            }
            String parentKey = entry.getParent().getKey();
            String answer = user.getUserKey();

            if (duplicateUserMap.get(parentKey) == null || (duplicateUserMap.get(parentKey) != null && !duplicateUserMap.get(parentKey).containsKey(answer))) {
                HashMap<String, String> udds = duplicateUserMap.get(parentKey);
                if (udds == null) {
                    udds = new HashMap<>();
                    duplicateUserMap.put(parentKey, udds);
                }
                udds.put(answer, answer);
            }
            updateCounts(entry.getParent(), duplicateUserMap, entry);
        } else {
            KeywordGroup entry = (KeywordGroup) child;
            if (entry.getParent() == null) {
                return;
            }
            // The walk ends at a group with no parent.
            updateCounts(entry.getParent(), duplicateUserMap, user);

        }
    }

    /**
     * Delegates with isFavourite false, so groups that have a parent skip the root-bucket check.
     */
    private void addGroupItem(Vector localRootNodes, HashMap<String, Vector> localGroupsHash, KeywordGroup group, HashMap<String, HashMap<String, Boolean>> map) {
        addGroupItemChecked(localRootNodes, localGroupsHash, group, false, map);
    }

    /**
     * localGroupsHash maps a key to the children list of the node with that key. A group is filed
     * into the list under its primary key, and its own children are the list under its key.
     * Whichever of parent or child is read first creates the shared Vector, and the other joins
     * it. Example: a contact with note "7" read first creates list "7"; a group with key "7" read
     * later adopts that list as its children.
     */
    private void addGroupItemChecked(Vector localRootNodes, HashMap<String, Vector> localGroupsHash, KeywordGroup group, boolean isFavourite, HashMap<String, HashMap<String, Boolean>> map) {
        if (isRootGroup(group)) {
            // A root group is added to the root list once per key, tracked in the fixed root
            // bucket of map.
            if (!containsGroupEntry(map, "KEY_MY_ROOT_ABCXYZ_OWNER", group)) {
                localRootNodes.add(group);
                putGroupEntry(map, "KEY_MY_ROOT_ABCXYZ_OWNER", group);
            }
        } else {
            // For the first group under a parent key, the bucket list is created here and the
            // group is placed in it.
            if (!localGroupsHash.containsKey(group.getPrimaryKey())) {
                Vector vector = new Vector();
                localGroupsHash.put(group.getPrimaryKey(), vector);

                if (isFavourite) {
                    if (!containsGroupEntry(map, "KEY_MY_ROOT_ABCXYZ_OWNER", group)) {
                        vector.add(group);
                    }
                } else {
                    vector.add(group);
                }
            } else {
                Vector vector = localGroupsHash.get(group.getPrimaryKey());
                if (!containsGroupEntry(map, group.getPrimaryKey(), group)) {
                    if (isFavourite) {
                        if (!containsGroupEntry(map, "KEY_MY_ROOT_ABCXYZ_OWNER", group)) {
                            vector.add(group);
                            putGroupEntry(map, group.getPrimaryKey(), group);
                        }
                    } else {
                        vector.add(group);
                        putGroupEntry(map, group.getPrimaryKey(), group);
                    }
                }
            }
        }

        //Check parent key already has in localGroupsHash, assign group.nodes = localGroupsHas.get(group.getKey())
        if (localGroupsHash.containsKey(group.getKey())) {
            Vector vector = localGroupsHash.get(group.getKey());
            group.setChildren(vector);
        } else {
            Vector vector = new Vector();
            group.setChildren(vector);
            localGroupsHash.put(group.getKey(), vector);
        }
    }

    /**
     * A non-root contact goes into the bucket named by its note. When that bucket already exists,
     * the per-bucket set in contactEntries stops the same user key from being added twice.
     */
    private void addContactItem(Vector localRootNodes, HashMap<String, Vector> localGroupsHash,
                                RosterUser user, HashMap<String, HashMap<String, Boolean>> contactEntries) {
        if (isRootContact(user)) {
            if (!containsContactEntry(contactEntries, "KEY_MY_ROOT_ABCXYZ_OWNER", user)) {
                localRootNodes.add(user);
                putContactEntry(contactEntries, "KEY_MY_ROOT_ABCXYZ_OWNER", user);
            }
        } else {
            if (localGroupsHash.containsKey(user.getNote())) {
                Vector vector = (Vector) localGroupsHash.get(user.getNote());

                if (!containsContactEntry(contactEntries, user.getNote(), user)) {
                    vector.add(user);
                    putContactEntry(contactEntries, user.getNote(), user);
                }
            } else {
                Vector vector = new Vector();
                localGroupsHash.put(user.getNote(), vector);
                vector.add(user);
            }
        }
    }

    /**
     * Returns false when the bucket has no set yet.
     */
    private boolean containsGroupEntry(HashMap<String, HashMap<String, Boolean>> map, String groupKey, KeywordGroup group) {
        boolean status = false;

        if (map.get(groupKey) != null) {
            status = map.get(groupKey).containsKey((group.getKey() + "G"));
        }
        return status;
    }

    private boolean containsContactEntry(HashMap<String, HashMap<String, Boolean>> map, String groupKey, RosterUser buddy) {
        boolean status = false;

        if (map.get(groupKey) != null) {
            status = map.get(groupKey).containsKey(buddy.getUserKey());
        }
        return status;
    }

    /**
     * A primary key that is empty, equals either listed string, or parses to zero or less marks a
     * root group. The empty check runs before parseInt, so an empty key never reaches it. A
     * non-numeric key makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    private boolean isRootGroup(KeywordGroup group) {
        if (group.getPrimaryKey().equals("") || group.getPrimaryKey().equals("00000000") || group.getPrimaryKey().equals("0000") || Integer.parseInt(group.getPrimaryKey()) <= 0) {
            return true;
        }
        return false;
    }

    private boolean isRootContact(RosterUser user) {
        // An empty note, "rosters", or a number of zero or less marks a root contact. A
        // non-numeric note throws.
        if (user.getNote().equals("") || user.getNote().equals("rosters") || Integer.parseInt(user.getNote()) <= 0) {
            return true;
        }
        return false;
    }
}
