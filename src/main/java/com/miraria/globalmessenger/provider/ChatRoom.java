/*
 * Holds one chat room row from the messages content provider and turns it into text for the room
 * list. A room is either read from a Cursor over the rooms table or built in memory by the tag
 * constructors, which mark it with a negative sentinel id instead of a database id.
 * toContentValues writes back only some of the columns the Cursor constructor reads. Display names
 * fall back from the private label to the public label, then the previous alias, then a list of
 * member names resolved through a ProviderFactory. Board settings and fire GPS are re-parsed from
 * their stored strings on every call.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;

import java.util.ArrayList;
import java.util.Vector;

import app.messenger.ListItem;
import app.messenger.ProviderFactory;
import app.messenger.RecordList;

public class ChatRoom implements ListItem.Item {
    public static final Uri ROOMS_URI = Uri
            .parse("content://com.miraria.bravotalk.messages/rooms");
    /**
     * Database rID for loaded rooms; in-memory rooms hold -999, or -9999 when built as special,
     * and isSpecialRoom and isLocalOnly test for these values.
     */
    private long roomId;

    private long accountId;
    private String roomKey;
    private String roomName;
    private String previousAliasLabel;
    private String privateLabel;
    private String publicLabel;
    private long createDate;
    private int status;
    private long lastMsgId;
    private String lastServerMsgNumber;
    private String lastServerMsgEmoticon;
    private String lastServerMsgBody;
    private long lastServerMsgTime;
    private int lastServerMsgDeleted;
    private long lastActiveTime;
    /**
     * 1 means read, as isRead tests.
     */
    private int readFlag;
    /**
     * Loaded from the rUnreadMessageServer column, which toContentValues does not write back.
     */
    private long unreadCount;
    private String groupUserType;
    /**
     * May stay null; buildMemberNames checks for that, but getMemberNames iterates it directly.
     */
    private Vector<RoomDetail> members;
    private int roomType;
    private int fireType;
    private String fireCode;
    private Message2 fireInfo;
    /**
     * Comma-separated pair whose first field is returned as latitude and second as longitude.
     */
    private String fireGps;
    /**
     * '|'-separated string: index 0 drives isBoardSettingZero, index 1 drives isBoardSettingOne,
     * index 2 is the board owner key.
     */
    private String boardNotificationSetting;
    private int pushAlert;
    private int favourite;
    private String serverLastSenderUserKey;
    private String groupCallKey;
    private String roomTag;
    private boolean pinned;
    private RecordList subRooms;

    /**
     * New rooms start with push alerts on (pushAlert 1), as non-fire rooms (fireType 0), and with
     * the last message not deleted.
     */
    public ChatRoom() {
        lastServerMsgDeleted = 0;
        pushAlert = 1;
        fireType = 0;
    }

    /**
     * An empty filter matches nothing. Each label passes through HangulViewUtils.toInitialJamos
     * before a case-insensitive contains test, but the filter text is only lowercased. Any one
     * label matching is enough.
     */
    public boolean matchesSearch(String filterText) {
        if (TextUtils.isEmpty(filterText)) return false;
        String previousAlias = HangulViewUtils.toInitialJamos(previousAliasLabel);
        String privateLabel = HangulViewUtils.toInitialJamos(this.privateLabel);
        String publicLabel = HangulViewUtils.toInitialJamos(this.publicLabel);
        String label = HangulViewUtils.toInitialJamos(roomTag);

        return previousAlias.toLowerCase().contains(filterText.toLowerCase()) ||
                privateLabel.toLowerCase().contains(filterText.toLowerCase()) ||
                publicLabel.toLowerCase().contains(filterText.toLowerCase()) ||
                label.toLowerCase().contains(filterText.toLowerCase());
    }

    public void setPrivateLabel(String determineAppropriateChatSearchTerms) {
        privateLabel = determineAppropriateChatSearchTerms;
    }

    public int getRoomType() {
        return roomType;
    }

    /** The body of the room's last message (rLastServerMsgBody). */
    public void setLastMessage(String body) {
        this.lastServerMsgBody = body;
    }

    public void setPublicLabel(String publicLabel) {
        this.publicLabel = publicLabel;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setLastActiveTime(long currentTime) {
        lastActiveTime = currentTime;
    }

    /**
     * True only for the exact group user type "U"; null or empty values give false.
     */
    public boolean isUserGroupType() {
        return !TextUtils.isEmpty(groupUserType)
                && groupUserType.equals("U");
    }

    public void setAccountId(long id) {
        accountId = id;
    }

    /**
     * Same four labels as matchesSearch, but compared raw and lowercased without the jamo
     * conversion. Null labels, and an empty room tag, are skipped instead of matched.
     */
    public boolean matchesLabel(String sample) {
        return (previousAliasLabel != null && previousAliasLabel.toLowerCase().contains(sample.toLowerCase()))
                || (privateLabel != null && privateLabel.toLowerCase().contains(sample.toLowerCase()))
                || (publicLabel != null && publicLabel.toLowerCase().contains(sample.toLowerCase()))
                || (!TextUtils.isEmpty(roomTag) && roomTag.toLowerCase().contains(sample.toLowerCase()));
    }

    public String getLastServerMsgBody() {
        return lastServerMsgBody;
    }
    
    /**
     * For fireGps "37.5,127.0" this returns "127.0". A value with no comma gives "".
     */
    public String getFireGpsLongitude(){
    	if(TextUtils.isEmpty(fireGps)) return "";
    	String[] splitedFireGps = fireGps.split(",");
    	if(splitedFireGps.length >= 2)return splitedFireGps[1];
    	return "";
    }

    public boolean isLastMsgDeleted() {
        return lastServerMsgDeleted == 1;
    }

    public void setRoomName(String name) {
        roomName = name;
    }

    public void setUnreadCount(long newCount) {
        unreadCount = newCount;
    }

    public boolean isBoardSettingOne() {
        return isBoardSettingEnabled(1);
    }

    public void setRoomKey(String key) {
        roomKey = key;
    }

    public long getLastServerMsgTime() {
        return lastServerMsgTime;
    }

    public String getRoomTag() {
        return roomTag;
    }

    public boolean isFavourite() {
        // Any value of 1 or more counts as a favourite.
        return favourite >= 1;
    }

    public boolean isRead() {
        return readFlag == 1;
    }

    public String getLastServerMsgEmoticon() {
        return lastServerMsgEmoticon;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ChatRoom)) return false;
        ChatRoom room = (ChatRoom) object;
        return TextUtils.equals(room.roomKey, roomKey);
    }

    @Override
    public int hashCode() {
        return roomKey == null ? 0 : roomKey.hashCode();
    }

    public Vector<RoomDetail> getMembers() {
        return members;
    }

    @Override
    public String getPrimaryKey() {
        return roomKey + "_" + roomTag;
    }

    public String getServerLastSenderUserKey() {
        return serverLastSenderUserKey;
    }

    public String getRoomName() {
        return roomName;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public boolean isFireRoom() {
        return fireType > 0;
    }

    public boolean isLocalOnly() {
        return this.roomId == -9999L;
    }

    /**
     * Treats subRooms as a Vector of ChatRoom and collects each non-empty room key. It returns an
     * empty list when there are no sub rooms.
     */
    public ArrayList<String> getSubRoomNames() {
        ArrayList<String> subRoomNames = new ArrayList<String>();
        if (subRooms != null) {
            for (ChatRoom room : (Vector<ChatRoom>) subRooms) {
                if (!TextUtils.isEmpty(room.getRoomKey())) {
                    subRoomNames.add(room.getRoomKey());
                }
            }
        }

        return subRoomNames;
    }

    public long getRoomId() {
        return roomId;
    }

    /**
     * Despite the name, this collects user keys, not display names, and only for members whose
     * status is 1.
     */
    public ArrayList<String> getMemberNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (RoomDetail rd : members) {
            if (rd.getStatus() == 1) {
                names.add(rd.getUserKey());
            }
        }

        return names;
    }

    public boolean isPushAlertOn() {
        return pushAlert > 0;
    }

    public int getStatus() {
        return status;
    }

    public Message2 getFireInfo() {
        return fireInfo;
    }

    /**
     * Fire rooms always count as public. With no labels at all the result is false. Otherwise it
     * is true only when the private label is empty, meaning the public label is the one shown.
     */
    public boolean isDisplayAsPublic() {
        if (isFireRoom()) return true;
        String privateLabel = this.privateLabel;
        String publicLabel = this.publicLabel;
        if (TextUtils.isEmpty(privateLabel) && TextUtils.isEmpty(publicLabel))
            return false;
        boolean isDisplayAsPublic = TextUtils.isEmpty(privateLabel);
        return isDisplayAsPublic;
    }

    public boolean isPinned() {
        return pinned;
    }
    
    /**
     * For fireGps "37.5,127.0" this returns "37.5". A value with fewer than two fields gives "".
     */
    public String getFireGpsLatitude(){
    	if(TextUtils.isEmpty(fireGps)) return "";
    	String[] splitedFireGps = fireGps.split(",");
    	if(splitedFireGps.length >= 2)return splitedFireGps[0];
    	return "";
    }

    public boolean isBoardSettingZero() {
        return isBoardSettingEnabled(0);
    }

    /**
     * Fire rooms return the public label even when it is empty. Other rooms take the first
     * non-empty of private, public and previous-alias labels, and fall back to member names with
     * the default owner-room text.
     */
    public String getDisplayName(Context ctx, ProviderFactory pf) {
        if (isFireRoom()) return this.publicLabel;
        String privateLabel = this.privateLabel;
        if (TextUtils.isEmpty(privateLabel)) {
            privateLabel = this.publicLabel;
            if (TextUtils.isEmpty(privateLabel)) {
                privateLabel = this.previousAliasLabel;
                if (TextUtils.isEmpty(privateLabel)) {
                    privateLabel = getDefaultDisplayName(ctx, pf);
                }
            }
        }

        return privateLabel;
    }

    public String getFireCode() {
        return fireCode;
    }

    public void setGroupUserType(String type) {
        groupUserType = type;
    }

    /**
     * Same label chain as getDisplayName, but it ends in "" instead of building member names, so
     * it needs no Context.
     */
    public String getDisplayLabel() {
        if (isFireRoom()) return publicLabel;
        String privateLabel = this.privateLabel;
        if (TextUtils.isEmpty(privateLabel)) {
            privateLabel = this.publicLabel;
            if (TextUtils.isEmpty(privateLabel)) {
                privateLabel = previousAliasLabel;
                if (TextUtils.isEmpty(privateLabel)) {
                    privateLabel = "";
                }
            }
        }

        return privateLabel;
    }

    public void setServerLastSenderUserKey(String serverLastSenderUserKey) {
        this.serverLastSenderUserKey = serverLastSenderUserKey;
    }

    /**
     * rID is left out so the provider assigns it. The deleted flag, unread count, fire code and
     * GPS, board setting, favourite and room tag are not written either, so those fields only come
     * in through the Cursor constructor.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("rAccID", accountId);
        values.put("rRoomKey", roomKey);
        values.put("rRoomName", roomName);
        values.put("rRoomNameLabelPreviousAlias", previousAliasLabel);
        values.put("rRoomNameLabelPrivate", privateLabel);
        values.put("rRoomNameLabelPublic", publicLabel);
        values.put("rCreateDate", createDate);
        values.put("rStatus", status);
        values.put("rLastMsgID", lastMsgId);
        values.put("rLastServerMsgNumber", lastServerMsgNumber);
        values.put("rLastServerMsgEmoticon", lastServerMsgEmoticon);
        values.put("rLastServerMsgBody", lastServerMsgBody);
        values.put("rLastServerMsgTime", lastServerMsgTime);
        values.put("rIRead", readFlag);
        values.put("rRoomType", roomType);
        values.put("rRoomFireType", fireType);
        values.put("rRoomGroupUserType", groupUserType);
        values.put("rRoomPushAlert", pushAlert);
        values.put("rServerLastSenderUserKey", serverLastSenderUserKey);
        values.put("rGroupCallKey", groupCallKey);

        return values;
    }

    public ChatRoom(String tag, RecordList subRoomsIn) {
        this(tag, false, subRoomsIn);
    }
    
    /**
     * builder collects members whose status is 1, skipping the current user; allNames also keeps
     * members with other statuses, but only roster users and keys matching code G or A. A member
     * with no roster entry and neither code is added to builder only when active and not the
     * logged-in user, and an empty name is shown as the unknown-user string.
     */
    private String buildMemberNames(Context ctx, ProviderFactory pf, String ownerRoomText) {
        final String unknownUserText = ctx.getString(R.string.chat_unknown_user);
        StringBuilder builder = new StringBuilder();
        StringBuilder allNames = new StringBuilder();
        if (getMembers() != null) {
            int added = 0;
            for (int i = 0; i < getMembers().size(); i++) {
                RoomDetail mem = getMembers().get(i);
                RosterUser user = pf.createProvider(mem.getUserKey());
                if (user != null) {
                    if (!user.isCurrentUser(ctx)) {
                        if (mem.getStatus() == 1) {
                            builder.append(user.getName(ctx));
                            builder.append(", ");
                            added++;
                        }
                        allNames.append(user.getName(ctx));
                        allNames.append(", ");
                    }
                } else if (CodeFlags.containsCodeG(mem
                		.getUserKey()) || CodeFlags.containsCodeA(mem
                				.getUserKey())) {
                    if (mem.getStatus() == 1) {
                        builder.append(mem.getUserName());
                        builder.append(", ");
                        added++;
                    }
                    allNames.append(mem.getUserName());
                    allNames.append(", ");
                } else if (!RosterUser.isLoggedInUser(ctx,
                        mem.getUserKey()) && mem.getStatus() == 1) {
                    if (TextUtils.isEmpty(mem.getUserName())) {
                        builder.append(unknownUserText);
                        builder.append(", ");
                    } else {
                        builder.append(mem.getUserName());
                        builder.append(", ");
                    }

                    added++;
                }
                // Checked after every member, so at most 20 names are added to builder.
                if (added >= 20) break;
            }
        }
        // This removes the comma before the final space, so "Ann, Bob, " becomes "Ann, Bob " and
        // the trailing space stays.
        if (builder.length() > 1) builder.deleteCharAt(builder.length() - 2);
        // Active members win. If none qualified, the names from allNames are used, and
        // ownerRoomText is used when that is empty too, including when members is null.
        if (builder.length() > 0) {
            return builder.toString();
        } else {
            if (allNames.length() > 1) allNames
                    .deleteCharAt(allNames.length() - 2);
            if (allNames.length() <= 0) {
                allNames.append(ownerRoomText);
            }
            return allNames.toString();
        }
    }

    public ChatRoom(String tag, boolean specialRoom, RecordList subRoomsIn) {
        lastServerMsgDeleted = 0;
        roomTag = tag;
        // Both values are sentinels below any database id; -9999 also makes isLocalOnly true.
        roomId = specialRoom ? -9999L : -999L;
        subRooms = subRoomsIn;
    }

    /**
     * Splits a comma-separated key list and skips empty keys and keys the factory cannot resolve.
     * For example, "a,,b" with both resolvable yields "NameA, NameB " after the last comma is
     * removed, and empty input returns "".
     */
    public static String joinUserNames(Context context,
            ProviderFactory providerFactory, String userKeys) {
        if(TextUtils.isEmpty(userKeys)) return "";
        final StringBuilder sb = new StringBuilder();
        final String[] keys = userKeys.split(",");
        RosterUser rosterUser = null;
        for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
                rosterUser = providerFactory.createProvider(key);
                if (rosterUser != null) {
                    sb.append(rosterUser.getName(context));
                    sb.append(", ");
                }
            }
        }
        if (sb.length() > 1) sb.deleteCharAt(sb.length() - 2);

        return sb.toString();
    }

    /**
     * Columns are looked up by name, so the cursor must be on a row whose projection includes
     * every column read here.
     */
    public ChatRoom(Cursor cursor) {
        roomId = cursor.getLong(cursor.getColumnIndex("rID"));
        accountId = cursor.getLong(cursor.getColumnIndex("rAccID"));
        roomKey = cursor.getString(cursor.getColumnIndex("rRoomKey"));
        roomName = cursor.getString(cursor.getColumnIndex("rRoomName"));
        previousAliasLabel = cursor.getString(cursor
                .getColumnIndex("rRoomNameLabelPreviousAlias"));
        privateLabel = cursor.getString(cursor
                .getColumnIndex("rRoomNameLabelPrivate"));
        publicLabel = cursor.getString(cursor
                .getColumnIndex("rRoomNameLabelPublic"));
        createDate = cursor.getLong(cursor.getColumnIndex("rCreateDate"));
        status = cursor.getInt(cursor.getColumnIndex("rStatus"));
        lastMsgId = cursor.getLong(cursor.getColumnIndex("rLastMsgID"));
        lastServerMsgNumber = cursor.getString(cursor
                .getColumnIndex("rLastServerMsgNumber"));
        lastServerMsgEmoticon = cursor.getString(cursor
                .getColumnIndex("rLastServerMsgEmoticon"));
        lastServerMsgBody = cursor.getString(cursor
                .getColumnIndex("rLastServerMsgBody"));
        lastServerMsgTime = cursor.getLong(cursor
                .getColumnIndex("rLastServerMsgTime"));
        lastServerMsgDeleted = cursor.getInt(cursor
                .getColumnIndex("rLastServerMsgDeleted"));
        readFlag = cursor.getInt(cursor.getColumnIndex("rIRead"));
        unreadCount = cursor.getLong(cursor
                .getColumnIndex("rUnreadMessageServer"));
        groupUserType = cursor.getString(cursor
                .getColumnIndex("rRoomGroupUserType"));
        roomType = cursor.getInt(cursor.getColumnIndex("rRoomType"));
        fireType = cursor.getInt(cursor.getColumnIndex("rRoomFireType"));
        fireCode = cursor.getString(cursor.getColumnIndex("rRoomFireCode"));
        fireGps = cursor.getString(cursor.getColumnIndex("rRoomFireGPS"));
        boardNotificationSetting = cursor.getString(cursor
                .getColumnIndex("rRoomBoardNotificationSetting"));
        pushAlert = cursor.getInt(cursor.getColumnIndex("rRoomPushAlert"));
        favourite = cursor.getInt(cursor.getColumnIndex("rRoomFavourite"));
        serverLastSenderUserKey = cursor.getString(cursor
                .getColumnIndex("rServerLastSenderUserKey"));
        groupCallKey = cursor.getString(cursor.getColumnIndex("rGroupCallKey"));
        roomTag = cursor.getString(cursor.getColumnIndex("rRoomTag"));
    }

    /**
     * Same fallback chain as the two-argument overload, but the caller supplies the text used when
     * no member names can be built.
     */
    public String getDisplayName(Context context, ProviderFactory pf,
            String ownerRoomText) {
        if (isFireRoom()) return this.publicLabel;
        String privateLabel = this.privateLabel;
        if (TextUtils.isEmpty(privateLabel)) {
            privateLabel = this.publicLabel;
            if (TextUtils.isEmpty(privateLabel)) {
                privateLabel = this.previousAliasLabel;
                if (TextUtils.isEmpty(privateLabel)) {
                    privateLabel = buildMemberNames(context, pf, ownerRoomText);
                }
            }
        }

        return privateLabel;
    }

    public String getDefaultDisplayName(Context context, ProviderFactory pf) {
        return buildMemberNames(context, pf, context.getString(R.string.chat_list_owner_room));
    }

    public void setStatus(int roomStatus) {
        status = roomStatus;
    }

    public void setCreateDate(long currentTime) {
        createDate = currentTime;
    }

    public void setMembers(Vector<RoomDetail> memberData) {
        members = memberData;
    }

    /**
     * The setting counts as enabled when it parses to 1 or more. An empty, missing or non-numeric
     * field gives false, with the parse exception printed and swallowed.
     */
    private boolean isBoardSettingEnabled(int index) {
        try {
            String value = getBoardSetting(index);
            if (TextUtils.isEmpty(value)) return false;

            return Integer.parseInt(value) >= 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setFireInfo(Message2 fireDetails) {
        fireInfo = fireDetails;
    }

    public void setPinned(boolean pinStatus) {
        pinned = pinStatus;
    }

    /**
     * The host must equal the board owner key at index 2, and setting 0 must not be enabled. For
     * example, "0|1|u7" is owned by "u7", while "1|1|u7" is not.
     */
    public boolean isOwnedBy(String host) {
        String boardOwnerKey = getBoardOwnerKey();
        boolean boardSettingZero = isBoardSettingZero();

        return host.equals(boardOwnerKey) && !boardSettingZero;
    }

	@Override
	public int getViewType() {
        // View type 0 is used for special rooms and untagged rooms, and 1 for tagged rooms loaded
        // from the database.
        return isSpecialRoom() || TextUtils.isEmpty(roomTag) ? 0 : 1;
	}

	@Override
	public boolean isSpecialRoom() {
        // Requires both a tag and one of the two sentinel ids set by the tag constructors.
        return !TextUtils.isEmpty(roomTag)
                && (roomId == -999L|| roomId == -9999L);
	}

    public void setLastMsgId(long newMsgId) {
        lastMsgId = newMsgId;
    }

    public String getBoardOwnerKey() {
        return getBoardSetting(2);
    }

    // board settings are stored as a '|'-separated list
    private String getBoardSetting(int index) {
        // An index past the end of the list gives "", as does an empty setting string. For
        // example, "1|0" at index 2 returns "".
        if (TextUtils.isEmpty(boardNotificationSetting)) return "";
        final String[] settings = boardNotificationSetting.split("\\|");
        if (settings.length > index) {
            return settings[index];
        }

        return "";
    }
}
