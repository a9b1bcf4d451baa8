/*
 * Stores rooms, room members, messages, their file details, a bookmark/file list cache and recent
 * searches in one SQLite database and serves them through the ContentResolver. The first query
 * parameter the code checks for decides each request, and path segments carry its arguments; only
 * URIs with none of those parameters fall through to the UriMatcher. Each write runs in one
 * transaction through storeMessage, ensureRoom and the room helpers, which keep a room's summary,
 * unread count and members in step with its messages. Every write ends in a throttled change
 * notification on the base URIs, and cursors watch those same base URIs.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Content provider of the chat data (authority com.miraria.bravotalk.messages): rooms, room
 * members, messages, their file details, the bookmark/file list cache and recent searches. As in
 * the sibling providers, most operations are picked by a non-empty query parameter; keys travel
 * as path segments after the table name (for example rooms/&lt;roomKey&gt;).
 */
public class MessageProvider extends ContentProvider {

	private static final String AUTHORITY = "com.miraria.bravotalk.messages";

	/**
	 * These base addresses are exactly what notifyRunnable notifies. baseUri maps every request
	 * back to one of them, so a cursor hears the changes of its table.
	 */
	public static final Uri ROOMS_URI = Uri.parse("content://" + AUTHORITY + "/rooms");
	public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");
	public static final Uri MESSAGES_DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/messages_details");
	public static final Uri ROOM_DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/room_details");
	public static final Uri RECENT_SEARCHS_URI = Uri.parse("content://" + AUTHORITY + "/recent_searchs");

	/**
	 * UriMatcher codes. They are used by getType and only after no operation parameter has
	 * matched.
	 */
	private static final int ROOMS = 1;
	private static final int ROOM_ID = 2;
	private static final int MESSAGES = 3;
	private static final int MESSAGE_ID = 4;
	private static final int MESSAGE_DETAILS = 5;
	private static final int ROOM_DETAILS = 6;
	private static final int RECENT_SEARCHS = 7;

	private static final UriMatcher uriMatcher;

	static {
		// The # wildcard matches digits only, so a room key in the path never hits ROOM_ID.
		// Requests keyed by room key depend on a query parameter instead.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "rooms", ROOMS);
		uriMatcher.addURI(AUTHORITY, "rooms/#", ROOM_ID);
		uriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
		uriMatcher.addURI(AUTHORITY, "messages/#", MESSAGE_ID);
		uriMatcher.addURI(AUTHORITY, "messages_details/#", MESSAGE_DETAILS);
		uriMatcher.addURI(AUTHORITY, "room_details/#", ROOM_DETAILS);
		uriMatcher.addURI(AUTHORITY, "recent_searchs", RECENT_SEARCHS);
	}

	/** The create date given to a message still being sent; it is not a server time. */
	private static final long SENDING_DATE = 90000000000000L;
	/** Marker in param_data of a room list row that tells the user has left the room. */
	private static final String LEFT_ROOM = "PARAM_DATA_VALUE_LEFT_ROOM_CHEAT";

	/**
	 * Each column definition serves twice: it builds the CREATE TABLE text, and through
	 * columnNames it builds the whitelist that pick applies to incoming values.
	 */
	private static final String ROOM_COLUMNS = "rID INTEGER PRIMARY KEY AUTOINCREMENT,rAccID INTEGER,rRoomKey VARCHAR,"
			+ "rRoomName VARCHAR,rRoomNameLabelPreviousAlias VARCHAR,rRoomNameLabelPrivate VARCHAR,rRoomNameLabelPublic VARCHAR,"
			+ "rCreateDate INTEGER,rStatus INTEGER DEFAULT 1,rLastMsgID INTEGER DEFAULT -1,rLastServerMsgNumber VARCHAR,"
			+ "rLastServerMsgEmoticon VARCHAR,rLastServerMsgBody VARCHAR,rLastServerMsgTime INTEGER DEFAULT 0,"
			+ "rLastServerMsgDeleted INTEGER DEFAULT 0,rIRead INTEGER DEFAULT 1,rUnreadMessageServer INTEGER DEFAULT 0,"
			+ "rRoomGroupUserType VARCHAR,rRoomType INTEGER DEFAULT 0,rRoomFireType INTEGER DEFAULT 0,rRoomFireCode VARCHAR,"
			+ "rRoomFireGPS VARCHAR,rRoomBoardNotificationSetting VARCHAR,rRoomPushAlert INTEGER DEFAULT 1,"
			+ "rRoomFavourite INTEGER DEFAULT 0,rServerLastSenderUserKey VARCHAR,rGroupCallKey VARCHAR,rRoomTag VARCHAR";
	private static final String ROOM_DETAIL_COLUMNS = "rd_id INTEGER PRIMARY KEY AUTOINCREMENT,rd_r_id INTEGER,"
			+ "rd_u_key VARCHAR,rd_join_date INTEGER,rd_status INTEGER DEFAULT 1,rd_u_name VARCHAR";
	// message columns besides msg_id, shared by the messages table and the list cache
	private static final String MESSAGE_DATA_COLUMNS = "msg_rID INTEGER,msg_userKey VARCHAR,msg_numberKey VARCHAR,"
			+ "msg_status INTEGER,msg_style VARCHAR,msg_emoticon VARCHAR,msg_body VARCHAR,msg_create_date INTEGER,"
			+ "msg_format VARCHAR,msg_format_size INTEGER,msg_failed INTEGER DEFAULT 0,msg_type INTEGER,"
			+ "msg_readed_key VARCHAR,msg_unreaded_key VARCHAR,msg_count_unreaded INTEGER DEFAULT 0,msg_total_user INTEGER,"
			+ "msg_mark_as_readed INTEGER DEFAULT 1,msg_client_id VARCHAR,msg_send_status INTEGER DEFAULT 0,"
			+ "msg_third_party_id INTEGER DEFAULT 0,msg_is_deleted INTEGER DEFAULT 0,msg_is_bookmark INTEGER DEFAULT 0,"
			+ "msg_bookmark_key VARCHAR,msg_preview_image_path VARCHAR,msg_preview_desc VARCHAR,msg_preview_title VARCHAR,"
			+ "msg_preview_canonicalUrl VARCHAR,msg_sip_user_key_received VARCHAR,msg_sip_key VARCHAR,msg_sip_type INTEGER,"
			+ "msg_sip_status INTEGER,msg_sip_duration INTEGER";
	// file detail columns besides msg_dt_id and msg_dt_msg_id
	private static final String DETAIL_DATA_COLUMNS = "msg_dt_file_name VARCHAR,msg_dt_file_key VARCHAR,"
			+ "msg_dt_status INTEGER DEFAULT 0,msg_dt_address VARCHAR,msg_dt_port INTEGER,msg_dt_support_clouddisk INTEGER DEFAULT 0,"
			+ "msg_dt_file_size INTEGER,msg_dt_file_path VARCHAR,msg_dt_http_server_storage_path VARCHAR,"
			+ "msg_dt_http_server_file_name VARCHAR,msg_dt_http_server_file_path VARCHAR,msg_dt_http_server_host_name VARCHAR,"
			+ "msg_dt_http_server_file_receiver VARCHAR,msg_dt_file_record_time INTEGER,msg_dt_has_file INTEGER DEFAULT 1";
	/**
	 * The cache row has its own key, flMsgId. The list queries alias it as msg_id and msg_dt_id,
	 * so their cursors read like a message and detail join.
	 */
	private static final String FILE_LIST_KEY_COLUMNS = "flMsgId INTEGER PRIMARY KEY AUTOINCREMENT,flMSGRoomKey VARCHAR,"
			+ "flMSGBookmarkKey VARCHAR,flMSGBookMarkCreateTime INTEGER";
	private static final String RECENT_COLUMNS = "recent_id INTEGER PRIMARY KEY AUTOINCREMENT,recent_acc_id INTEGER,"
			+ "recent_user_key VARCHAR,recent_room_key VARCHAR,recent_time INTEGER";

	/**
	 * These whitelists are used by pick. Incoming ContentValues often carry extra keys such as
	 * param_data or the bookmark temp keys, and SQLite rejects a write that names a column the
	 * table lacks.
	 */
	private static final Set<String> roomColumns = columnNames(ROOM_COLUMNS);
	private static final Set<String> roomDetailColumns = columnNames(ROOM_DETAIL_COLUMNS);
	private static final Set<String> messageColumns = columnNames(MESSAGE_DATA_COLUMNS);
	private static final Set<String> detailColumns = columnNames(DETAIL_DATA_COLUMNS);
	/**
	 * A cache row holds message and detail columns side by side, so its whitelist joins all three
	 * definitions.
	 */
	private static final Set<String> fileListColumns = columnNames(FILE_LIST_KEY_COLUMNS + "," + MESSAGE_DATA_COLUMNS + "," + DETAIL_DATA_COLUMNS);
	private static final Set<String> recentColumns = columnNames(RECENT_COLUMNS);

