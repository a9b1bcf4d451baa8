/*
 * Serves a content provider that caches chat notifications in a local SQLite database. It keeps
 * one row per account and room in notifications, and any number of message rows in
 * notifications_detail that point back to that row through n_msg_notification_id. The overridden
 * insert, query and delete methods pick an action from whichever known query parameter in the URI
 * is non-empty, and they read their arguments from further EXTRA_ query parameters. Each action
 * runs inside a transaction opened by beginTransaction and closed by endTransaction. On Honeycomb
 * and later these use the platform API; before that they issue raw BEGIN IMMEDIATE and COMMIT or
 * ROLLBACK statements.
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
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Caches notifications and their messages per account and room.
 */

public class NotificationProvider extends ContentProvider {
	// URI
	public static final Uri NOTIFICATION_URI = Uri.parse("content://com.miraria.bravotalk.notification_cached/notification_cached");
	/**
	 * Created in onCreate; every action asks it for the writable database, so no action works
	 * before onCreate has run.
	 */
	private DatabaseHelper dbHelper;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private final static String AUTHORITY = "com.miraria.bravotalk.notification_cached";
	static {
		// Used only by getType: code 1 is the whole collection and code 2 a single item under it;
		// any other path makes getType throw.
		URI_MATCHER.addURI(AUTHORITY, "notifications", 1);
		URI_MATCHER.addURI(AUTHORITY, "notifications/*", 2);
	}

	// Projection maps
	private static HashMap<String, String> notificationProjectionMap;
	private static HashMap<String, String> messageProjectionMap;
	static {
		notificationProjectionMap = new HashMap<String, String>();
		notificationProjectionMap.put("n_id", "n_id");
		notificationProjectionMap.put("n_acc_id", "n_acc_id");
		notificationProjectionMap.put("n_room_key", "n_room_key");

		messageProjectionMap = new HashMap<String, String>();
		messageProjectionMap.put("n_msg_detail_id", "n_msg_detail_id");
		messageProjectionMap.put("n_msg_user_key", "n_msg_user_key");
		messageProjectionMap.put("n_msg_body", "n_msg_body");
		messageProjectionMap.put("n_msg_notification_id", "n_msg_notification_id");
		messageProjectionMap.put("n_msg_create_time", "n_msg_create_time");
		messageProjectionMap.put("n_msg_sender_name", "n_msg_sender_name");
	}

