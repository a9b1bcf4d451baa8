/*
 * Keeps a roster of users, groups, user-to-group links, favourites and photo times in one SQLite
 * database and serves it through the content provider methods, each of which picks a private
 * handler from a flag in the URI query string. Every handler wraps its work in beginTransaction,
 * markTransactionSuccessful and endTransaction, always in that order. Write handlers then call
 * notifyRosterChanged, which throttles change notifications on RosterUser.rosterUri; query cursors
 * register for that same URI, so observers reload after writes. A full sync goes through
 * replaceAllRecords and uses in-memory maps, while single-record paths look rows up in the
 * database. The tables are created and rebuilt by the nested RosterDatabaseHelper.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.PresenceStatus2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.HashMap;

public class RosterProvider extends ContentProvider {
	/**
	 * Created in onCreate and shared by every handler; each handler asks it for the writable
	 * database.
	 */
	private RosterDatabaseHelper databaseHelper;
	/**
	 * Sends one change notification for the whole roster URI, so every registered cursor is told
	 * to reload, whichever table changed.
	 */
	private Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
			getContext().getContentResolver().notifyChange(RosterUser.rosterUri, null);
		}
	};
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * provider; notifyRosterChanged uses it to send deferred notifications.
	 */
	private Handler handler = new Handler();
	/**
	 * Time in milliseconds of the last call to notifyRosterChanged, whether that call notified at
	 * once or deferred; it is the base of the 500 ms throttle window.
	 */
	long lastNotifyTime = 0;

	/**
	 * Only builds the helper; the database file is opened or created on the first
	 * getWritableDatabase call inside a handler.
	 */
	@Override
	public boolean onCreate() {
		databaseHelper = new RosterDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Dispatches on boolean query flags, and the first flag whose value parses as true wins, so a
	 * URI carrying several flags runs only the earliest one in this order. Boolean.parseBoolean
	 * treats a missing parameter (null) and any text other than a case-insensitive "true" as
	 * false. When no flag matches, nothing is written and 0 is returned.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (Boolean.parseBoolean(uri.getQueryParameter("insert_multi_record")))
			return replaceAllRecords(uri, values);

		if (Boolean.parseBoolean(uri.getQueryParameter("update_contact_with_user_key")))
			return updateContactsByUserKey(uri, values);

		if (Boolean.parseBoolean(uri.getQueryParameter("update_contact_with_user_key_exclude_offline_status")))
			return updateContactsExcludeOffline(uri, values);

		if (Boolean.parseBoolean(uri.getQueryParameter("insert_multi_user_in_folder")))
			return insertUsersInFolder(uri, values);

		if (Boolean.parseBoolean(uri.getQueryParameter("delete_multi_user_in_folder")))
			return deleteUsersFromFolder(uri, values);

		if (Boolean.parseBoolean(uri.getQueryParameter("update_batch_user_in_folder")))
			return updateBatchUsersInFolder(uri, values);

		return 0;
	}
	
	/**
	 * The first three flags return the roster URI, and the favourite flags take the key from the
	 * last path segment. insert_or_update_user_folder runs its handler but still falls through to
	 * return null, as does a URI with no matching flag.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (Boolean.parseBoolean(uri.getQueryParameter("insert_group_record")))
			return insertGroupRecord(values);

		if (Boolean.parseBoolean(uri.getQueryParameter("insert_contact_record")))
			return insertContact(values);

		if (Boolean.parseBoolean(uri.getQueryParameter("insert_user_favourite_with_key")))
			return insertUserFavourite(uri.getLastPathSegment());

		if (Boolean.parseBoolean(uri.getQueryParameter("insert_group_favourite_with_key")))
			return insertGroupFavourite(uri.getLastPathSegment());

		if (Boolean.parseBoolean(uri.getQueryParameter("insert_or_update_user_folder")))
			insertOrUpdateGroup(values);

		return null;
	}
	
	/**
	 * The URI must carry the user key as path segment 1 and the photo time as path segment 2; a
	 * non-numeric time makes Long.parseLong throw NumberFormatException before any database work.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (Boolean.parseBoolean(uri.getQueryParameter("update_photo_time")))  // update photo time and next time
			return updatePhotoTime(uri.getPathSegments().get(1), Long.parseLong(uri.getPathSegments().get(2)));

		return 0;
	}

	/**
	 * Like bulkInsert, only the first flag parsing as true runs. Handlers that take a key read it
	 * from the last path segment, and every handler here returns 0 whatever it deleted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (Boolean.parseBoolean(uri.getQueryParameter("delete_group_record")))
			return deleteGroupRecord(uri.getLastPathSegment());

		if (Boolean.parseBoolean(uri.getQueryParameter("delete_all_table")))
			return deleteAllTables();// remove all data(include new photo)

		if (Boolean.parseBoolean(uri.getQueryParameter("delete_contact_record")))
			return deleteContact(uri.getLastPathSegment());

		if (Boolean.parseBoolean(uri.getQueryParameter("clear_all_record")))
			return clearAllRecords();

		if (Boolean.parseBoolean(uri.getQueryParameter("clear_all_photo_record")))
			return deletePhotos();

		if (Boolean.parseBoolean(uri.getQueryParameter("delete_user_favourite_with_key")))
			return deleteUserFavourite(uri.getLastPathSegment());

		if (Boolean.parseBoolean(uri.getQueryParameter("delete_group_favourite_with_key")))
			return deleteGroupFavourite(uri.getLastPathSegment());

		return 0;
	}
	
	/**
	 * Unlike the write methods, a branch is chosen when the flag parameter is merely non-empty, so
	 * even a value of "false" selects it. The caller's selection string carries the search text or
	 * filter, depending on the branch; projection and sortOrder are ignored, and null comes back
	 * when no flag is present.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!TextUtils.isEmpty(uri.getQueryParameter("query_contact_record")))
			return queryContactsByEmail(selection);

		// The last path segment "1" turns on the status filter in searchContacts; any other
		// segment, or none, leaves it off. EXTRA_CHOSUN supplies the optional uChosunText search
		// text.
		if (!TextUtils.isEmpty(uri.getQueryParameter("query_contact_record_by_search_key")))
			return searchContacts(selection, uri.getQueryParameter("EXTRA_CHOSUN"), "1".equals(uri.getLastPathSegment()));// search for user

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_group_record")))
			return queryGroups();

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_group_by_group_key")))
			return queryGroupByKey(uri.getLastPathSegment());

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_relate_group_by_group_key")))
			return queryRelatedGroups(uri.getLastPathSegment());

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_group_fav_record")))
			return queryGroupFavourites();

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_contact_fav_record")))
			return queryContactFavourites(selection);

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_contact_record_by_list_user_key")))
			return queryUsersInGroups(selection);

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_contact_by_user_key")))
			return queryContactByUserKey(uri.getLastPathSegment());

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_contact_by_phone_number")))
			return queryContactByPhoneNumber(uri.getLastPathSegment());

		if (!TextUtils.isEmpty(uri.getQueryParameter("query_contact_favourite_with_key")))
			return queryFavouriteUserKey(uri.getLastPathSegment());

		return null;
	}

	/**
	 * Returns an empty string for every URI, not a MIME type.
	 */
	@Override
	public String getType(Uri uri) {
		return "";
	}

	/**
	 * Adds one user record through insertUserRecord in its own transaction. The caller's
	 * ContentValues loses its gPKey and uFav entries along the way.
	 */
	private Uri insertContact(ContentValues values) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			insertUserRecord(db, values);
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}

		notifyRosterChanged();

		return RosterUser.rosterUri;
	}

	/**
	 * Adds one group record through insertGroupRow; the caller's ContentValues loses its gFav
	 * entry.
	 */
	private Uri insertGroupRecord(ContentValues values) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			insertGroupRow(db, values);
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}

		notifyRosterChanged();

		return RosterUser.rosterUri;
	}

	/**
	 * Marks a user as a top-level favourite, using "-1" as the parent key. The hasFavourite check
	 * makes a repeated call a no-op instead of adding a second row.
	 */
	private Uri insertUserFavourite(String userKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			if (!hasFavourite(db, userKey, "-1", "0")) {// key, pKey ;
				final ContentValues values = new ContentValues();
				values.put("key", userKey);
				values.put("pKey", "-1");
				values.put("isGroup", 0);
				db.insert("group_user_fav", null, values);
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return RosterUser.rosterUri;
	}

	/**
	 * Favourites the group under parent "-1" and, through the recursion in
	 * addGroupMembersToFavourites, every member user and every descendant group under their own
	 * parents.
	 */
	private Uri insertGroupFavourite(String groupKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			addGroupMembersToFavourites(db, groupKey, "-1");
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return RosterUser.rosterUri;
	}

	/**
	 * Upserts one group row keyed by gKey, and can also record it as a favourite under gPKey.
	 * values must contain gFav; a missing entry makes getAsBoolean return null and unboxing throws
	 * NullPointerException.
	 */
	private Uri insertOrUpdateGroup(ContentValues values) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			String gKey = values.getAsString("gKey");
			String pKey = values.getAsString("gPKey");
			boolean gFav = values.getAsBoolean("gFav");
			// gFav is removed because the groups table has no such column, and values is then
			// written to groups as is.
			values.remove("gFav");
			if (gFav && !hasFavourite(db, gKey, pKey, "1")) {
				final ContentValues gFacValues = new ContentValues();
				gFacValues.put("key", gKey);
				gFacValues.put("pKey", pKey);
				gFacValues.put("isGroup", 1);
				db.insert("group_user_fav", null, gFacValues);
			}
			// insert group
			long gid = getGroupId(db, gKey);
			// getGroupId returns -1 when no row has this gKey, so a new group is inserted;
			// otherwise the existing row is updated in place by its gID.
			if (gid < 0)
				db.insert("groups", null, values);
			else
				db.update("groups", values, "gID= ?", new String[] { gid + "" });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return RosterUser.rosterUri;
	}

	/**
	 * The caller's selection is appended to the SQL as raw text after WHERE, so it must be a
	 * complete condition written against the USR and GUS aliases. Each user comes back once for
	 * every group_user link, with that link's gKey added.
	 */
	private Cursor queryUsersInGroups(String userKeyBuilder) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		beginTransaction(db);

		Cursor result = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT USR.*, GUS.");
		sqlBuilder.append("gKey");
		sqlBuilder.append(" FROM ");
		sqlBuilder.append("users");
		sqlBuilder.append(" USR JOIN ");
		sqlBuilder.append("group_user");
		sqlBuilder.append(" GUS ON USR.");
		sqlBuilder.append("u_id");
		sqlBuilder.append(" = GUS.");
		sqlBuilder.append("u_id");
		if (!TextUtils.isEmpty(userKeyBuilder))
		{
			sqlBuilder.append(" WHERE ");
			sqlBuilder.append(userKeyBuilder);
		}		
		boolean success = false;
		try
		{
			result = db.rawQuery(sqlBuilder.toString(), null);
			success = markTransactionSuccessful(db);
		}
		finally
		{
			endTransaction(db, success);
		}
		// Registering the cursor on the roster URI lets notifyRosterChanged tell it when to
		// reload.
		if (result != null)
		{
			result.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);
		}
		return result;
	}

	/**
	 * Declared synchronized, so two searches never run at once on this provider instance. Users
	 * are joined to their links and to existing groups, and each user appears once per group it
	 * belongs to, ordered by group id.
	 */
	private synchronized Cursor searchContacts(String email, String chosun, boolean imDaemon)
			{
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		//@formatter:off
		sqlBuilder.append("SELECT USR.*, GUS.").append("gKey");
		sqlBuilder.append(" FROM ");
		sqlBuilder.append("users").append(" USR JOIN ");
		sqlBuilder.append("group_user").append(" GUS ON USR.").append("u_id");
		sqlBuilder.append(" = GUS.").append("u_id");
		sqlBuilder.append(" JOIN ");
		sqlBuilder.append("groups").append(" G ON G.").append("gID");
		sqlBuilder.append("= GUS.").append("gID");
		//@formatter:on		
		if (!TextUtils.isEmpty(email)) {
			// The search text is matched as a case-insensitive substring against each contact
			// column in turn. The order of these clauses fixes the order of the bound arguments
			// further down.
			sqlBuilder.append(" WHERE (USR.").append("uEmail").append(" like ? COLLATE NOCASE OR ");
			sqlBuilder.append("uAlias").append(" like ? COLLATE NOCASE OR ");
			sqlBuilder.append("uNickName").append(" like ? COLLATE NOCASE OR ");
			sqlBuilder.append("uLocalPhone").append(" like ? COLLATE NOCASE OR ");
			sqlBuilder.append("uMobilePhone").append(" like ? COLLATE NOCASE OR ");
			if (!TextUtils.isEmpty(chosun))
				sqlBuilder.append("uChosunText").append(" like ? COLLATE NOCASE OR ");
			sqlBuilder.append("uFullName").append(" like ? COLLATE NOCASE)");
			// When imDaemon is set, rows are kept only where uStatus is greater than 0 and less
			// than 8.
			if (imDaemon)
			{
				sqlBuilder.append(" AND ");
				sqlBuilder.append("uStatus").append(" > 0");
				sqlBuilder.append(" AND ");
				sqlBuilder.append("uStatus").append(" < 8");
			}
		}
		else if (imDaemon)
		{
			sqlBuilder.append(" WHERE ");
			sqlBuilder.append("uStatus").append(" > 0");
			sqlBuilder.append(" AND ");
			sqlBuilder.append("uStatus").append(" < 8");
		}
		
		// no WHERE clause yet when there is neither a search key nor a status filter
		sqlBuilder.append(TextUtils.isEmpty(email) && !imDaemon ? " WHERE GUS." : " AND GUS.").append("gID").append(">=0");
		// Links stored with a gID of -1 fall out through the gID >= 0 condition; insertUserBatch
		// writes such links when a user's parent group is not in the group map.
		sqlBuilder.append(" ORDER BY G.").append("gID").append(" ASC");
		
		boolean success = false;
		try
		{
			// The search text is wrapped in % signs, so "kim" becomes "%kim%" and matches anywhere
			// in a column.
			final String like = "%" + email + "%";
			String[] args = null;
			if (!TextUtils.isEmpty(email))
				args = TextUtils.isEmpty(chosun) ? new String[] { like, like, like, like, like, like } : new String[] { like, like, like, like, like, "%" + chosun + "%", like };
			c = db.rawQuery(sqlBuilder.toString(), args);
			success = markTransactionSuccessful(db);
		}
		finally
		{
			endTransaction(db, success);
		}
		if (c != null)
		{
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);
		}
		return c;
	}

	/**
	 * Returns only groups whose gType is 0; groups of any other type are left out.
	 */
	private Cursor queryGroups() {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;

		final StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT * FROM ").append("groups").append(" WHERE ").append("gType").append("=").append(0);

		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), null);
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * Returns one row for each group favourite, so a group favourited under two parents appears
	 * twice, each time with the favourite's pKey. Rows are sorted by gType descending, then by
	 * pKey ascending.
	 */
	private Cursor queryGroupFavourites() {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT GRP.*,FAV." + "pKey" + " FROM ").append("groups").append(" GRP JOIN ").append("group_user_fav").append(" FAV");
		sqlBuilder.append(" ON GRP.").append("gKey").append(" = FAV.").append("key").append(" AND FAV.").append("isGroup").append("= 1");
		sqlBuilder.append(" ORDER BY ").append("GRP." + "gType").append(" DESC,").append("FAV." + "pKey").append(" ASC");

		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), null);
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * The recursive CTE starts at the group whose gKey matches and then adds the group whose gKey
	 * equals the current row's gPKey. It therefore walks upward: if C's parent is B and B's parent
	 * is A, a query for C returns C, B and A. An unknown key returns an empty cursor.
	 */
	private Cursor queryRelatedGroups(String gKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		//@formatter:off
		sqlBuilder.append("WITH RECURSIVE cte AS (")
				  .append("SELECT grp.* FROM ")
				  .append("groups")
				  .append(" grp WHERE grp.")
				  .append("gKey")
				  .append("=? UNION ALL ")
				  .append("SELECT i.* FROM ")
				  .append("groups")
				  .append(" i INNER JOIN cte c ON c.")
				  .append("gPKey")
				  .append("=i.")
				  .append("gKey")
				  .append(") SELECT * FROM cte");
		//@formatter:on
		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), new String[] { gKey });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * Returns every groups row whose gKey matches exactly; the cursor is empty when there is none.
	 */
	private Cursor queryGroupByKey(String key) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT * FROM ").append("groups").append(" WHERE ").append("gKey").append("=?");

		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), new String[] { key });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * Returns one row for each group link of the user, each carrying the link's gKey. A user with
	 * no group_user link is not returned.
	 */
	private Cursor queryContactByUserKey(String key) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		//@formatter:off
		sqlBuilder.append("SELECT USR.*, GUS.").append("gKey")
				  .append(" FROM ").append("users")
				  .append(" USR JOIN ").append("group_user")
				  .append(" GUS ON USR.").append("u_id")
				  .append(" = GUS.").append("u_id")
				  .append(" WHERE ").append("uUserKey").append("=?");
		//@formatter:on
		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), new String[] { key });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * When selection is non-empty it is bound as a LIKE pattern on uEmail without added % signs,
	 * so the caller decides between an exact match and wildcards. When it is empty or null, every
	 * linked user is returned.
	 */
	private Cursor queryContactsByEmail(String email) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		//@formatter:off
		sqlBuilder.append("SELECT USR.*, GUS.").append("gKey")
				  .append(" FROM ")
				  .append("users").append(" USR JOIN ")
				  .append("group_user").append(" GUS ON USR.").append("u_id")
				  .append(" = GUS.").append("u_id");
		//@formatter:on
		if (!TextUtils.isEmpty(email))
			sqlBuilder.append(" WHERE USR.").append("uEmail").append(" like ?");
		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), TextUtils.isEmpty(email) ? null : new String[] { email });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * Returns the user rows behind user favourites (isGroup 0) together with each favourite's
	 * pKey. A user favourited under several parents appears once for each.
	 */
	private Cursor queryContactFavourites(String likeEmail) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		//@formatter:off
		sqlBuilder.append("SELECT USR.*,FAV.").append("pKey").append(" FROM ")
				  .append("users").append(" USR JOIN ")
				  .append("group_user_fav").append(" FAV ON USR.").append("uUserKey").append(" = FAV.").append("key")
				  .append(" AND FAV.").append("isGroup").append("= 0");
		//@formatter:on
		if (!TextUtils.isEmpty(likeEmail))
			sqlBuilder.append(" AND USR.").append("uEmail").append(" like ?");
		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), TextUtils.isEmpty(likeEmail) ? null : new String[] { likeEmail });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * The extra condition that uSIPPhone is not empty means that an empty phone number matches no
	 * row, even though many users may have an empty uSIPPhone.
	 */
	private Cursor queryContactByPhoneNumber(String phoneNumber) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		//@formatter:off
		sqlBuilder.append("SELECT * FROM ").append("users").append(" WHERE ").append("uSIPPhone").append("=? AND ").append("uSIPPhone").append("<>''");
		//@formatter:on
		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), new String[] { phoneNumber });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * Looks for the top-level favourite row that insertUserFavourite writes, with parent key "-1".
	 * The row does not have to have isGroup 0, so a group favourite with the same key also
	 * matches.
	 */
	private Cursor queryFavouriteUserKey(String userKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		Cursor c = null;
		final StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT ").append("key").append(" FROM ").append("group_user_fav").append(" WHERE ");
		sqlBuilder.append("key").append("=? AND ").append("pKey").append("= ?");

		boolean success = false;
		try {
			c = db.rawQuery(sqlBuilder.toString(), new String[] { userKey, "-1" });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), RosterUser.rosterUri);

		return c;
	}

	/**
	 * Replaces all groups, users, links and favourites with the given array in one transaction.
	 * The last path segment gives the number of leading group records, and the rest of the array
	 * are user records. For example, a segment of "3" and 10 values means values[0..2] are groups
	 * and values[3..9] are users, and 10 is returned. A non-numeric segment makes Integer.parseInt
	 * throw before the database is touched.
	 */
	private int replaceAllRecords(Uri uri, ContentValues[] values) {
		if (values == null)
			return 0;

		// number of leading group records; the rest are users
		int currentIndex = Integer.parseInt(uri.getLastPathSegment());

		// The photos table is left in place so loadPhotoTimes can compare stored photo times with
		// the incoming ones.
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		try {
			// If a DELETE fails because a table is missing, the matching entries of
			// UPGRADE_STATEMENTS create it: index 6 is groups, 5 users, 7 group_user and 8
			// group_user_fav.
			db.execSQL("DELETE FROM groups");
			db.execSQL("DELETE FROM users");
			db.execSQL("DELETE FROM group_user");
			db.execSQL("DELETE FROM group_user_fav");
		} catch (SQLException e) {// tables missing: create them
			db.execSQL(RosterDatabaseHelper.UPGRADE_STATEMENTS[6]);
			db.execSQL(RosterDatabaseHelper.UPGRADE_STATEMENTS[5]);
			db.execSQL(RosterDatabaseHelper.UPGRADE_STATEMENTS[7]);
			db.execSQL(RosterDatabaseHelper.UPGRADE_STATEMENTS[8]);
		}
		long currentTime = System.currentTimeMillis();
		int insertIndexA = 0;
		int insertIndexB = currentIndex;
		final int insertIndexC = values.length;
		// These maps stand in for the database lookups that insertUserRecord and insertGroupRow
		// perform. favHash removes duplicate favourite rows, userIDHash and groupIDHash map keys
		// to row ids for the new rows, and ugHash removes duplicate links; they last for this one
		// call only.
		HashMap<String, Boolean> favHash = new HashMap<String, Boolean>();
		HashMap<String, Long> photoHash = loadPhotoTimes(db);
		HashMap<String, Long> userIDHash = new HashMap<String, Long>();
		HashMap<String, Long> groupIDHash = new HashMap<String, Long>();
		HashMap<String, Boolean> ugHash = new HashMap<String, Boolean>();

		boolean success = false;
		try {
			// Groups must be inserted before users, because insertUserBatch finds a user's group
			// id only in groupIDHash, which insertGroupBatch fills.
			while (insertIndexA < insertIndexB) {
				insertGroupBatch(db, values[insertIndexA], favHash, groupIDHash);
				insertIndexA++;
			}
			while (insertIndexB < insertIndexC) {
				insertUserBatch(db, values[insertIndexB], favHash, photoHash, userIDHash, groupIDHash, ugHash);
				insertIndexB++;
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		favHash.clear();
		photoHash.clear();
		userIDHash.clear();
		groupIDHash.clear();
		ugHash.clear();
		Logger2.log("DKM", "STORE DATABASE IS " + (System.currentTimeMillis() - currentTime));
		notifyRosterChanged();
		return insertIndexC;
	}

	/**
	 * Replaces the whole contents of folder pKey, taken from the last path segment. Every
	 * favourite row with that parent is deleted first, group rows included, then one user
	 * favourite is added per distinct uUserKey in values. The return value is the number of
	 * records processed, duplicates included.
	 */
	private int updateBatchUsersInFolder(Uri uri, ContentValues[] values) {
		if (values == null)
			return 0;

		String pKey = uri.getLastPathSegment();

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		boolean success = false;
		int valuesIndex = 0;
		try {
			// delete users in folder first
			db.delete("group_user_fav", "pKey" + "= ?", new String[] { pKey });

			// The hasFavourite check means a user key listed twice in values produces only one
			// row, because the first insert is already visible inside the same transaction.
			while (valuesIndex < values.length) {
				String userKey = values[valuesIndex].getAsString("uUserKey");
				if (!hasFavourite(db, userKey, pKey, "0")) {// key, pKey ;
					final ContentValues fValues = new ContentValues();
					fValues.put("key", userKey);
					fValues.put("pKey", pKey);
					fValues.put("isGroup", 0);
					db.insert("group_user_fav", null, fValues);
				}
				valuesIndex++;
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return valuesIndex;
	}

	/**
	 * Adds user favourites under folder pKey without removing existing entries; users already in
	 * the folder are skipped. The return value is values.length.
	 */
	private int insertUsersInFolder(Uri uri, ContentValues[] values) {
		if (values == null)
			return 0;

		String pKey = uri.getLastPathSegment();

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		boolean success = false;
		int valuesIndex = 0;
		try {
			while (valuesIndex < values.length) {
				String userKey = values[valuesIndex].getAsString("uUserKey");
				if (!hasFavourite(db, userKey, pKey, "0")) {// key, pKey ;
					final ContentValues fValues = new ContentValues();
					fValues.put("key", userKey);
					fValues.put("pKey", pKey);
					fValues.put("isGroup", 0);
					db.insert("group_user_fav", null, fValues);
				}
				valuesIndex++;
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return valuesIndex;
	}

	/**
	 * Deletes each listed user's favourite row under pKey and only touches rows with isGroup 0, so
	 * group entries in the folder stay. The return value is values.length even when nothing
	 * matched.
	 */
	private int deleteUsersFromFolder(Uri uri, ContentValues[] values) {
		if (values == null)
			return 0;

		String pKey = uri.getLastPathSegment();// parent key from the uri path

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		boolean success = false;
		int valuesIndex = 0;
		try {
			while (valuesIndex < values.length) {
				String userKey = values[valuesIndex].getAsString("uUserKey");
				db.delete("group_user_fav", "key=? AND pKey=? AND isGroup= 0", new String[] { userKey, pKey });// isGroup 0
				valuesIndex++;
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return valuesIndex;
	}

	/**
	 * Each record must carry uUserKey. It is removed from the caller's ContentValues before the
	 * update, so the remaining columns are written to the user with that key; an unknown key
	 * updates nothing, and the record still counts in the return value.
	 */
	private int updateContactsByUserKey(Uri uri, ContentValues[] values) {
		if (values == null)
			return 0;

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		boolean success = false;
		int valuesIndex = 0;
		try {
			while (valuesIndex < values.length) {
				ContentValues user = values[valuesIndex];
				String userKey = user.getAsString("uUserKey");
				user.remove("uUserKey");// remove user key
				db.update("users", user, "uUserKey = ?", new String[] { userKey });
				valuesIndex++;
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return valuesIndex;
	}

	/**
	 * Before applying the records, sets every user's uStatus to the ordinal of
	 * PresenceStatus2.logout. Users missing from values are therefore left at that status, while
	 * listed users get whatever their record carries.
	 */
	private int updateContactsExcludeOffline(Uri uri, ContentValues[] values) {
		if (values == null)
			return 0;

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		final ContentValues val = new ContentValues();
		val.put("uStatus", PresenceStatus2.logout.ordinal());// offline
		db.update("users", val, null, null);

		boolean success = false;
		int valuesIndex = 0;
		try {
			while (valuesIndex < values.length) {
				ContentValues user = values[valuesIndex];
				String userKey = user.getAsString("uUserKey");
				user.remove("uUserKey");// remove user key
				db.update("users", user, "uUserKey = ?", new String[] { userKey });
				valuesIndex++;
			}
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return valuesIndex;
	}

	/**
	 * First stores photoTime as the user's time in the photos table, then compares it with
	 * uPhotoTime in users. uHasNewPhoto is 1 only when the users time is later: a users time of
	 * 200 against 150 gives 1, and 200 against 200 gives 0. An unknown user reads as -1 and gives
	 * 0. No change notification is sent, and the result is always 0.
	 */
	private int updatePhotoTime(String userKey, long photoTime) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);

		boolean success = false;
		try {
			ContentValues values = new ContentValues();
			values.put("uPhotoTime", photoTime);
			db.update("photos", values, "uUserKey = ?", new String[] { userKey });

			boolean newPhoto = getUserPhotoTime(db, userKey) > photoTime;

			values.clear();
			values.put("uHasNewPhoto", newPhoto ? 1 : 0);
			db.update("users", values, "uUserKey = ?", new String[] { userKey });

			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		return 0;
	}

	/**
	 * The gID is read before the groups row is deleted, because group_user links hold the gID
	 * rather than the key. Only favourite rows that have this group as their key are removed;
	 * entries filed under the group as parent stay.
	 */
	private int deleteGroupRecord(String groupKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		try {

			long gid = getGroupId(db, groupKey);
			if (gid >= 0) {
				db.delete("groups", "gKey = ?", new String[] { groupKey });
				db.delete("group_user", "gID = ?", new String[] { gid + "" });
				db.delete("group_user_fav", "key = ? AND isGroup = ?", new String[] { groupKey, "1" });
			}

			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return 0;
	}

	/**
	 * Same order as deleteGroupRecord: u_id is read first because links refer to it. The user's
	 * favourite rows under every parent are removed, but the photos row is kept.
	 */
	private int deleteContact(String userKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {

			long uid = getUserId(db, userKey);
			if (uid >= 0) {
				db.delete("users", "uUserKey = ?", new String[] { userKey });
				db.delete("group_user", "u_id = ?", new String[] { uid + "" });
				db.delete("group_user_fav", "key = ? AND isGroup = ?", new String[] { userKey, "0" });
			}

			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return 0;
	}

	/**
	 * Removes only the top-level favourite row (parent "-1", isGroup 0); favourites of this user
	 * inside folders stay.
	 */
	private int deleteUserFavourite(String userKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			if (hasFavourite(db, userKey, "-1", "0"))
				db.delete("group_user_fav", "key = ? AND pKey = ? AND isGroup= ?", new String[] { userKey, "-1", "0" });
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return 0;
	}

	/**
	 * Delegates to refreshGroupFavourites, which also removes the member and subgroup entries that
	 * insertGroupFavourite added, unless the group is still favourited under another parent.
	 */
	private int deleteGroupFavourite(String groupKey) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			refreshGroupFavourites(db, groupKey, "-1", "1");
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return 0;
	}

	/**
	 * Empties all five tables, photos included, so the next sync marks every photo as new.
	 */
	private int deleteAllTables() {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			db.delete("photos", null, null);
			db.delete("users", null, null);
			db.delete("groups", null, null);
			db.delete("group_user", null, null);
			db.delete("group_user_fav", null, null);
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return 0;
	}

	/**
	 * Empties the roster tables but keeps photos, so stored photo times survive a later
	 * replaceAllRecords.
	 */
	private int clearAllRecords() {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			db.execSQL("DELETE FROM groups");
			db.execSQL("DELETE FROM users");
			db.execSQL("DELETE FROM group_user");
			db.execSQL("DELETE FROM group_user_fav");
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return 0;
	}

	/**
	 * Writes one user record during replaceAllRecords, using the maps instead of database lookups.
	 * The record must contain uPhotoTime and uFav; a missing one is read as null and unboxing
	 * throws NullPointerException. gPKey and uFav are removed from the caller's ContentValues.
	 */
	private void insertUserBatch(final SQLiteDatabase db, final ContentValues user, HashMap<String, Boolean> favHash, HashMap<String, Long> photoHash, HashMap<String, Long> userIDHash,
								 HashMap<String, Long> groupIDHash, HashMap<String, Boolean> ugHash) {
		String userKey = user.getAsString("uUserKey");
		String pKey = user.getAsString("gPKey");

		user.remove("gPKey");// remove parent key

		long photo_time = user.getAsLong("uPhotoTime");
		boolean isFav = user.getAsBoolean("uFav");
		user.remove("uFav");
		// A favourite record only adds the favourite row and writes nothing to users, photos or
		// group_user; the same user is expected to arrive again as a non-favourite record.
		if (isFav) {
			if (!favHash.containsKey(userKey + pKey)) {
				favHash.put(userKey + pKey, true);
				final ContentValues values = new ContentValues();
				values.put("key", userKey);
				values.put("pKey", pKey);
				values.put("isGroup", 0);
				db.insert("group_user_fav", null, values);
			}
		} else {
			// insert photo
			long oTime = photoHash.containsKey(userKey) ? photoHash.get(userKey) : -1;
			// Users not yet in photos get a row with time 0 and uHasNewPhoto 1. Otherwise the flag
			// is 0 when the stored time is at least the incoming one: stored 100 with incoming 150
			// gives 1, stored 100 with incoming 100 gives 0.
			long mTime = photo_time;
			int hasNewPhoto = 1;
			if (oTime >= 0) {
				if (oTime >= mTime)
					hasNewPhoto = 0;
			} else {
				photoHash.put(userKey, 0L);
				final ContentValues values = new ContentValues();
				values.put("uUserKey", userKey);
				values.put("uPhotoTime", 0);
				db.insert("photos", null, values);
			}
			user.put("uHasNewPhoto", hasNewPhoto);

			// insert user
			long uid = userIDHash.containsKey(userKey) ? userIDHash.get(userKey) : -1;
			// A user listed under several groups is inserted once; later records reuse the saved
			// row id, so columns from the later records are not written.
			if (uid < 0) {
				uid = db.insert("users", null, user); // insert and return user_id
				userIDHash.put(userKey, uid);
			}

			// insert group_user
			long gid = groupIDHash.containsKey(pKey) ? groupIDHash.get(pKey) : -1;
			// The link key joins both ids with an underscore, for example user 12 in group 3 gives
			// "12_3". When the parent group is not in groupIDHash, gid is -1 and the link is still
			// stored with gID -1.
			String gID = uid + "_" + gid;
			if (!ugHash.containsKey(gID)) {
				ContentValues values = new ContentValues();
				values.put("u_id", uid);
				values.put("gID", gid);
				values.put("gKey", pKey);
				db.insert("group_user", null, values);
				ugHash.put(gID, true);
			}
		}

	}

	/**
	 * Writes one group record during replaceAllRecords. A favourite record always adds its
	 * favourite row, whose map key ends in "G" to keep it apart from user keys in favHash; it adds
	 * a groups row only when gType is 1. A non-favourite record always adds the groups row, once
	 * per gKey. gFav must be present.
	 */
	private void insertGroupBatch(final SQLiteDatabase db, final ContentValues group, HashMap<String, Boolean> favHash, HashMap<String, Long> groupIDHash) {
		// insert group table
		String gKey = group.getAsString("gKey");
		// Only read here; gPKey stays in the ContentValues and is stored as the group's parent
		// column.
		String parentGkey = group.getAsString("gPKey");

		boolean isFav = group.getAsBoolean("gFav");
		group.remove("gFav");
		if (isFav) {
			if (!favHash.containsKey(gKey + parentGkey + "G")) {
				favHash.put(gKey + parentGkey + "G", true);
				final ContentValues values = new ContentValues();
				values.put("key", gKey); // group key
				values.put("pKey", parentGkey); // parent group key
				values.put("isGroup", 1); // 1: is group
				db.insert("group_user_fav", null, values);
			}

			if (group.getAsInteger("gType") == 1) {
				long gid = groupIDHash.containsKey(gKey) ? groupIDHash.get(gKey) : -1;
				if (gid < 0)
					groupIDHash.put(gKey, db.insert("groups", null, group)); // insert and return group id
			}
		} else {
			long gid = groupIDHash.containsKey(gKey) ? groupIDHash.get(gKey) : -1;
			if (gid < 0)
				groupIDHash.put(gKey, db.insert("groups", null, group)); // insert and return group id
		}

	}

	/**
	 * Single-record form of insertUserBatch, with the same rules and required keys, using database
	 * lookups for the photo time, user id, group id and existing link instead of the maps.
	 */
	private void insertUserRecord(final SQLiteDatabase db, final ContentValues user) {
		String userKey = user.getAsString("uUserKey");
		String pKey = user.getAsString("gPKey");

		user.remove("gPKey");// remove parent key

		long photo_time = user.getAsLong("uPhotoTime");
		boolean isFav = user.getAsBoolean("uFav");
		user.remove("uFav");
		
		if (isFav) {
			if (!hasFavourite(db, userKey, pKey, "0")) {
				final ContentValues values = new ContentValues();
				values.put("key", userKey);
				values.put("pKey", pKey);
				values.put("isGroup", 0);
				db.insert("group_user_fav", null, values);
			}
		} else {
			// insert photo
			long oTime = getPhotoTime(db, userKey);
			// getPhotoTime returns -1 for a user with no photos row, which selects the branch that
			// adds one with time 0 and leaves uHasNewPhoto at 1.
			long mTime = photo_time;
			int hasNewPhoto = 1;
			if (oTime >= 0) {
				if (oTime >= mTime)
					hasNewPhoto = 0;
			} else {
				final ContentValues values = new ContentValues();
				values.put("uUserKey", userKey);
				values.put("uPhotoTime", 0);
				db.insert("photos", null, values);
			}
			user.put("uHasNewPhoto", hasNewPhoto);

			// insert user
			long uid = getUserId(db, userKey);
			// An existing user keeps its row unchanged; the record is used only to add a new group
			// link.
			if (uid < 0)
				uid = db.insert("users", null, user); // insert and return user_id

			// insert group_user
			long gid = getGroupId(db, pKey);
			// getGroupId returns -1 when the parent group is missing, so such a link is stored
			// with gID -1.
			if (!isFav && !hasGroupUser(db, uid, gid)) {
				ContentValues values = new ContentValues();
				values.put("u_id", uid);
				values.put("gID", gid);
				values.put("gKey", pKey);
				db.insert("group_user", null, values);
			}
		}
	}

	/**
	 * From Honeycomb on, a non-exclusive (immediate) transaction is started through the API;
	 * earlier levels issue BEGIN IMMEDIATE directly. In both cases nested calls are not supported
	 * by this helper, so each handler starts exactly one transaction.
	 */
	private void beginTransaction(final SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.beginTransactionNonExclusive();
		} else {
			db.execSQL("BEGIN IMMEDIATE");
		}
	}

	/**
	 * Finishes a transaction with the appropriate API for your API level
	 *
	 * @param db      Database to end the transaction on
	 * @param success Should the transaction be committed or rolled back
	 */
	private void endTransaction(final SQLiteDatabase db, final boolean success) {
		// On newer levels the success flag is not read: the transaction commits only if
		// markTransactionSuccessful ran before, and otherwise rolls back. On older levels the flag
		// chooses between COMMIT and ROLLBACK.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.endTransaction();
		} else {
			db.execSQL(success ? "COMMIT" : "ROLLBACK");
		}
	}

	/**
	 * Marks a transaction as successful with the appropriate API for your API level
	 *
	 * @param db Database to end the transaction on
	 * @return always true
	 */
	private boolean markTransactionSuccessful(final SQLiteDatabase db) {
		// Handlers assign the result to their success flag as the last step in the try block, so
		// an exception thrown earlier leaves the flag false and the transaction rolls back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.setTransactionSuccessful();
		}
		return true;
	}

	/**
	 * True when at least one group_user row links this u_id to this gID; the cursor is always
	 * closed.
	 */
	private boolean hasGroupUser(final SQLiteDatabase db, long uid, long gid) {
		Cursor c = null;
		try {
			c = db.query("group_user", null, "u_id = ? AND gID = ?", new String[] { uid + "", gid + "" }, null, null, null);
			return (c != null) ? c.moveToFirst() : false;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Matches a favourite row by key and isGroup under any parent; refreshGroupFavourites uses it
	 * to find out whether the key is still favourited elsewhere.
	 */
	private boolean hasFavourite(final SQLiteDatabase db, String key, String isGroup) {
		Cursor c = null;
		try {
			c = db.query("group_user_fav", null, "key = ? AND isGroup = ?", new String[] { key, isGroup }, null, null, null);
			return (c != null) ? c.moveToFirst() : false;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Exact match on all three columns; every insert path calls it first to avoid duplicate
	 * favourite rows.
	 */
	private boolean hasFavourite(final SQLiteDatabase db, String key, String pKey, String isGroup) {
		Cursor c = null;
		try {
			c = db.query("group_user_fav", null, "key = ? AND pKey = ? AND isGroup = ?", new String[] { key, pKey, isGroup }, null, null, null);
			return (c != null) ? c.moveToFirst() : false;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Removes the favourite row for key under pKey. If the key is still favourited under another
	 * parent, it stops there. Otherwise every favourite filed under this key is removed: user rows
	 * directly, group rows by recursing with this key as their parent. This undoes
	 * addGroupMembersToFavourites. For example, unfavouriting A removes (A,-1), then A's users and
	 * (B,A) together with B's users.
	 */
	private void refreshGroupFavourites(final SQLiteDatabase db, String key, String pKey, String isGroup) {
		db.delete("group_user_fav", "key= ? AND pKey= ? AND isGroup = ?", new String[] { key, pKey, isGroup });
		if (hasFavourite(db, key, isGroup))
			return;

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT * FROM ").append("group_user_fav").append(" WHERE ").append("group_user_fav").append(".").append("pKey").append("= ?");
		Cursor c = db.rawQuery(sqlBuilder.toString(), new String[] { key });
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String gKey = c.getString(c.getColumnIndex("key"));
					int g = c.getInt(c.getColumnIndex("isGroup"));
					if (g == 0)
						db.delete("group_user_fav", "key= ? AND pKey= ? AND isGroup= ?", new String[] { gKey, key, g + "" });
					else
						refreshGroupFavourites(db, gKey, key, g + "");
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Adds the group as a favourite under pKey, then every distinct user linked to it under the
	 * group's own key, and then recurses into each group whose gPKey is this key. For group A with
	 * child B this produces (A,-1,1), A's users under A, (B,A,1) and B's users under B. Existing
	 * rows are skipped, so repeated calls add nothing.
	 */
	private void addGroupMembersToFavourites(final SQLiteDatabase db, String key, String pKey) {
		// update group favourite
		if (!hasFavourite(db, key, pKey, "1")) {// key, pKey ;
			final ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("pKey", pKey);
			values.put("isGroup", 1); // 1: is group
			db.insert("group_user_fav", null, values);
		}

		// update all users of group
		StringBuilder sqlBuilder = new StringBuilder();
		//@formatter:off
		sqlBuilder.append("SELECT USR.").append("uUserKey").append(" FROM ").append("users").append(" USR JOIN ");
		// GROUP BY u_id returns each user once, even if the user has several links to a group with
		// this key.
		sqlBuilder.append("group_user").append(" GUS ON USR.").append("u_id");
		sqlBuilder.append(" = GUS.").append("u_id");
		sqlBuilder.append(" JOIN ").append("groups").append(" GRP ON GUS.").append("gID");
		sqlBuilder.append(" = GRP.").append("gID").append(" WHERE GRP.").append("gKey").append("= ?");
		sqlBuilder.append(" GROUP BY USR.").append("u_id");
		//@formatter:on
		Cursor c = db.rawQuery(sqlBuilder.toString(), new String[] { key });
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String uKey = c.getString(c.getColumnIndex("uUserKey"));
					if (!hasFavourite(db, uKey, key, "0")) {// key, pKey ;
						final ContentValues values = new ContentValues();
						values.put("key", uKey);
						values.put("pKey", key);
						values.put("isGroup", 0); // 0: is user
						db.insert("group_user_fav", null, values);
					}
				} while (c.moveToNext());
			}
			c.close();
		}

		// update group sub
		StringBuilder SqlBuilder = new StringBuilder();
		//@formatter:off
		SqlBuilder.append("SELECT ").append("groups").append(".").append("gKey").append(" FROM ");
		// Child groups are found through their gPKey column, which holds the parent's key.
		SqlBuilder.append("groups");
		SqlBuilder.append(" WHERE ").append("groups").append(".").append("gPKey").append("= ?");
		//@formatter:on
		c = db.rawQuery(SqlBuilder.toString(), new String[] { key });
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String gKey = c.getString(c.getColumnIndex("gKey"));
					addGroupMembersToFavourites(db, gKey, key);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Single-record form of insertGroupBatch with the same favourite and gType rules, using
	 * getGroupId and hasFavourite instead of the maps; a gKey that is already stored is never
	 * inserted twice.
	 */
	private void insertGroupRow(final SQLiteDatabase db, final ContentValues group) {
		// insert group table
		String gKey = group.getAsString("gKey");
		String parentGkey = group.getAsString("gPKey");
		boolean isFav = group.getAsBoolean("gFav");
		group.remove("gFav");
		if (isFav) {
			if (!hasFavourite(db, gKey, parentGkey, "1")) {
				final ContentValues values = new ContentValues();
				values.put("key", gKey); // group key
				values.put("pKey", parentGkey); // parent group key
				values.put("isGroup", 1); // 1: is group
				db.insert("group_user_fav", null, values);
			}

			if (group.getAsInteger("gType") == 1) {
				long gid = getGroupId(db, gKey);
				if (gid < 0)
					db.insert("groups", null, group);
			}
		} else {
			long gid = getGroupId(db, gKey);
			if (gid < 0)
				db.insert("groups", null, group);
		}
	}

	/**
	 * Loads every photos row into a map from user key to stored photo time, for use by
	 * insertUserBatch. If a key appears more than once, the last row read wins.
	 */
	private HashMap<String, Long> loadPhotoTimes(final SQLiteDatabase db) {
		HashMap<String, Long> photoHash = new HashMap<String, Long>();
		Cursor c = null;
		try {
			c = db.query("photos", null, null, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					String userKey = c.getString(c.getColumnIndex("uUserKey"));
					long time = c.getLong(c.getColumnIndex("uPhotoTime"));
					photoHash.put(userKey, time);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		return photoHash;
	}

	/**
	 * Returns the gID of the first groups row with this key, or -1 when none exists; every caller
	 * uses -1 to mean "not found".
	 */
	private long getGroupId(final SQLiteDatabase db, String gKey) {
		Cursor c = null;
		try {
			c = db.query("groups", new String[] { "gID" }, "gKey" + "= ?", new String[] { gKey }, null, null, null);
			return (c != null && c.moveToFirst()) ? c.getLong(c.getColumnIndex("gID")) : -1;
		}finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns the u_id of the first user with this key, or -1 when none exists.
	 */
	private long getUserId(final SQLiteDatabase db, String uKey) {
		Cursor c = null;
		try {
			c = db.query("users", new String[] { "u_id" }, "uUserKey" + "= ?", new String[] { uKey }, null, null, null);
			return (c != null && c.moveToFirst()) ? c.getLong(c.getColumnIndex("u_id")) : -1;
		}
		finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns the time stored in photos for the user, or -1 when there is no row; a stored time of
	 * 0 is a valid value, not "missing".
	 */
	private long getPhotoTime(final SQLiteDatabase db, String uKey) {
		Cursor c = null;
		try {
			c = db.query("photos", null, "uUserKey = ?", new String[] { uKey }, null, null, null);
			return (c != null && c.moveToFirst()) ? c.getLong(c.getColumnIndex("uPhotoTime")) : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Reads uPhotoTime from users rather than photos; updatePhotoTime compares the two. The result
	 * is -1 when the user is missing.
	 */
	private long getUserPhotoTime(final SQLiteDatabase db, String uKey) {
		Cursor c = null;
		try {
			c = db.query("users", null, "uUserKey = ?", new String[] { uKey }, null, null, null);
			return (c != null && c.moveToFirst()) ? c.getLong(c.getColumnIndex("uPhotoTime")) : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Empties only the photos table, so the next sync treats every user's photo as new.
	 */
	private int deletePhotos() {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		beginTransaction(db);
		boolean success = false;
		try {
			db.execSQL("DELETE FROM photos");
			success = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, success);
		}
		notifyRosterChanged();
		return 0;
	}

	/**
	 * Pending deferred notifications are cancelled first, so each burst of writes produces at most
	 * one deferred notification. If more than 500 ms have passed since the last call, the change
	 * is announced at once; otherwise it is posted 200 ms later. For example, calls at 1000, 1300
	 * and 1400 notify at 1000 and then once at 1600. Because lastNotifyTime is updated on every
	 * call, a steady stream of writes less than 500 ms apart keeps pushing the notification back
	 * until 200 ms after the last write.
	 */
	private void notifyRosterChanged() {
		handler.removeCallbacks(notifyRunnable);
		long cTime = System.currentTimeMillis();
		if (cTime > lastNotifyTime + 500)
			notifyRunnable.run();
		else
			handler.postDelayed(notifyRunnable, 200);
		lastNotifyTime = cTime;
	}

	/**
	 * Implementation of {@link SQLiteOpenHelper} for creation of the roster
	 * data.
	 */
	private static class RosterDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Drops all five tables at indices 0 to 4, then recreates them: 5 users, 6 groups, 7
		 * group_user, 8 group_user_fav, 9 photos, and 10 the user key index. onUpgrade runs the
		 * whole array in order, and replaceAllRecords uses single entries.
		 */
		private static final String[] UPGRADE_STATEMENTS = {
				"DROP TABLE IF EXISTS users", "DROP TABLE IF EXISTS groups", "DROP TABLE IF EXISTS group_user", "DROP TABLE IF EXISTS group_user_fav", "DROP TABLE IF EXISTS photos",
				"CREATE TABLE users (u_id INTEGER PRIMARY KEY AUTOINCREMENT," + "uUserKey VARCHAR,uEmail VARCHAR,uChosunText VARCHAR," + "uLocalPhone VARCHAR," + "uMobilePhone VARCHAR,uAlias VARCHAR,"
						+ "uFullName VARCHAR,uNickName VARCHAR,uShortName VARCHAR,uPosition VARCHAR,"
						+ "uShortPosition VARCHAR,uSex INTEGER,uStatus INTEGER,uUserOrder INTEGER,uPhotoTime INTEGER," + "uHasNewPhoto INTEGER,uLoginType INTEGER,uSIPPhone VARCHAR,uLanguage VARCHAR, uHiddenUser INTEGER)",
				"CREATE TABLE groups (gID INTEGER PRIMARY KEY AUTOINCREMENT,gPKey VARCHAR,gKey VARCHAR,gAlias VARCHAR,gShortName VARCHAR,"
						+ "gFullName VARCHAR,gType INTEGER,gHeader VARCHAR,gLanguage VARCHAR)",
				"CREATE TABLE group_user (u_id INTEGER NOT NULL,gID INTEGER NOT NULL,gKey VARCHAR NOT NULL)",
				"CREATE TABLE group_user_fav (key VARCHAR,pKey VARCHAR,isGroup INTEGER DEFAULT 1)", "CREATE TABLE photos (uUserKey VARCHAR,uPhotoTime INTEGER)", "CREATE INDEX user_key_index ON users (uUserKey)",
		};
		/**
		 * Kept for opening the extra handle in onOpen and for the SessionUtil call in onUpgrade.
		 */
		private Context context;
		/**
		 * A second read-write handle on the same file, opened in onOpen and released in close;
		 * while it is set, getReadableDatabase returns it.
		 */
		private SQLiteDatabase database;

		/**
		 * Schema version 12; any other stored version makes onUpgrade rebuild every table.
		 */
		protected RosterDatabaseHelper(Context context) {
			super(context, "roster.db", null, 12);
			this.context = context;
		}

		/**
		 * Runs each time the helper opens its own connection, and each time replaces the extra
		 * handle with a new one opened by path.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			database = SQLiteDatabase.openDatabase(context.getDatabasePath("roster.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		}

		/**
		 * Any exception from closing the extra handle, including the NullPointerException when it
		 * was never opened, is ignored so that the helper's own connection is still closed.
		 */
		@Override
		public synchronized void close() {
			try {
				database.close();
			} catch (Exception e) {
			}
			;
			database = null;
			super.close();
		}

		/**
		 * Falls back to the helper's normal connection until onOpen has set the extra handle.
		 */
		@Override
		public SQLiteDatabase getReadableDatabase() {
			return (database == null) ? super.getReadableDatabase() : database;
		}

		
		/**
		 * Creates the same five tables and index as entries 5 to 10 of UPGRADE_STATEMENTS, listed
		 * inline with groups first.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE groups (gID INTEGER PRIMARY KEY AUTOINCREMENT,gPKey VARCHAR,gKey VARCHAR,gAlias VARCHAR,gShortName VARCHAR,gFullName VARCHAR,gType INTEGER,gHeader VARCHAR,gLanguage VARCHAR)");
			db.execSQL("CREATE TABLE users (u_id INTEGER PRIMARY KEY AUTOINCREMENT,uUserKey VARCHAR,uEmail VARCHAR,uChosunText VARCHAR,uLocalPhone VARCHAR,uMobilePhone VARCHAR,uAlias VARCHAR,uFullName VARCHAR,uNickName VARCHAR,uShortName VARCHAR,uPosition VARCHAR,uShortPosition VARCHAR,uSex INTEGER,uStatus INTEGER,uUserOrder INTEGER,uPhotoTime INTEGER,uHasNewPhoto INTEGER,uLoginType INTEGER,uSIPPhone VARCHAR,uLanguage VARCHAR, uHiddenUser INTEGER)");
			db.execSQL("CREATE TABLE group_user (u_id INTEGER NOT NULL,gID INTEGER NOT NULL,gKey VARCHAR NOT NULL)");
			db.execSQL("CREATE TABLE group_user_fav (key VARCHAR,pKey VARCHAR,isGroup INTEGER DEFAULT 1)");
			db.execSQL("CREATE TABLE photos (uUserKey VARCHAR,uPhotoTime INTEGER)");
			db.execSQL("CREATE INDEX user_key_index ON users (uUserKey)");	
		}

		
		/**
		 * Any version change drops and recreates every table, so all roster data is lost and must
		 * be synced again. The last language stored through SessionUtil is reset to an empty
		 * string after the rebuild.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int from, int to) {
			if (from != to) {
				for (final String statement : UPGRADE_STATEMENTS) {
					db.execSQL(statement);
				}
				SessionUtil.setLastLang(context, "");
			}
		}

	}
}