	/**
	 * onCreate runs these in order. The indexes cover the columns that lookups filter on: the room
	 * key, a message's room, a detail's message and a member's room.
	 */
	private static final String[] CREATE_STATEMENTS = {
			"CREATE TABLE rooms (" + ROOM_COLUMNS + ")",
			"CREATE TABLE room_details (" + ROOM_DETAIL_COLUMNS + ")",
			"CREATE TABLE messages (msg_id INTEGER PRIMARY KEY AUTOINCREMENT," + MESSAGE_DATA_COLUMNS + ")",
			"CREATE TABLE messages_details (msg_dt_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_dt_msg_id INTEGER," + DETAIL_DATA_COLUMNS + ")",
			"CREATE TABLE file_list (" + FILE_LIST_KEY_COLUMNS + "," + MESSAGE_DATA_COLUMNS + "," + DETAIL_DATA_COLUMNS + ")",
			"CREATE TABLE recent_searchs (" + RECENT_COLUMNS + ")",
			"CREATE INDEX room_key_index ON rooms (rRoomKey)",
			"CREATE INDEX msg_room_index ON messages (msg_rID)",
			"CREATE INDEX msg_detail_index ON messages_details (msg_dt_msg_id)",
			"CREATE INDEX room_detail_index ON room_details (rd_r_id)",
	};
	/**
	 * Lists every table; delete_all_table clears all of them and an upgrade drops all of them.
	 */
	private static final String[] TABLES = { "rooms", "room_details", "messages", "messages_details", "file_list", "recent_searchs" };

	private MessageDbHelper dbHelper;
	/**
	 * Created together with the provider, so delayed notifications run on the looper of the thread
	 * that created it.
	 */
	private Handler handler = new Handler();
	/**
	 * The time of the latest notifyChanged call in milliseconds, whether that call notified at
	 * once or deferred.
	 */
	long lastNotifyTime = 0;
	/** A message was stored or changed since the last notification. */
	private final AtomicBoolean messagesChanged = new AtomicBoolean();