	/**
	 * Only marks the transaction on Honeycomb and later; before that, the returned true is what
	 * makes endTransaction issue COMMIT instead of ROLLBACK. Callers assign the result to success
	 * as the last step of the try block, so an exception thrown earlier leaves success false.
	 */
	private boolean markTransactionSuccessful(SQLiteDatabase db){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			db.setTransactionSuccessful();
		}
		return true;
	}

	/**
	 * beginTransactionNonExclusive starts an immediate transaction, so both branches take the
	 * write lock at the start rather than at the first write.
	 */
	private void beginTransaction(SQLiteDatabase db){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			db.beginTransactionNonExclusive();
		}else{
			db.execSQL("BEGIN IMMEDIATE");
		}
	}

	/**
	 * On Honeycomb and later the outcome depends on whether setTransactionSuccessful was called,
	 * so the success flag matters only for the raw COMMIT or ROLLBACK branch.
	 */
	private void endTransaction(SQLiteDatabase db, boolean success){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			db.endTransaction();
		}else{
			db.execSQL(success ? "COMMIT" : "ROLLBACK");
		}
	}

	private int clearAllNotifications(Uri uri){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		try{
			db.delete("notifications", null, null);
			db.delete("notifications_detail", null, null);
			// Deleting the SQLITE_SEQUENCE entries resets the AUTOINCREMENT counters, so the next
			// notification and message ids start again from 1.
			db.execSQL("DELETE FROM  SQLITE_SEQUENCE WHERE name='" + "notifications" + "'");
			db.execSQL("DELETE FROM  SQLITE_SEQUENCE WHERE name='" + "notifications_detail" + "'");
			success = markTransactionSuccessful(db);
		}finally {
			endTransaction(db, success);
		}
		// Reports 0 to the caller whatever number of rows was removed.
		return 0;
	}

	/**
	 * Finds or creates the notification row for an account and room, then appends one message to
	 * it. For example, the first message for account 7 in room abc inserts a notifications row,
	 * say id 5, and a detail row with n_msg_notification_id 5; the result is the given URI with /5
	 * appended. A later message for the same pair reuses id 5.
	 */
	private Uri insertOrUpdateNotification(Uri uri, ContentValues values){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		long notificationId = 0;
		try{
			String roomKey = values.getAsString("n_room_key");
			String accId = values.getAsString("n_acc_id");
			// Returning here still runs the finally block, which ends the transaction without
			// marking it successful; nothing has been written yet.
			if(TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(accId)) return null;

			ContentValues newv = new ContentValues();
			newv.put("n_room_key", roomKey);
			newv.put("n_acc_id", accId);

			// findNotificationId returns -1 when no row matches, so any negative value means the
			// pair is new.
			notificationId = findNotificationId(db, accId, roomKey);
			if(notificationId < 0){
				// Not found. create new and insert to notification table first
				notificationId = db.insert("notifications", null, newv);
			}

			// db.insert returns -1 on failure. Ids from 2147482647 (Integer.MAX_VALUE - 1000)
			// upward also trigger a full wipe, because findNotificationId reads ids back as an
			// int. After the wipe and the sequence reset, the pair is inserted again and normally
			// gets id 1.
			if(notificationId == -1 || notificationId >= Integer.MAX_VALUE - 1000){
				// Insert failed or notification id close to Integer.MAX_VALUE: delete all and start over.
				db.delete("notifications", null, null);
				db.delete("notifications_detail", null, null);
				db.execSQL("DELETE FROM  SQLITE_SEQUENCE WHERE name='" + "notifications" + "'");
				db.execSQL("DELETE FROM  SQLITE_SEQUENCE WHERE name='"+"notifications_detail"+"'");
				notificationId = db.insert("notifications", null, newv);
			}// else second message, third message... sent from the same user

			// Skipped only if the retried insert also failed; the -1 then ends up in the returned
			// URI.
			if(notificationId >= 0) {
				// Notification found, insert message to messages table
				ContentValues msgv = new ContentValues();
				msgv.put("n_msg_body", values.getAsString("n_msg_body"));
				msgv.put("n_msg_sender_name", values.getAsString("n_msg_sender_name"));
				msgv.put("n_msg_user_key", values.getAsString("n_msg_user_key"));
				msgv.put("n_msg_notification_id", notificationId);
				msgv.put("n_msg_create_time", values.getAsString("n_msg_create_time"));

				db.insert("notifications_detail", null, msgv);
			}
			// Reached even when no message was inserted, so the transaction is committed in that
			// case too.
			success = markTransactionSuccessful(db);
		}finally {
			endTransaction(db, success);
		}
		return Uri.withAppendedPath(uri, ""+notificationId);
	}

	/**
	 * Looks up the n_id of the row for this account and room, using bound arguments; the first
	 * matching row wins if several exist, and -1 means none. The cursor is closed on every path.
	 */
	private int findNotificationId(SQLiteDatabase db, String accId, String roomKey){
		StringBuilder sb = new StringBuilder("SELECT * FROM ")
				.append("notifications")
				.append(" WHERE ")
				.append("n_acc_id")
				.append("=? AND ")
				.append("n_room_key")
				.append("=?");
		Cursor c = null;
		try{
			c = db.rawQuery(sb.toString(), new String[]{ accId, roomKey });
			if(c!=null && c.moveToFirst()){
				// Notification found
				return c.getInt(c.getColumnIndex("n_id"));
			}else{
				// No notification found
				return -1;
			}
		}finally{
			if(c!=null){
				c.close();
			}
		}
	};

	/**
	 * Removes the notification for the EXTRA_ROOM_KEY and EXTRA_ACCOUNT_ID pair together with all
	 * its messages and returns the total number of rows deleted. For example, 1 notification plus
	 * 3 messages gives 4. Missing keys return 0 without touching the database.
	 */
	private int deleteNotificationByRoomAndAccount(Uri uri) {
		String roomKey = uri.getQueryParameter("EXTRA_ROOM_KEY");
		String accId = uri.getQueryParameter("EXTRA_ACCOUNT_ID");

		if(TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(accId))
			return 0;

		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		try{
			long notifId = findNotificationId(db, accId, roomKey);
			if(notifId>=0) {
				count += db.delete("notifications", "n_id" + "=" + notifId, null);
				count += db.delete("notifications_detail", "n_msg_notification_id" + "=" + notifId, null);
			}
			success = markTransactionSuccessful(db);
		}finally {
			endTransaction(db, success);
		}
		return count;
	}

	/**
	 * Works like the room-and-account delete but is keyed directly by EXTRA_NOTIFICATION_ID, which
	 * is passed as a bound argument; an id with no rows returns 0.
	 */
	private int deleteNotificationById(Uri uri){
		String notifId = uri.getQueryParameter("EXTRA_NOTIFICATION_ID");
		if(TextUtils.isEmpty(notifId)) return 0;

		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		try{
			count += db.delete("notifications", "n_id" + "=?", new String[]{ notifId });
			count += db.delete("notifications_detail", "n_msg_notification_id" + "=?", new String[]{ notifId });
			success = markTransactionSuccessful(db);
		}finally {
			endTransaction(db, success);
		}
		return count;
	}

	/**
	 * Clears the messages of the matching notification but keeps the notification row itself, so
	 * later inserts for the same pair reuse its id.
	 */
	private int deleteMessageByRoomAndAccount(Uri uri) {
		String roomKey = uri.getQueryParameter("EXTRA_ROOM_KEY");
		String accId = uri.getQueryParameter("EXTRA_ACCOUNT_ID");
		if(TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(accId))
			return 0;

		int count = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		try{
			long notifId = findNotificationId(db, accId, roomKey);
			if(notifId>=0) {
				db.delete("notifications_detail", "n_msg_notification_id" + "=" + notifId, null);
			}

			// The result is the notification id that was found, or -1 when none matched, rather
			// than the number of deleted messages; missing keys return 0 above.
			count = (int)notifId;
			success = markTransactionSuccessful(db);
		}finally {
			endTransaction(db, success);
		}
		return count;
	}

	/**
	 * Returns the notification rows, without their messages, for one account and room, or null
	 * when either key is missing.
	 */
	private Cursor queryNotificationsByRoomAndAccount(Uri uri) {
		String roomKey = uri.getQueryParameter("EXTRA_ROOM_KEY");
		String accId = uri.getQueryParameter("EXTRA_ACCOUNT_ID");

		if(TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(accId)) return null;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder("SELECT * FROM ")
					.append("notifications")
					.append(" WHERE ")
					.append("n_acc_id")
					.append("=? AND ")
					.append("n_room_key")
					.append("=?");

			cursor = db.rawQuery(sb.toString(), new String[]{
					accId,
					roomKey
			});
			success = markTransactionSuccessful(db);
		}finally{
			endTransaction(db, success);
		}
		if(cursor!=null){
			// Registers the cursor on NOTIFICATION_URI so that it is told to requery when a change
			// is notified on that URI.
			cursor.setNotificationUri(getContext().getContentResolver(), NOTIFICATION_URI);
		}
		return cursor;
	}

	/**
	 * Joins each notification of the account with its messages, one result row per message; the
	 * join is inner, so a notification without messages does not appear.
	 */
	private Cursor queryNotificationsByAccount(Uri uri){
		String accId = uri.getQueryParameter("EXTRA_ACCOUNT_ID");
		if(TextUtils.isEmpty(accId)) return null;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder("SELECT * FROM ")
					.append("notifications")
					.append(" main JOIN ")
					.append("notifications_detail")
					.append(" detail ON")
					.append(" main.")
					.append("n_id")
					.append("=detail.")
					.append("n_msg_notification_id")
					.append(" WHERE ")
					.append("n_acc_id")
					.append("=?");
			cursor = db.rawQuery(sb.toString(), new String[]{
					accId
			});
			success = markTransactionSuccessful(db);
		}finally{
			endTransaction(db, success);
		}
		if(cursor!=null){
			cursor.setNotificationUri(getContext().getContentResolver(), NOTIFICATION_URI);
		}
		return cursor;
	}

	/**
	 * Lists the messages of one notification, oldest first by n_msg_create_time.
	 */
	private Cursor queryMessagesByNotificationId(Uri uri){
		String notifId = uri.getQueryParameter("EXTRA_NOTIFICATION_ID");
		if(TextUtils.isEmpty(notifId)) return null;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder("SELECT * FROM ")
					.append("notifications_detail")
					.append(" WHERE ")
					.append("n_msg_notification_id")
					.append("= ? ORDER BY ")
					.append("n_msg_create_time")
					.append(" ASC");
			cursor = db.rawQuery(sb.toString(), new String[]{
					notifId
			});
			success = markTransactionSuccessful(db);
		} finally{
			endTransaction(db, success);
		}
		if(cursor!=null){
			cursor.setNotificationUri(getContext().getContentResolver(), NOTIFICATION_URI);
		}
		return cursor;
	}

	/**
	 * Returns distinct pairs of user key and sender name from one notification's messages, at most
	 * 20 rows; a sender stored under two names appears once per name.
	 */
	private Cursor queryDistinctSenders(Uri uri){
		String notifId = uri.getQueryParameter("EXTRA_NOTIFICATION_ID");
		if(TextUtils.isEmpty(notifId)) return null;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean success = false;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder("SELECT DISTINCT ")
					.append("n_msg_user_key").append(",")
					.append("n_msg_sender_name")
					.append(" FROM ")
					.append("notifications_detail")
					.append(" WHERE ")
					.append("n_msg_notification_id")
					.append("= ? ORDER BY ")
					.append("n_msg_create_time")
					.append(" ASC LIMIT 0,")
					.append(20)
					;
			cursor = db.rawQuery(sb.toString(), new String[]{
					notifId
			});
			success = markTransactionSuccessful(db);
		} finally{
			endTransaction(db, success);
		}
		if(cursor!=null){
			cursor.setNotificationUri(getContext().getContentResolver(), NOTIFICATION_URI);
		}
		return cursor;
	}

	/**
	 * Checks the action flags in a fixed order and runs only the first non-empty one, so a URI
	 * carrying several flags performs just the earliest in this chain.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if(!TextUtils.isEmpty(uri.getQueryParameter("DELETE_A_NOTIFICATION_BY_ROOM_KEY_ACCOUNT_ID"))){
			return deleteNotificationByRoomAndAccount(uri);
		}else if(!TextUtils.isEmpty(uri.getQueryParameter("DELETE_A_NOTIFICATION_MESSAGE_BY_ROOM_KEY_ACCOUNT_ID"))){
			return deleteMessageByRoomAndAccount(uri);
		}else if(!TextUtils.isEmpty(uri.getQueryParameter("DELETE_A_NOTIFICATION_BY_ID"))){
			return deleteNotificationById(uri);
		}else if(!TextUtils.isEmpty(uri.getQueryParameter("CLEAR_ALL_NOTIFICATION"))){
			return clearAllNotifications(uri);
		}
		// Reached only when no flag matched, since every branch above returns first.
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case 1:
				// Return the MIME type for multiple rows: vnd.android.cursor.dir ...
				return "vnd.android.cursor.dir/com.miraria.bravotalk.notification_cached";
			case 2:
				// Return the MIME type for a single row: vnd.android.cursor.item ...
				return "vnd.android.cursor.item/com.miraria.bravotalk.notification_cached";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Handles only INSERT_OR_UPDATE_A_NOTIFICATION; any other URI returns null and writes nothing.
	 * The values must carry n_room_key and n_acc_id plus the n_msg_ message fields.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		dbHelper.getWritableDatabase();

		if(!TextUtils.isEmpty(uri.getQueryParameter("INSERT_OR_UPDATE_A_NOTIFICATION")) ){
			return insertOrUpdateNotification(uri, values);
		}

		return null;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Ignores projection, selection, arguments and sort order; the action and its arguments come
	 * only from URI query parameters, and an unrecognised URI returns null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if(!TextUtils.isEmpty(uri.getQueryParameter("QUERY_NOTIFICATION_BY_ROOM_KEY_ACCOUNT_ID"))){
			return queryNotificationsByRoomAndAccount(uri) ;
		}else if(!TextUtils.isEmpty(uri.getQueryParameter("QUERY_NOTIFICATION_BY_ACCOUNT_ID"))){
			return queryNotificationsByAccount(uri);
		}else if(!TextUtils.isEmpty(uri.getQueryParameter("QUERY_NOTIFICATION_MESSAGE_BY_NOTIFICATION_ID"))){
			return queryMessagesByNotificationId(uri);
		}else if(!TextUtils.isEmpty(uri.getQueryParameter("QUERY_NOTIFICATION_MESSAGE_DISTINCT_BY_NOTIFICATION_ID"))){
			return queryDistinctSenders(uri);
		}

		return null;
	}

	/**
	 * Changes no rows; it returns 0 after notifying observers of the given URI.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		dbHelper.getWritableDatabase();
		int count = 0;

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Opens notification_cached.db at schema version 1. In onOpen it also opens a second
	 * read-write connection to the same file, and getReadableDatabase hands out that connection
	 * instead of the helper's own.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		/**
		 * Run in order by onUpgrade: both tables are dropped, then recreated with the same schema
		 * as onCreate, so an upgrade discards every cached row.
		 */
		private static final String[] UPGRADE_STATEMENTS = new String[]{
				"DROP TABLE IF EXISTS notifications",
				"DROP TABLE IF EXISTS notifications_detail",
				"CREATE TABLE notifications (" +
						"n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
						"n_room_key VARCHAR,"+
						"n_acc_id INTEGER"+
						")",
				"CREATE TABLE notifications_detail ("+
						"n_msg_detail_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
						"n_msg_notification_id INTEGER,"+
						"n_msg_create_time INTEGER,"+
						"n_msg_body VARCHAR,"+
						"n_msg_sender_name VARCHAR,"+
						"n_msg_user_key VARCHAR"+
						")"
		};

		private SQLiteDatabase cachedDatabase;
		private Context context;
		protected DatabaseHelper(Context context) {
			super(context, "notification_cached.db", null, 1);
			this.context = context;
		}

		/**
		 * Closes the cached connection before the helper's own. Any exception from it is ignored,
		 * including the one raised when no connection was ever opened. The field is then cleared
		 * so that getReadableDatabase falls back to the parent.
		 */
		@Override
		public synchronized void close() {
			try{
				cachedDatabase.close();
			}catch(Exception e){

			}
			cachedDatabase = null;
			super.close();
		}

		@Override
		public SQLiteDatabase getReadableDatabase() {
			if(cachedDatabase==null){
				return super.getReadableDatabase();
			}
			return cachedDatabase;
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// Opening by path here finds the file in place, because onOpen runs after the helper
			// has opened or created it.
			cachedDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath("notification_cached.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE notifications (" +
					"n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
					"n_room_key VARCHAR,"+
					"n_acc_id INTEGER"+
					")");

			db.execSQL("CREATE TABLE notifications_detail ("+
					"n_msg_detail_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
					"n_msg_notification_id INTEGER,"+
					"n_msg_create_time INTEGER,"+
					"n_msg_body VARCHAR,"+
					"n_msg_sender_name VARCHAR,"+
					"n_msg_user_key VARCHAR"+
					")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any differing version rebuilds both tables from UPGRADE_STATEMENTS.
			if(oldVersion!=newVersion){
				for(String s : UPGRADE_STATEMENTS){
					db.execSQL(s);
				}
			}
		}
	}
}