	/**
	 * Runs either directly from notifyChanged or later through handler, depending on the throttle.
	 * getAndSet clears the message flag in the same step, so a message change made after the read
	 * stays set for the next run.
	 */
	private Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
			// A message updates its room, so a message change is told to every observed base URI;
			// a change of rooms alone (a room's state or members) is not told to the messages'.
			if (messagesChanged.getAndSet(false)) {
				getContext().getContentResolver().notifyChange(MESSAGES_URI, null);
				getContext().getContentResolver().notifyChange(MESSAGES_DETAILS_URI, null);
			}
			getContext().getContentResolver().notifyChange(ROOMS_URI, null);
			getContext().getContentResolver().notifyChange(ROOM_DETAILS_URI, null);
			getContext().getContentResolver().notifyChange(RECENT_SEARCHS_URI, null);
		}
	};

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened on the first getWritableDatabase
		// call.
		dbHelper = new MessageDbHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Only URIs the matcher knows have a type. A URI such as rooms/ followed by a non-numeric
		// key makes this throw.
		switch (uriMatcher.match(uri)) {
			case ROOMS:
				return "vnd.android.cursor.dir/com.miraria.bravotalk.rooms";
			case ROOM_ID:
				return "vnd.android.cursor.item/com.miraria.bravotalk.rooms";
			case MESSAGES:
				return "vnd.android.cursor.dir/com.miraria.bravotalk.messages";
			case MESSAGE_ID:
				return "vnd.android.cursor.item/com.miraria.bravotalk.messages";
			case MESSAGE_DETAILS:
				return "vnd.android.cursor.dir/com.miraria.bravotalk.messages_details";
			case ROOM_DETAILS:
				return "vnd.android.cursor.dir/com.miraria.bravotalk.room_details";
			case RECENT_SEARCHS:
				return "vnd.android.cursor.dir/com.miraria.bravotalk.recent_searchs";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	// ------------------------------------------------------------------ query

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Reads use the same database object as the writes.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c;
		// The first parameter found decides the operation, so a URI carrying two of them runs only
		// the earlier branch. projection, selection and sortOrder are read only in the branches
		// that use them.
		if (has(uri, "query_room_list_active_param")) {
			// active rooms with their last stored message; UNREAD is 0 once the room is read
			c = db.rawQuery("SELECT R.*, M.*, CASE WHEN R.rIRead = 0 THEN R.rUnreadMessageServer ELSE 0 END AS UNREAD"
					+ " FROM rooms R LEFT JOIN messages M ON M.msg_id = R.rLastMsgID WHERE R.rStatus = 1"
					+ " ORDER BY R.rLastServerMsgTime DESC, R.rID DESC", null);
		} else if (has(uri, "query_room_list_active_optimize_param_ver2")) {
			// one row per member of each active room, in the sort type given as path segment:
			// 1 unread first, 2 latest message, 3 favourites first
			String sort = segment(uri, 1);
			// Path segment 1 picks the leading sort key: "1" puts rooms with rIRead 0 first, "3"
			// puts favourites first, and any other value sorts by message time alone. For example,
			// "3" gives ORDER BY R.rRoomFavourite DESC, R.rLastServerMsgTime DESC, R.rID DESC,
			// D.rd_id ASC.
			String order = "1".equals(sort) ? "R.rIRead ASC, " : "3".equals(sort) ? "R.rRoomFavourite DESC, " : "";
			// A room appears once per member row, so readers group consecutive rows by rID. The
			// LEFT JOIN keeps a room without members as one row whose member columns are null.
			c = db.rawQuery("SELECT R.*, D.* FROM rooms R LEFT JOIN room_details D ON D.rd_r_id = R.rID WHERE R.rStatus = 1"
					+ " ORDER BY " + order + "R.rLastServerMsgTime DESC, R.rID DESC, D.rd_id ASC", null);
		} else if (has(uri, "query_full_room_by_room_key")) {
			// Rows come in member order; a room without members still gives one row.
			c = db.rawQuery("SELECT R.*, D.* FROM rooms R LEFT JOIN room_details D ON D.rd_r_id = R.rID WHERE R.rRoomKey = ?"
					+ " ORDER BY D.rd_id ASC", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_room_id_by_room_key")) {
			// The newest row comes first when the same key was stored more than once, matching
			// findRoomId.
			c = db.query("rooms", null, "rRoomKey = ?", new String[] { segment(uri, 1) }, null, null, "rID DESC");
		} else if (has(uri, "query_room_id_by_room_name")) {
			c = db.query("rooms", null, "rRoomName = ?", new String[] { segment(uri, 1) }, null, null, "rID DESC");
		} else if (has(uri, "query_all_fire_room")) {
			// Any positive fire type counts, and inactive rooms are left out.
			c = db.query("rooms", null, "rRoomFireType > 0 AND rStatus = 1", null, null, null, "rLastServerMsgTime DESC");
		} else if (has(uri, "query_all_room_tag_list")) {
			// Null and empty tags are skipped, and DISTINCT gives each tag once.
			c = db.rawQuery("SELECT DISTINCT rRoomTag FROM rooms WHERE rStatus = 1 AND rRoomTag IS NOT NULL AND rRoomTag <> ''"
					+ " ORDER BY rRoomTag ASC", null);
		} else if (has(uri, "query_my_room_active_by_user_key")) {
			// the user's own rooms: active rooms whose only active member is that user
			c = db.rawQuery("SELECT R.* FROM rooms R WHERE R.rStatus = 1"
					+ " AND EXISTS (SELECT 1 FROM room_details D WHERE D.rd_r_id = R.rID AND D.rd_u_key = ? AND D.rd_status = 1)"
					+ " AND (SELECT COUNT(*) FROM room_details D WHERE D.rd_r_id = R.rID AND D.rd_status = 1) = 1",
					new String[] { segment(uri, 1) });
		} else if (has(uri, "query_room_active_by_list_user_key")) {
			// active rooms whose active members are exactly the quoted key list given as selection;
			// the path segment is the number of keys
			if (TextUtils.isEmpty(selection))
				return null;
			// The selection is pasted into IN (...) as a list of quoted keys. The count segment is
			// bound twice, so a room matches only when its number of active members equals the
			// count and all of them are in the list. For example, keys 'a','b' with count 2 skip a
			// room whose active members are a, b and c, because its total is 3.
			String count = segment(uri, 1);
			c = db.rawQuery("SELECT R.* FROM rooms R WHERE R.rStatus = 1"
					+ " AND (SELECT COUNT(*) FROM room_details D WHERE D.rd_r_id = R.rID AND D.rd_status = 1) = CAST(? AS INTEGER)"
					+ " AND (SELECT COUNT(*) FROM room_details D WHERE D.rd_r_id = R.rID AND D.rd_status = 1 AND D.rd_u_key IN ("
					+ selection + ")) = CAST(? AS INTEGER)", new String[] { count, count });
		} else if (has(uri, "query_room_detail_by_room_key")) {
			// Lists a room's members through its key rather than its rID, in the order they were
			// stored.
			c = db.rawQuery("SELECT D.* FROM room_details D JOIN rooms R ON D.rd_r_id = R.rID WHERE R.rRoomKey = ?"
					+ " ORDER BY D.rd_id ASC", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_contact_name_by_room_id_userkey")) {
			// Segment 1 is the room's rID and segment 2 the member's user key.
			c = db.query("room_details", null, "rd_r_id = ? AND rd_u_key = ?", new String[] { segment(uri, 1), segment(uri, 2) },
					null, null, null);
		} else if (has(uri, "query_unread_message_all_room_ver2")) {
			// Only rooms not marked read add their server count. IFNULL turns a SUM over no rows
			// into 0.
			c = db.rawQuery("SELECT IFNULL(SUM(CASE WHEN rIRead = 0 THEN rUnreadMessageServer ELSE 0 END), 0) FROM rooms"
					+ " WHERE rStatus = 1", null);
		} else if (has(uri, "query_unread_room_ver1")) {
			// ver1 returns the stored count as is, even for a room marked read, where ver2 returns
			// 0.
			c = db.rawQuery("SELECT rUnreadMessageServer FROM rooms WHERE rID = ?", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_unread_room_ver2")) {
			c = db.rawQuery("SELECT CASE WHEN rIRead = 0 THEN rUnreadMessageServer ELSE 0 END FROM rooms WHERE rID = ?",
					new String[] { segment(uri, 1) });
		} else if (has(uri, "query_all_msg_by_room_id")) {
			// the selection carries the WHERE condition with ORDER BY and LIMIT
			c = db.rawQuery("SELECT * FROM messages WHERE " + selection, selectionArgs);
		} else if (has(uri, "query_all_msg_by_room_id_ver2")) {
			// the page stays anchored: messages stored after the given time are left out
			long time = parseLong(segment(uri, 2));
			// args lists the anchor time first, because its ? comes before those in the caller's
			// selection. With time 0 (segment 2 absent or unparsable) only the caller's arguments
			// are bound. For example, time 500 with selection msg_rID = ? ORDER BY ... binds 500
			// and then the room id.
			List<String> args = new ArrayList<>();
			if (time > 0)
				args.add(String.valueOf(time));
			if (selectionArgs != null)
				for (String arg : selectionArgs)
					args.add(arg);
			c = db.rawQuery("SELECT * FROM messages WHERE " + (time > 0 ? "msg_create_date <= ? AND " : "") + selection,
					args.toArray(new String[0]));
		} else if (has(uri, "query_msg_text_by_room_key_number_key")) {
			// Finds the room by key and the message by its server number, both taken from the
			// path.
			c = db.rawQuery("SELECT M.* FROM messages M JOIN rooms R ON M.msg_rID = R.rID WHERE R.rRoomKey = ? AND M.msg_numberKey = ?",
					new String[] { segment(uri, 1), segment(uri, 2) });
		} else if (has(uri, "query_msg_file_by_room_key_number_key") || has(uri, "query_message_detail_by_msg_number_roomkey")) {
			// Two parameters share this branch. The LEFT JOIN also returns a text message, with
			// null detail columns.
			c = db.rawQuery("SELECT M.*, D.* FROM messages M JOIN rooms R ON M.msg_rID = R.rID"
					+ " LEFT JOIN messages_details D ON D.msg_dt_msg_id = M.msg_id WHERE R.rRoomKey = ? AND M.msg_numberKey = ?",
					new String[] { segment(uri, 1), segment(uri, 2) });
		} else if (has(uri, "query_message_detail_by_file_key")) {
			// Several detail rows may carry the same file key; only the newest one is returned.
			c = db.rawQuery("SELECT M.*, D.* FROM messages_details D JOIN messages M ON D.msg_dt_msg_id = M.msg_id"
					+ " WHERE D.msg_dt_file_key = ? ORDER BY D.msg_dt_id DESC LIMIT 1", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_all_file_msg_by_room_id")) {
			// The inner join keeps only messages that have a detail row.
			c = db.rawQuery("SELECT M.*, D.* FROM messages M JOIN messages_details D ON D.msg_dt_msg_id = M.msg_id"
					+ " WHERE M.msg_rID = ?", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_all_file_msg_non_tcp_by_room_id")) {
			// files that came over HTTP (third party 1) or the cloud disk (third party 2)
			c = db.rawQuery("SELECT M.*, D.* FROM messages M JOIN messages_details D ON D.msg_dt_msg_id = M.msg_id"
					+ " WHERE M.msg_rID = ? AND M.msg_third_party_id IN (1, 2)", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_all_file_msg_by_room_key_all_all_type")) {
			c = db.rawQuery("SELECT M.*, D.* FROM messages M JOIN rooms R ON M.msg_rID = R.rID"
					+ " JOIN messages_details D ON D.msg_dt_msg_id = M.msg_id WHERE R.rRoomKey = ?", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_all_msg_file_list_by_room_id_ver2")) {
			// messages/<rID>/<oldest loaded time>/<type>: type 1 photos, otherwise the other files;
			// the selection carries ORDER BY flMsgId and LIMIT
			long time = parseLong(segment(uri, 2));
			// Segment 3 "1" keeps msg_type 2 rows, and any other value keeps rows of other types.
			// Deleted messages are always left out.
			String typeFilter = "1".equals(segment(uri, 3)) ? " AND M.msg_type = 2" : " AND M.msg_type <> 2";
			// The selection is appended with no separator, so it must start with a space, for
			// example " ORDER BY flMsgId DESC LIMIT 20". msg_id is aliased as flMsgId so the same
			// ordering works here and on the cache. A positive time keeps only rows at or after
			// it.
			c = db.rawQuery("SELECT M.*, D.*, M.msg_id AS flMsgId FROM messages M JOIN messages_details D ON D.msg_dt_msg_id = M.msg_id"
					+ " WHERE M.msg_rID = ? AND M.msg_is_deleted = 0" + typeFilter + (time > 0 ? " AND M.msg_create_date >= ?" : "")
					+ (selection == null ? "" : selection),
					time > 0 ? new String[] { segment(uri, 1), String.valueOf(time) } : new String[] { segment(uri, 1) });
		} else if (has(uri, "query_all_photo_file_list_by_room_key_ver2")) {
			c = queryPhotoFiles(db, uri);
		} else if (has(uri, "query_all_msg_bookmark_list_by_room_key_ver2")) {
			// the selection carries ORDER BY and LIMIT; an empty room key lists every room. The cache
			// holds only what was fetched for the list screen, so the time segment needs no filter.
			String roomKey = uri.getQueryParameter("EXTRA_ROOM_KEY");
			// The room key comes from a query parameter, not the path. A missing or empty key
			// drops the WHERE clause, so every room's rows are listed.
			boolean byRoom = !TextUtils.isEmpty(roomKey);
			// As with the file list, the selection is appended as is and must begin with a space.
			c = db.rawQuery("SELECT *, flMsgId AS msg_id, flMsgId AS msg_dt_id FROM file_list"
					+ (byRoom ? " WHERE flMSGRoomKey = ?" : "") + (selection == null ? "" : selection),
					byRoom ? new String[] { roomKey } : null);
		} else if (has(uri, "query_msg_by_bookmark_key")) {
			// storeListRow keeps one row per non-empty bookmark key, so a non-empty key yields at
			// most one row.
			c = db.rawQuery("SELECT *, flMsgId AS msg_id, flMsgId AS msg_dt_id FROM file_list WHERE flMSGBookmarkKey = ?"
					+ " ORDER BY flMsgId DESC", new String[] { segment(uri, 1) });
		} else if (has(uri, "query_recent_search")) {
			// Ignores projection and selection and lists every entry, most recent first.
			c = db.query("recent_searchs", null, null, null, null, null, "recent_time DESC");
		} else {
			// Handles plain table URIs that carry no operation parameter; an unmatched URI returns
			// null.
			switch (uriMatcher.match(uri)) {
				case ROOMS:
					c = db.query("rooms", projection, selection, selectionArgs, null, null, sortOrder);
					break;
				case ROOM_ID:
					// ROOM_ID is the numeric rID, not the room key.
					c = db.query("rooms", projection, "rID = ?", new String[] { segment(uri, 1) }, null, null, null);
					break;
				case MESSAGE_ID:
					c = db.query("messages", projection, "msg_id = ?", new String[] { segment(uri, 1) }, null, null, null);
					break;
				case MESSAGE_DETAILS:
					// Segment 1 is the message's msg_id, and its detail rows come oldest first.
					c = db.query("messages_details", projection, "msg_dt_msg_id = ?", new String[] { segment(uri, 1) }, null, null,
							"msg_dt_id ASC");
					break;
				case ROOM_DETAILS:
					c = db.query("room_details", projection, "rd_r_id = ?", new String[] { segment(uri, 1) }, null, null, "rd_id ASC");
					break;
				case RECENT_SEARCHS:
					// Falls back to most recent first when no order is given.
					c = db.query("recent_searchs", projection, selection, selectionArgs, null, null,
							sortOrder == null ? "recent_time DESC" : sortOrder);
					break;
				default:
					return null;
			}
		}
		// The cursor watches only its table's base URI, for example the rooms base URI for
		// rooms/abc?query_full_room_by_room_key=1. notifyRunnable notifies exactly that URI.
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), baseUri(uri));
		return c;
	}

	/**
	 * Photos of a room around an anchor time: "begin" gives the nearest ones before it, "end" the
	 * nearest ones after it, both newest first, at most fl_extra_count_time rows.
	 */
	private Cursor queryPhotoFiles(SQLiteDatabase db, Uri uri) {
		// A missing room key is bound as an empty string, because Android's rawQuery bind
		// arguments may not be null.
		String roomKey = uri.getQueryParameter("fl_extra_room_key");
		// An absent or unparsable mid time becomes 0, and a negative count is raised to 0.
		String midTime = String.valueOf(parseLong(uri.getQueryParameter("fl_extra_mid_time")));
		String count = String.valueOf(Math.max(0, parseLong(uri.getQueryParameter("fl_extra_count_time"))));
		String photos = "SELECT M.*, D.* FROM messages M JOIN rooms R ON M.msg_rID = R.rID"
				+ " JOIN messages_details D ON D.msg_dt_msg_id = M.msg_id"
				+ " WHERE R.rRoomKey = ? AND M.msg_type = 2 AND M.msg_is_deleted = 0";
		// For "end", the inner query takes the count photos just after the anchor, oldest first,
		// and the outer query flips them to newest first. For example, photos at 10, 20, 30 and 40
		// with mid 15 and count 2 give 30, 20.
		if ("end".equals(uri.getQueryParameter("fl_extra_begin_or_end")))
			return db.rawQuery("SELECT * FROM (" + photos + " AND M.msg_create_date > ? ORDER BY M.msg_create_date ASC LIMIT CAST(? AS INTEGER))"
					+ " ORDER BY msg_create_date DESC", new String[] { roomKey == null ? "" : roomKey, midTime, count });
		// Any other value, or none, gives the photos strictly before the anchor, newest first. For
		// the same room, mid 35 with count 2 gives 30, 20.
		return db.rawQuery(photos + " AND M.msg_create_date < ? ORDER BY M.msg_create_date DESC LIMIT CAST(? AS INTEGER)",
				new String[] { roomKey == null ? "" : roomKey, midTime, count });
	}

	// ------------------------------------------------------------------ insert

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri result = null;
		// Each call is one transaction. If any write throws, setTransactionSuccessful is never
		// reached and endTransaction rolls back all of the call's writes.
		beginTransaction(db);
		boolean success = false;
		try {
			// Segment 1 is the room key, and an unknown room is created on the fly.
			if (has(uri, "insert_message_text_ver2") || has(uri, "insert_message_text")) {
				// the returned URI carries response_param when the room has to be asked from the
				// server again: the room was not stored yet, or (ver2) it is not the open room
				String roomKey = segment(uri, 1);
				// A one-element array that ensureRoom uses as an out parameter.
				boolean[] created = new boolean[1];
				long roomId = ensureRoom(db, roomKey, created);
				// A talk_history insert keeps the reader lists it brings; a live message has them
				// replaced by unreadByOthers. The inserted flag is not needed here, so a throwaway
				// array is passed.
				long msgId = storeMessage(db, roomId, has(uri, "talk_history") ? values : unreadByOthers(db, roomId, values), null, new boolean[1]);
				// For example, a new message for a known room arriving through
				// insert_message_text_ver2 while another room is open sets response_param. The
				// same message through insert_message_text does not.
				boolean refresh = created[0] || (has(uri, "insert_message_text_ver2") && !roomKey.equals(openRoomKey()));
				// The URI ends in the stored msg_id, or in -1 when storeMessage could not store
				// the row.
				Uri.Builder builder = Uri.withAppendedPath(MESSAGES_URI, String.valueOf(msgId)).buildUpon();
				if (refresh)
					builder.appendQueryParameter("response_param", "true");
				result = builder.build();
			} else if (has(uri, "insert_room_out") || has(uri, "insert_message_board_info_ver2")) {
				// a room notice; a member leaving (room out, or a notice of type 5) is also marked
				// inactive
				long roomId = ensureRoom(db, segment(uri, 1), new boolean[1]);
				long msgId = storeMessage(db, roomId, values, null, new boolean[1]);
				// A type 5 notice also marks its sender inactive; any other type only stores the
				// notice.
				Integer type = values.getAsInteger("msg_type");
				if (has(uri, "insert_room_out") || (type != null && type == 5)) {
					ContentValues member = new ContentValues();
					member.put("rd_status", 0);
					// The member is matched by the message's msg_userKey, and a null key is bound
					// as an empty string.
					db.update("room_details", member, "rd_r_id = ? AND rd_u_key = ?",
							new String[] { String.valueOf(roomId), text(values.getAsString("msg_userKey")) });
				}
				result = Uri.withAppendedPath(MESSAGES_URI, String.valueOf(msgId));
			} else if (has(uri, "insert_message_sending")) {
				// the message already names its room by msg_rID
				ContentValues message = pick(values, messageColumns);
				long msgId = db.insert("messages", null, message);
				// A missing msg_rID gives null, which setRoomLastMessageId ignores.
				setRoomLastMessageId(db, message.getAsLong("msg_rID"), msgId);
				result = Uri.withAppendedPath(MESSAGES_URI, String.valueOf(msgId));
			} else if (has(uri, "insert_sending_message_without_dupplicate")) {
				result = insertSendingWithoutDuplicate(db, uri);
			} else if (has(uri, "insert_new_room") || has(uri, "insert_new_room_ver2")) {
				// overwrite is false, so a room already stored with that key only takes the new
				// status.
				result = Uri.withAppendedPath(ROOMS_URI, String.valueOf(upsertRoom(db, values, false)));
			} else if (has(uri, "insert_recent_search_item")) {
				// IFNULL on the stored side and text() on the given side make null and empty keys
				// compare equal. Searching the same target twice therefore leaves one entry with
				// the newer time.
				ContentValues recent = pick(values, recentColumns);
				// one entry per account and target: an older entry of the same target is replaced
				db.delete("recent_searchs", "recent_acc_id = ? AND IFNULL(recent_user_key, '') = ? AND IFNULL(recent_room_key, '') = ?",
						new String[] { text(recent.getAsString("recent_acc_id")), text(recent.getAsString("recent_user_key")),
								text(recent.getAsString("recent_room_key")) });
				result = Uri.withAppendedPath(RECENT_SEARCHS_URI, String.valueOf(db.insert("recent_searchs", null, recent)));
			}
			// markTransactionSuccessful always returns true, so success stays false only when a
			// write above threw.
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		// Only a handled parameter produces a result, so an unknown URI neither writes nor
		// notifies.
		if (result != null)
			notifyChanged(uri);
		return result;
	}

	/**
	 * messages/&lt;roomKey&gt;/&lt;userKey&gt;/&lt;time&gt;: stores a sending row of that user at that time
	 * unless the room already holds one; the returned URI ends in the number of rows stored.
	 */
	private Uri insertSendingWithoutDuplicate(SQLiteDatabase db, Uri uri) {
		// An unknown room key creates the room first.
		long roomId = ensureRoom(db, segment(uri, 1), new boolean[1]);
		String userKey = segment(uri, 2);
		// An unparsable time segment becomes 0, and 0 is then both matched and stored.
		long time = parseLong(segment(uri, 3));
		// A row counts as a duplicate when room, sender and create time match; text and number are
		// not compared.
		Cursor c = db.query("messages", new String[] { "msg_id" }, "msg_rID = ? AND msg_userKey = ? AND msg_create_date = ?",
				new String[] { String.valueOf(roomId), userKey, String.valueOf(time) }, null, null, null);
		boolean exists;
		try {
			exists = c.moveToFirst();
		} finally {
			c.close();
		}
		int stored = 0;
		if (!exists) {
			ContentValues message = new ContentValues();
			message.put("msg_rID", roomId);
			message.put("msg_userKey", userKey);
			message.put("msg_create_date", time);
			// Send status 2 is one of the two values that update_all_message_interrupt later turns
			// into a failed message.
			message.put("msg_status", 3);
			message.put("msg_send_status", 2);
			long msgId = db.insert("messages", null, message);
			// db.insert returns -1 on failure, which leaves stored at 0.
			if (msgId >= 0) {
				setRoomLastMessageId(db, roomId, msgId);
				stored = 1;
			}
		}
		// The last segment is a count, not an id: messages/1 when a row was added, messages/0 when
		// one already existed or the insert failed.
		return Uri.withAppendedPath(MESSAGES_URI, String.valueOf(stored));
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// A null array is treated as empty, so every branch can iterate it.
		if (values == null)
			values = new ContentValues[0];
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		boolean handled = true;
		beginTransaction(db);
		boolean success = false;
		try {
			// Returns 1 only for a newly inserted row. An update of a known number or client id
			// counts 0.
			if (has(uri, "insert_message_file_ver2") || has(uri, "insert_message_file")) {
				// values[0] is the message, values[1] its file detail; returns 1 when a new message
				// was stored, 0 when it was already there
				if (values.length > 0) {
					long roomId = ensureRoom(db, segment(uri, 1), new boolean[1]);
					boolean[] inserted = new boolean[1];
					// A single value stores the message without a detail.
					storeMessage(db, roomId, values[0], values.length > 1 ? values[1] : null, inserted);
					count = inserted[0] ? 1 : 0;
				}
			} else if (has(uri, "insert_room_invite") || has(uri, "insert_room_invite_ver2")) {
				// invite notices: each stored message names a user who joins the room
				long roomId = ensureRoom(db, segment(uri, 1), new boolean[1]);
				for (ContentValues v : values) {
					boolean[] inserted = new boolean[1];
					storeMessage(db, roomId, v, null, inserted);
					if (inserted[0])
						count++;
					// Each notice's sender becomes or stays an active member, with the notice time
					// as join date. A notice without a user key is stored but adds no member.
					String userKey = v.getAsString("msg_userKey");
					if (!TextUtils.isEmpty(userKey)) {
						ContentValues member = new ContentValues();
						member.put("rd_u_key", userKey);
						member.put("rd_status", 1);
						member.put("rd_join_date", v.getAsLong("msg_create_date"));
						// upsertMember updates the existing row for that key or inserts one, so a
						// member invited again is reactivated rather than duplicated.
						upsertMember(db, roomId, member);
					}
				}
			} else if (has(uri, "insert_room_detail")) {
				count = insertRoomDetail(db, uri, values);
			} else if (has(uri, "insert_multi_room")) {
				// Counts every value, whether or not it was new; an existing room only takes its
				// status.
				for (ContentValues v : values) {
					upsertRoom(db, v, false);
					count++;
				}
			} else if (has(uri, "insert_multi_room_talk_optimize_ver2")) {
				for (ContentValues v : values) {
					String data = v.getAsString("param_data");
					// A left-room row only deactivates a stored room with that key; it never
					// creates one.
					if (LEFT_ROOM.equals(data)) {
						ContentValues left = new ContentValues();
						left.put("rStatus", 0);
						db.update("rooms", left, "rRoomKey = ?", new String[] { text(v.getAsString("rRoomKey")) });
					} else {
						// param_data holds the comma separated member keys, PARAM_DATA_1 the room name
						String name = v.getAsString("PARAM_DATA_1");
						// Copied so the caller's values stay unchanged. pick inside upsertRoom
						// later drops param_data and PARAM_DATA_1.
						ContentValues room = new ContentValues(v);
						if (!TextUtils.isEmpty(name))
							room.put("rRoomName", name);
						// overwrite is true, so every room column given replaces the stored one.
						long roomId = upsertRoom(db, room, true);
						// A null list leaves the members untouched. An empty string marks every
						// member inactive, because it splits into one empty key, which is skipped.
						if (data != null)
							replaceMembers(db, roomId, data);
					}
					count++;
				}
			} else if (has(uri, "insert_multi_message_bookmark_list_ver2")) {
				for (ContentValues v : values)
					count += storeListRow(db, v, null);
			} else if (has(uri, "insert_multi_message_file_bookmark_list_ver2")) {
				// first half the messages, second half their file details in the same order
				int half = values.length / 2;
				for (int i = 0; i < half; i++)
					count += storeListRow(db, values[i], values[half + i]);
			} else {
				// Unknown operations fall back to ContentProvider.bulkInsert, which calls insert
				// once per value after this empty transaction has ended.
				handled = false;
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (!handled)
			return super.bulkInsert(uri, values);
		// Handled batches notify even when nothing was stored.
		notifyChanged(uri);
		return count;
	}

	/**
	 * rooms/&lt;roomKey&gt;/&lt;status&gt;/&lt;flag&gt;/&lt;type&gt;/&lt;option&gt;: stores the room state and, when
	 * values are given, replaces its members with them. The flag is the fire type, the type the
	 * group/user type ("ROOM_TYPE_NONE" keeps it) and the option the room type (-999 keeps it).
	 */
	private int insertRoomDetail(SQLiteDatabase db, Uri uri, ContentValues[] values) {
		// Segment 1 is the room key; an unknown key creates the room before its state is written.
		long roomId = ensureRoom(db, segment(uri, 1), new boolean[1]);
		ContentValues room = new ContentValues();
		// A missing or unparsable status segment stores 0, which takes the room out of every query
		// that filters on rStatus = 1.
		room.put("rStatus", parseLong(segment(uri, 2)));
		long flag = parseLong(segment(uri, 3));
		// Only a positive flag is written, so this path never resets the fire type to 0.
		if (flag > 0)
			room.put("rRoomFireType", flag);
		String type = segment(uri, 4);
		if (!TextUtils.isEmpty(type) && !"ROOM_TYPE_NONE".equals(type))
			room.put("rRoomGroupUserType", type);
		String option = segment(uri, 5);
		if (!TextUtils.isEmpty(option) && !"-999".equals(option))
			room.put("rRoomType", parseLong(option));
		// Aliases are written only with param_alias_saved_it=true. When both aliases are given,
		// the previous alias ends as the public one, because it is put second.
		if ("true".equals(uri.getQueryParameter("param_alias_saved_it"))) {
			String aliasPrivate = uri.getQueryParameter("param_alias_private");
			String aliasPublic = uri.getQueryParameter("param_alias_public");
			if (!TextUtils.isEmpty(aliasPrivate)) {
				room.put("rRoomNameLabelPrivate", aliasPrivate);
				room.put("rRoomNameLabelPreviousAlias", aliasPrivate);
			}
			if (!TextUtils.isEmpty(aliasPublic)) {
				room.put("rRoomNameLabelPublic", aliasPublic);
				room.put("rRoomNameLabelPreviousAlias", aliasPublic);
			}
		}
		// room always holds rStatus, so this update never receives empty values.
		db.update("rooms", room, "rID = ?", new String[] { String.valueOf(roomId) });
		// With no member values, the members are left as they are and 0 is returned.
		if (values.length == 0)
			return 0;
		// A snapshot taken before the rewrite. Comparing it with the one taken after decides
		// whether messagesChanged is raised.
		String before = members(db, roomId);
		// Members are replaced, not merged. The rows get new rd_id values in the order of values,
		// and members not listed disappear.
		db.delete("room_details", "rd_r_id = ?", new String[] { String.valueOf(roomId) });
		for (ContentValues v : values) {
			// Unknown keys are dropped, and rd_r_id is forced to this room.
			ContentValues member = pick(v, roomDetailColumns);
			member.put("rd_r_id", roomId);
			db.insert("room_details", null, member);
		}
		// new or other members are a real change, which the chat screen hears on the messages'
		// address (a room it waits for appears); the same members again are not
		if (!before.equals(members(db, roomId)))
			messagesChanged.set(true);
		return values.length;
	}

	/** The room's members with their status, in key order. */
	private String members(SQLiteDatabase db, long roomId) {
		// Each row becomes key:status, ordered by key and status before concatenation, so the same
		// members stored in another order compare equal. For example, b active and a inactive give
		// a:0,b:1. A room without members gives an empty string through text().
		Cursor c = db.rawQuery("SELECT GROUP_CONCAT(m, ',') FROM (SELECT rd_u_key || ':' || IFNULL(rd_status, '') AS m FROM room_details"
				+ " WHERE rd_r_id = ? ORDER BY rd_u_key, rd_status)", new String[] { String.valueOf(roomId) });
		try {
			return c.moveToFirst() ? text(c.getString(0)) : "";
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ update

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		beginTransaction(db);
		boolean success = false;
		try {
			// Despite the name, any room column in values is written; pick drops the other keys.
			if (has(uri, "update_a_room_name_by_room_key")) {
				count = db.update("rooms", pick(values, roomColumns), "rRoomKey = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "update_a_room_name_by_room_id")) {
				count = db.update("rooms", pick(values, roomColumns), "rID = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "update_room_tag_by_room_key_list")) {
				// the path segment is the comma separated key list, each key quoted as
				// DatabaseUtils.sqlEscapeString quotes it: one ? a key
				List<String> keys = new ArrayList<>();
				StringBuilder marks = new StringBuilder();
				// Each quoted key becomes one bound ?, with doubled quotes undone. For example,
				// the segment 'a','b''c' gives the keys a and b'c and the list ?,?.
				for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("'((?:[^']|'')*)'").matcher(segment(uri, 1)); m.find();) {
					keys.add(m.group(1).replace("''", "'"));
					marks.append(marks.length() == 0 ? "?" : ",?");
				}
				ContentValues tag = new ContentValues();
				// A missing param_data stores NULL, which clears the tag of those rooms.
				tag.put("rRoomTag", uri.getQueryParameter("param_data"));
				count = db.update("rooms", tag, "rRoomKey IN (" + marks + ")", keys.toArray(new String[0]));
			} else if (has(uri, "update_a_room_last_message_delete_with_msg_number")) {
				ContentValues deleted = new ContentValues();
				deleted.put("rLastServerMsgDeleted", 1);
				// Marks the room only while its stored last message still has that number; a newer
				// last message is left alone.
				count = db.update("rooms", deleted, "rRoomKey = ? AND rLastServerMsgNumber = ?",
						new String[] { text(values.getAsString("rRoomKey")), text(values.getAsString("rLastServerMsgNumber")) });
			} else if (has(uri, "update_room_to_history")) {
				ContentValues history = new ContentValues();
				history.put("rStatus", 0);
				// There is no selection, so every room of every account becomes history.
				count = db.update("rooms", history, null, null);
			} else if (has(uri, "update_a_room_to_history")) {
				ContentValues history = new ContentValues();
				history.put("rStatus", 0);
				count = db.update("rooms", history, "rID = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "update_all_message_as_readed")) {
				// Here segment 1 is the numeric rID; the other mark-read parameters pass a room
				// key.
				count = markRoomRead(db, parseLong(segment(uri, 1)));
			} else if (has(uri, "update_all_message_as_readed_room_key") || has(uri, "update_all_message_read_by_room_key_ver2")
					|| has(uri, "query_all_unread_msg_and_send_all_read_by_room_key")) {
				// An unknown key gives -1, which matches no room or message, so the count stays 0
				// and nothing is notified.
				count = markRoomRead(db, findRoomId(db, segment(uri, 1)));
			} else if (has(uri, "query_all_msg_read_with_time_stamp_and_remove_count")) {
				// a member has read the room up to the given time
				Long time = values.getAsLong("msg_create_date");
				// A missing time becomes 0, so only messages created at or before 0 are affected.
				count = markReadBy(db, findRoomId(db, values.getAsString("rRoomKey")), values.getAsString("msg_userKey"),
						time == null ? 0 : time);
			} else if (has(uri, "update_a_message_read_by_room_key_user_key_number_key_ver2")) {
				// a member has read the room up to the message with that number
				long roomId = findRoomId(db, segment(uri, 1));
				// -1 marks a number that was not found, and then nothing is marked read.
				long time = -1;
				Cursor c = db.query("messages", new String[] { "msg_create_date" }, "msg_rID = ? AND msg_numberKey = ?",
						new String[] { String.valueOf(roomId), text(values.getAsString("msg_numberKey")) }, null, null, null);
				try {
					if (c.moveToFirst())
						time = c.getLong(0);
				} finally {
					c.close();
				}
				if (time >= 0)
					count = markReadBy(db, roomId, values.getAsString("msg_userKey"), time);
			} else if (has(uri, "update_a_message_by_room_key_number_key")) {
				// Values pass through the message whitelist. msg_numberKey in values selects the
				// row and is also written back unchanged.
				count = db.update("messages", pick(values, messageColumns), "msg_rID = ? AND msg_numberKey = ?",
						new String[] { String.valueOf(findRoomId(db, segment(uri, 1))), text(values.getAsString("msg_numberKey")) });
			} else if (has(uri, "update_a_message_by_id")) {
				count = db.update("messages", pick(values, messageColumns), "msg_id = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "update_a_message_detail_by_room_key_number_key")) {
				// The subquery finds the detail rows through their message's room and number.
				count = db.update("messages_details", pick(values, detailColumns),
						"msg_dt_msg_id IN (SELECT msg_id FROM messages WHERE msg_rID = ? AND msg_numberKey = ?)",
						new String[] { String.valueOf(findRoomId(db, segment(uri, 1))), text(values.getAsString("msg_numberKey")) });
			} else if (has(uri, "update_a_message_detail_by_id")) {
				// Segment 1 is the message's msg_id, not the detail row's own id.
				count = db.update("messages_details", pick(values, detailColumns), "msg_dt_msg_id = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "update_a_message_detail_by_file_key")) {
				count = db.update("messages_details", pick(values, detailColumns), "msg_dt_file_key = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "update_all_message_interrupt")) {
				// messages left sending or loading by a previous session are marked failed: status 1,
				// which the chat and history adapters draw with the remove/resend error view
				ContentValues failed = new ContentValues();
				failed.put("msg_send_status", 1);
				failed.put("msg_failed", 1);
				// Send status 1 and 2 both become 1, with msg_failed set.
				count = db.update("messages", failed, "msg_send_status IN (1, 2)", null);
			} else {
				// Handles plain table URIs; anything else changes nothing and returns 0.
				switch (uriMatcher.match(uri)) {
					case ROOMS:
						count = db.update("rooms", pick(values, roomColumns), selection, selectionArgs);
						break;
					case MESSAGES:
						count = db.update("messages", pick(values, messageColumns), selection, selectionArgs);
						break;
					default:
						break;
				}
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		// Only writes that changed rows notify. markRoomRead's guarded update relies on this to
		// stay silent for a room that was already read.
		if (count > 0)
			notifyChanged(uri);
		return count;
	}

	// ------------------------------------------------------------------ delete

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		beginTransaction(db);
		boolean success = false;
		try {
			// Empties every table, including the cache and recent searches, and keeps the schema.
			if (has(uri, "delete_all_table")) {
				for (String table : TABLES)
					count += db.delete(table, null, null);
			} else if (has(uri, "clear_recent_search")) {
				count = db.delete("recent_searchs", null, null);
			} else if (has(uri, "clear_msg_bookmark_list")) {
				String roomKey = uri.getQueryParameter("EXTRA_ROOM_KEY");
				// An empty or missing EXTRA_ROOM_KEY clears the whole cache; otherwise only that
				// room's rows are removed.
				count = TextUtils.isEmpty(roomKey) ? db.delete("file_list", null, null)
						: db.delete("file_list", "flMSGRoomKey = ?", new String[] { roomKey });
			} else if (has(uri, "clear_reset_msg_bookmark_list") || has(uri, "clear_msg_file_list")) {
				count = db.delete("file_list", null, null);
			} else if (has(uri, "delete_msg_by_bookmark_key")) {
				count = db.delete("file_list", "flMSGBookmarkKey = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "delete_message_file_by_id")) {
				// The details are deleted first and then the message, both in this transaction, so
				// neither survives alone.
				db.delete("messages_details", "msg_dt_msg_id = ?", new String[] { segment(uri, 1) });
				count = db.delete("messages", "msg_id = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "delete_message_text_by_id")) {
				count = db.delete("messages", "msg_id = ?", new String[] { segment(uri, 1) });
			} else if (has(uri, "delete_old_room_ver2")) {
				// the rooms stored under the account given as path segment, with their members
				String accId = segment(uri, 1);
				// Members are removed before their rooms, because the subquery finds them through
				// rooms.rAccID.
				db.delete("room_details", "rd_r_id IN (SELECT rID FROM rooms WHERE rAccID = ?)", new String[] { accId });
				count = db.delete("rooms", "rAccID = ?", new String[] { accId });
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		// Notifies after every delete, including unknown operations and deletes of zero rows.
		notifyChanged(uri);
		return count;
	}

	// ------------------------------------------------------------------ rooms

	private long findRoomId(SQLiteDatabase db, String roomKey) {
		// The newest rID wins when a key is stored twice, and -1 means none. Callers pass -1 on,
		// so their updates match nothing. A null key is bound as an empty string.
		Cursor c = db.query("rooms", new String[] { "rID" }, "rRoomKey = ?", new String[] { text(roomKey) }, null, null, "rID DESC");
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the id of the room with that key, storing a new active room of the current account
	 * first when there is none (created[0] then is true).
	 */
	private long ensureRoom(SQLiteDatabase db, String roomKey, boolean[] created) {
		long roomId = findRoomId(db, roomKey);
		if (roomId >= 0)
			return roomId;
		ContentValues room = new ContentValues();
		// With no active account, rAccID stays null, and the room falls under no account's
		// delete_old_room_ver2.
		String[] account = activeAccount();
		if (account != null)
			room.put("rAccID", parseLong(account[0]));
		room.put("rRoomKey", roomKey);
		room.put("rCreateDate", System.currentTimeMillis());
		room.put("rStatus", 1);
		created[0] = true;
		// Returns the new rID, or -1 when the insert failed.
		return db.insert("rooms", null, room);
	}

	/**
	 * Stores the room row by its key. A new row takes all values; a stored row takes all values
	 * when overwrite is set (a server room list), otherwise only its status (an insert of a room
	 * that turned out to exist).
	 */
	private long upsertRoom(SQLiteDatabase db, ContentValues values, boolean overwrite) {
		ContentValues room = pick(values, roomColumns);
		// The stored key decides which row is meant, so any rID in the values is dropped.
		room.remove("rID");
		// Looks the room up by rRoomKey; a missing key is looked up as an empty string.
		long roomId = findRoomId(db, room.getAsString("rRoomKey"));
		if (roomId < 0)
			return db.insert("rooms", null, room);
		ContentValues update = room;
		// For example, an existing room given rRoomName and rStatus 1 without overwrite has only
		// rStatus written.
		if (!overwrite) {
			update = new ContentValues();
			if (room.containsKey("rStatus"))
				update.put("rStatus", room.getAsInteger("rStatus"));
		}
		// SQLiteDatabase.update rejects empty values, so a non-overwrite call without a status
		// skips the update.
		if (update.size() > 0)
			db.update("rooms", update, "rID = ?", new String[] { String.valueOf(roomId) });
		return roomId;
	}

	private void upsertMember(SQLiteDatabase db, long roomId, ContentValues member) {
		ContentValues values = pick(member, roomDetailColumns);
		values.put("rd_r_id", roomId);
		String[] args = { String.valueOf(roomId), text(values.getAsString("rd_u_key")) };
		// Updates first and inserts only when no row exists for that room and key, so each member
		// keeps one row. Columns missing from member keep their stored values.
		if (db.update("room_details", values, "rd_r_id = ? AND rd_u_key = ?", args) == 0)
			db.insert("room_details", null, values);
	}

	/** Members from a comma separated key list: listed keys are active, the others inactive. */
	private void replaceMembers(SQLiteDatabase db, long roomId, String userKeys) {
		ContentValues inactive = new ContentValues();
		inactive.put("rd_status", 0);
		// Everyone is first set inactive, and each listed key is then set active again. Keys
		// absent from the list end inactive but keep their rows.
		db.update("room_details", inactive, "rd_r_id = ?", new String[] { String.valueOf(roomId) });
		// For example, "a, b,,c" activates a, b and c, and the empty item is skipped.
		for (String key : userKeys.split(",")) {
			key = key.trim();
			if (key.isEmpty())
				continue;
			ContentValues member = new ContentValues();
			member.put("rd_u_key", key);
			member.put("rd_status", 1);
			Cursor c = db.query("room_details", new String[] { "rd_id" }, "rd_r_id = ? AND rd_u_key = ?",
					new String[] { String.valueOf(roomId), key }, null, null, null);
			boolean known;
			try {
				known = c.moveToFirst();
			} finally {
				c.close();
			}
			// Only a member never seen in this room gets a join date, so a returning member keeps
			// its first one.
			if (!known)
				member.put("rd_join_date", System.currentTimeMillis());
			upsertMember(db, roomId, member);
		}
	}

	private void setRoomLastMessageId(SQLiteDatabase db, Long roomId, long msgId) {
		// Ignores a missing room id and a failed insert (-1).
		if (roomId == null || msgId < 0)
			return;
		ContentValues room = new ContentValues();
		room.put("rLastMsgID", msgId);
		db.update("rooms", room, "rID = ?", new String[] { String.valueOf(roomId) });
	}

	/**
	 * The room is read: no unread count, and every message marked read. Returns how many rows
	 * changed, 0 for a room that was read already.
	 */
	private int markRoomRead(SQLiteDatabase db, long roomId) {
		ContentValues room = new ContentValues();
		room.put("rIRead", 1);
		room.put("rUnreadMessageServer", 0);
		// The extra condition makes a room that is already read count 0, so update() sends no
		// notification for it.
		int count = db.update("rooms", room, "rID = ? AND (rIRead <> 1 OR rUnreadMessageServer <> 0)",
				new String[] { String.valueOf(roomId) });
		ContentValues read = new ContentValues();
		read.put("msg_mark_as_readed", 1);
		// Adds the number of messages that were not yet marked read.
		count += db.update("messages", read, "msg_rID = ? AND msg_mark_as_readed <> 1", new String[] { String.valueOf(roomId) });
		return count;
	}

	/**
	 * The member has read every message of the room up to the given time: the key moves from the
	 * unread list (comma separated) to the read list ("|a,b|") and the unread count drops.
	 */
	private int markReadBy(SQLiteDatabase db, long roomId, String userKey, long time) {
		// Nothing is marked for an unknown room (-1) or a missing user key.
		if (roomId < 0 || TextUtils.isEmpty(userKey))
			return 0;
		List<String> ids = new ArrayList<String>();
		List<ContentValues> changes = new ArrayList<ContentValues>();
		// Only messages up to the given time count. The changes are collected first and written
		// after the cursor is closed.
		Cursor c = db.query("messages", new String[] { "msg_id", "msg_readed_key", "msg_unreaded_key" },
				"msg_rID = ? AND msg_create_date <= ?", new String[] { String.valueOf(roomId), String.valueOf(time) }, null, null, null);
		try {
			while (c.moveToNext()) {
				List<String> unread = splitKeys(c.getString(2));
				// A message that does not list the user as unread is skipped, even when its read
				// list lacks the user.
				if (!unread.remove(userKey))
					continue;
				List<String> read = splitKeys(c.getString(1));
				if (!read.contains(userKey))
					read.add(userKey);
				ContentValues message = new ContentValues();
				message.put("msg_unreaded_key", TextUtils.join(",", unread));
				// For example, unread "a,b" and read "|c|" for user a become unread "b", read
				// "|c,a|" and count 1.
				message.put("msg_readed_key", "|" + TextUtils.join(",", read) + "|");
				message.put("msg_count_unreaded", unread.size());
				ids.add(c.getString(0));
				changes.add(message);
			}
		} finally {
			c.close();
		}
		int count = 0;
		for (int i = 0; i < ids.size(); i++)
			count += db.update("messages", changes.get(i), "msg_id = ?", new String[] { ids.get(i) });
		return count;
	}

	// ------------------------------------------------------------------ messages

	/**
	 * Stores a message (and its file detail) in the room. A message the room already holds, by
	 * server number or by the client id of a message being sent, is updated in place and keeps its
	 * file detail; inserted[0] tells whether a new row was made. The room's last message and, for
	 * a new message of someone else in a room not open, its unread count follow.
	 */
	private long storeMessage(SQLiteDatabase db, long roomId, ContentValues values, ContentValues detail, boolean[] inserted) {
		// values is filtered to the message columns and msg_rID is forced to this room, so a room
		// id inside the values is ignored.
		ContentValues message = pick(values, messageColumns);
		message.put("msg_rID", roomId);
		// When a key list is given, the unread count is derived from it: "a,b" gives 2.
		if (message.containsKey("msg_unreaded_key"))
			message.put("msg_count_unreaded", splitKeys(message.getAsString("msg_unreaded_key")).size());
		String number = message.getAsString("msg_numberKey");
		String clientId = message.getAsString("msg_client_id");
		long msgId = -1;
		// Set on every call, before the lookups, so notifyRunnable also notifies the messages'
		// addresses.
		messagesChanged.set(true);
		// Matches by server number first, then by the client id of a message being sent. For
		// example, a sent message echoed back with its new number and the same client id updates
		// the sending row instead of adding a second one.
		if (!TextUtils.isEmpty(number))
			msgId = findMessage(db, roomId, "msg_numberKey", number);
		if (msgId < 0 && !TextUtils.isEmpty(clientId))
			msgId = findMessage(db, roomId, "msg_client_id", clientId);
		if (msgId >= 0) {
			// An update writes only the keys present in message, so reader lists missing from it
			// keep their stored values.
			db.update("messages", message, "msg_id = ?", new String[] { String.valueOf(msgId) });
			inserted[0] = false;
		} else {
			msgId = db.insert("messages", null, message);
			inserted[0] = msgId >= 0;
		}
		// A failed insert returns -1 without touching details or the room.
		if (msgId < 0)
			return msgId;
		// A detail is added only when the message has none; an existing detail stays as stored.
		if (detail != null && detail.size() > 0) {
			Cursor c = db.query("messages_details", new String[] { "msg_dt_id" }, "msg_dt_msg_id = ?",
					new String[] { String.valueOf(msgId) }, null, null, null);
			boolean hasDetail;
			try {
				hasDetail = c.moveToFirst();
			} finally {
				c.close();
			}
			if (!hasDetail) {
				ContentValues file = pick(detail, detailColumns);
				file.put("msg_dt_msg_id", msgId);
				db.insert("messages_details", null, file);
			}
		}
		// isNew lets updateRoomLastMessage count only first arrivals as unread.
		updateRoomLastMessage(db, roomId, msgId, message, inserted[0]);
		return msgId;
	}

	/**
	 * A live message names no readers (only the talk history does): a message the room does not
	 * hold by its number yet is unread by the room's other active members; one it holds keeps the
	 * read marks it has.
	 */
	private ContentValues unreadByOthers(SQLiteDatabase db, long roomId, ContentValues values) {
		// Works on a copy, so the caller's values keep their reader lists.
		ContentValues message = new ContentValues(values);
		message.remove("msg_readed_key");
		message.remove("msg_unreaded_key");
		String number = values.getAsString("msg_numberKey");
		// For a known number, the returned values carry no reader keys, so storeMessage's update
		// keeps the stored marks.
		if (!TextUtils.isEmpty(number) && findMessage(db, roomId, "msg_numberKey", number) >= 0)
			return message;
		List<String> unread = new ArrayList<String>();
		// Collects the active members other than the sender, in member order. For example, members
		// a, b and c with sender a give "b,c".
		Cursor c = db.query("room_details", new String[] { "rd_u_key" }, "rd_r_id = ? AND rd_status = 1 AND rd_u_key <> ?",
				new String[] { String.valueOf(roomId), text(values.getAsString("msg_userKey")) }, null, null, "rd_id ASC");
		try {
			while (c.moveToNext())
				unread.add(c.getString(0));
		} finally {
			c.close();
		}
		message.put("msg_unreaded_key", TextUtils.join(",", unread));
		return message;
	}

	private long findMessage(SQLiteDatabase db, long roomId, String column, String value) {
		// column goes into the SQL text, so it must be one of the fixed names the callers pass.
		// The newest matching row is taken.
		Cursor c = db.query("messages", new String[] { "msg_id" }, "msg_rID = ? AND " + column + " = ?",
				new String[] { String.valueOf(roomId), value }, null, null, "msg_id DESC");
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private void updateRoomLastMessage(SQLiteDatabase db, long roomId, long msgId, ContentValues message, boolean isNew) {
		String[] args = { String.valueOf(roomId) };
		long lastTime = 0;
		// The room's current last time decides whether this message is newer.
		Cursor c = db.query("rooms", new String[] { "rLastServerMsgTime" }, "rID = ?", args, null, null, null);
		try {
			if (c.moveToFirst())
				lastTime = c.getLong(0);
		} finally {
			c.close();
		}
		Long date = message.getAsLong("msg_create_date");
		// A message without a create date counts as time 0.
		long time = date == null ? 0 : date;
		String number = message.getAsString("msg_numberKey");
		ContentValues room = new ContentValues();
		// rLastMsgID always points at the message just stored, even one too old to become the
		// summary.
		room.put("rLastMsgID", msgId);
		// only a message the server has numbered, and not older than the room's last one, becomes
		// the room's last message
		boolean newest = !TextUtils.isEmpty(number) && time >= lastTime && time < SENDING_DATE;
		if (newest) {
			String body = message.getAsString("msg_body");
			// The stored body is cut to its first 500 characters.
			if (body != null && body.length() > 500)
				body = body.substring(0, 500);
			room.put("rLastServerMsgNumber", number);
			room.put("rLastServerMsgBody", body);
			room.put("rLastServerMsgEmoticon", message.getAsString("msg_emoticon"));
			room.put("rLastServerMsgTime", time);
			room.put("rServerLastSenderUserKey", message.getAsString("msg_userKey"));
			room.put("rLastServerMsgDeleted", 0);
		}
		db.update("rooms", room, "rID = ?", args);
		Integer type = message.getAsInteger("msg_type");
		// Types 5 and 6 never raise the unread count.
		boolean notice = type != null && (type == 5 || type == 6);
		// The count rises by one only for a newly inserted, newest message from another user in a
		// room that is not open; that message also marks the room unread.
		if (isNew && newest && !notice && !isOwnMessage(message.getAsString("msg_userKey")) && !isOpenRoom(db, roomId))
			db.execSQL("UPDATE rooms SET rIRead = 0, rUnreadMessageServer = rUnreadMessageServer + 1 WHERE rID = ?", args);
	}

	private boolean isOwnMessage(String userKey) {
		String[] account = activeAccount();
		// False when there is no active account or it has no user key.
		return account != null && account[1] != null && account[1].equals(userKey);
	}

	private boolean isOpenRoom(SQLiteDatabase db, long roomId) {
		String open = openRoomKey();
		// Compares rIDs found through the open room's key, so the newest row of that key is the
		// one that counts.
		return !TextUtils.isEmpty(open) && findRoomId(db, open) == roomId;
	}

	/** The key of the room the chat screen shows (as kept in the app's preferences), or "". */
	private String openRoomKey() {
		// Read on every call, so a change of the open room applies at once.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_app_room_key", "");
	}

	/** Id and user key of the active account, or null when none is stored. */
	private String[] activeAccount() {
		Cursor c = null;
		try {
			// Asks the account store through the resolver for rows with aActive 1 and uses only
			// the first.
			c = getContext().getContentResolver().query(Account.accountsUri, new String[] { "aID", "aUserKey" }, "aActive = ?",
					new String[] { "1" }, null);
			if (c != null && c.moveToFirst())
				return new String[] { c.getString(0), c.getString(1) };
		} catch (RuntimeException e) {
			// no account store available
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	/**
	 * One row of the bookmark/file list cache from a message (with its bookmark temp columns) and
	 * an optional file detail; a row of the same bookmark key is replaced.
	 */
	private int storeListRow(SQLiteDatabase db, ContentValues message, ContentValues detail) {
		if (message == null)
			return 0;
		// The message columns and the cache's own key columns pass; the three temp keys are then
		// copied into the cache's own columns.
		ContentValues row = pick(message, fileListColumns);
		row.put("flMSGRoomKey", message.getAsString("msg_room_key_bookmark_temp"));
		row.put("flMSGBookmarkKey", message.getAsString("msg_key_bookmark_temp"));
		row.put("flMSGBookMarkCreateTime", message.getAsLong("msg_timestamp_bookmark_temp"));
		// The detail columns are added to the same row.
		if (detail != null)
			row.putAll(pick(detail, detailColumns));
		String key = row.getAsString("flMSGBookmarkKey");
		// Replaces an older row of the same bookmark; rows without a key are always added.
		if (!TextUtils.isEmpty(key))
			db.delete("file_list", "flMSGBookmarkKey = ?", new String[] { key });
		// Returns 1 when the row was stored and 0 when the insert failed.
		return db.insert("file_list", null, row) >= 0 ? 1 : 0;
	}

	// ------------------------------------------------------------------ helpers

	private static boolean has(Uri uri, String parameter) {
		// An empty value counts as absent, so a flag needs a non-empty value such as 1.
		return !TextUtils.isEmpty(uri.getQueryParameter(parameter));
	}

	private static String segment(Uri uri, int index) {
		List<String> segments = uri.getPathSegments();
		// Segment 0 is the table name. A missing segment gives an empty string, never null.
		return segments.size() > index ? segments.get(index) : "";
	}

	/** The table URI a cursor of this request watches, e.g. .../messages for messages/12. */
	private static Uri baseUri(Uri uri) {
		// Uses segment 0, so rooms/abc and rooms/12 both map to the rooms base URI.
		return Uri.parse("content://" + AUTHORITY + "/" + segment(uri, 0));
	}

	/**
	 * Returns 0 for null, empty or non-numeric input.
	 */
	private static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static List<String> splitKeys(String keys) {
		List<String> list = new ArrayList<String>();
		if (keys == null)
			return list;
		// Pipes are removed and blanks trimmed, so "|a, b,|" gives a and b.
		for (String key : keys.replace("|", "").split(",")) {
			if (!key.trim().isEmpty())
				list.add(key.trim());
		}
		return list;
	}

	private static Set<String> columnNames(String definitions) {
		Set<String> names = new HashSet<String>();
		for (String definition : definitions.split(","))
			names.add(definition.trim().split(" ")[0]);
		return names;
	}

	/** The given values restricted to the columns of a table. */
	private static ContentValues pick(ContentValues values, Set<String> columns) {
		if (values == null)
			return new ContentValues();
		// Iterates the original's keys while removing from the copy, so the set being iterated
		// never changes.
		ContentValues picked = new ContentValues(values);
		for (String key : values.keySet()) {
			if (!columns.contains(key))
				picked.remove(key);
		}
		return picked;
	}

	private void beginTransaction(SQLiteDatabase db) {
		// Begins in IMMEDIATE mode, taking the write lock at the start of the transaction.
		db.beginTransactionNonExclusive();
	}

	private boolean markTransactionSuccessful(SQLiteDatabase db) {
		// Marks the open transaction for commit and returns true, which the callers store in
		// success.
		db.setTransactionSuccessful();
		return true;
	}

	private void endTransaction(SQLiteDatabase db, boolean success) {
		// Commits when setTransactionSuccessful was called in this transaction and rolls back
		// otherwise.
		db.endTransaction();
	}

	/** uri: the address written to; a write to the messages' addresses changes messages. */
	private void notifyChanged(Uri uri) {
		// Any path starting with messages, messages_details included, also flags messages.
		if (segment(uri, 0).startsWith("messages"))
			messagesChanged.set(true);
		// Use a handler to throttle provider change notifications
		handler.removeCallbacks(notifyRunnable);
		long now = System.currentTimeMillis();
		// For example, with calls at 0, 50 and 120 ms, the first notifies at once, the second is
		// postponed to 150 ms, and the third cancels that and posts for 220 ms. A stream of writes
		// less than 200 ms apart keeps deferring the one pending notification.
		if (now > lastNotifyTime + 200) {
			notifyRunnable.run();
		} else {
			handler.postDelayed(notifyRunnable, 100);
		}
		// Updated on every call, so the 200 ms window counts from the latest write, not from the
		// last notification.
		lastNotifyTime = now;
	}

	private static class MessageDbHelper extends SQLiteOpenHelper {

		protected MessageDbHelper(Context context) {
			// Opens the database file messages.db at schema version 1.
			super(context, "messages.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String statement : CREATE_STATEMENTS)
				db.execSQL(statement);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == newVersion)
				return;
			// A version change drops every table with its rows and recreates the schema.
			for (String table : TABLES)
				db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);
		}
	}
}
