/*
 * Serves a single SQLite table of push keywords through a ContentProvider and picks each operation
 * from a URI query parameter rather than from the path. QUERY_PUSH_KEYWORD_LIST drives query,
 * INSERT_OR_UPDATE_A_PUSH_KEYWORD drives insert, INSERT_OR_UPDATE_MULTIPLE_PUSH_KEYWORD drives
 * bulkInsert, and DELETE_KEYWORD_BY_KEY_ID with EXTRA_KEY_ID drives delete. Upserts locate rows by
 * P_KEY_ID through findKeywordRowId inside the same transaction as the write. Each write goes
 * through the transaction helpers and then notifyChangedThrottled, which notifies CONTENT_URI, the
 * URI that query cursors watch.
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
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class PushKeywordProvider extends ContentProvider {
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.miraria.bravotalk.push_keyword/push_keyword");
	
	private static final String AUTHORITY = "com.miraria.bravotalk.push_keyword";

	/**
	 * The MIME type for the contents of this provider
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY;
	/**
	 * The MIME type for an individual CONTENT_ITEM in this provider
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY;
	
	private static final UriMatcher uriMatcher;

	private static final int UCODE_PUSH_KEYWORD = 1;
	private static final int UCODE_PUSH_KEYWORD_ITEM = 2;

	public static final String QUERY_PUSH_KEYWORD_LIST = "QUERY_PUSH_KEYWORD_LIST";
	public static final String INSERT_OR_UPDATE_MULTIPLE_PUSH_KEYWORD = "INSERT_OR_UPDATE_MULTIPLE_PUSH_KEYWORD";
	public static final String INSERT_OR_UPDATE_A_PUSH_KEYWORD = "INSERT_OR_UPDATE_A_PUSH_KEYWORD";
	public static final String DELETE_KEYWORD_BY_KEY_ID = "DELETE_KEYWORD_BY_KEY_ID";
	public static final String EXTRA_KEY_ID = "EXTRA_KEY_ID";
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "push_keyword", UCODE_PUSH_KEYWORD);
		uriMatcher.addURI(AUTHORITY, "push_keyword/*", UCODE_PUSH_KEYWORD_ITEM);
	}

	/**
	 * onOpen stores a second read-write handle on the same database file, and getReadableDatabase
	 * then returns that handle instead of the helper's own.
	 */
	private static class KeywordDbHelper extends SQLiteOpenHelper {
		private Context context;
		private SQLiteDatabase cachedDatabase;

		private static final String DATABASE_NAME = "push_keyword.db";
		private static final int DATABASE_VERSION = 1;

		protected KeywordDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public SQLiteDatabase getReadableDatabase() {
			return cachedDatabase == null ? super.getReadableDatabase() : cachedDatabase;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(getSQLCreateTable());
		}

		/**
		 * Any version change drops and recreates the table, so stored keywords are discarded
		 * rather than migrated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == newVersion) return;

			for (String s : createStatements) {
				db.execSQL(s);
			}
		}

		/**
		 * Closes the cached handle first, ignoring any failure, and clears it so
		 * getReadableDatabase falls back to the helper until the next onOpen.
		 */
		@Override
		public synchronized void close() {
			try {
				cachedDatabase.close();
			} catch (Exception e) {
			}
			cachedDatabase = null;
			super.close();
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			cachedDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		}

		private static String getSQLCreateTable() {
			String str = "CREATE TABLE push_keyword (P_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,P_KEY_ID VARCHAR,P_KEYWORD VARCHAR,P_CLIENT_KEY VARCHAR)";
			return str;
		}
		/**
		 * The drop must run before the create, since the create statement fails on an existing
		 * table.
		 */
		private static final String[] createStatements = {
			"DROP TABLE IF EXISTS push_keyword",
			getSQLCreateTable()
		};
	}

	private KeywordDbHelper dbHelper;
	
	/**
	 * Bound to the main looper, so deferred notifications run on the main thread, while immediate
	 * ones run on the caller's thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	long lastNotifyTime = 0;
	
	private Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
	};
	@Override
	public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
		// Without the parameter the default bulkInsert calls insert per row, and insert returns
		// null unless the URI also carries INSERT_OR_UPDATE_A_PUSH_KEYWORD.
		String multiUpsertPushKeyword = uri.getQueryParameter(INSERT_OR_UPDATE_MULTIPLE_PUSH_KEYWORD);

		if (!TextUtils.isEmpty(multiUpsertPushKeyword)) {
			return bulkUpsert(values);
		}
		return super.bulkInsert(uri, values);
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String deleteKeywordByKeyId = uri.getQueryParameter(DELETE_KEYWORD_BY_KEY_ID);
		if (!TextUtils.isEmpty(deleteKeywordByKeyId)) {
			String keyId = uri.getQueryParameter(EXTRA_KEY_ID);
			if (!TextUtils.isEmpty(keyId)) {
				return deleteByKeyId(keyId);
			}
		}
		// Reached when either parameter is missing or empty. No rows are deleted, but observers of
		// the given URI are still notified.
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case UCODE_PUSH_KEYWORD:
				return CONTENT_TYPE;
			case UCODE_PUSH_KEYWORD_ITEM:
				return CONTENT_ITEM_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String upsertPushKeyword = uri.getQueryParameter(INSERT_OR_UPDATE_A_PUSH_KEYWORD);
		if (!TextUtils.isEmpty(upsertPushKeyword)) {
			return upsertKeyword(uri, values);
		}
		return null;
	}
	@Override
	public boolean onCreate() {
		dbHelper = new KeywordDbHelper(getContext());
		return true;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A URI without the list parameter yields a null cursor.
		String queryPushKeywordList = uri.getQueryParameter(QUERY_PUSH_KEYWORD_LIST);
		if (!TextUtils.isEmpty(queryPushKeywordList)) {
			return queryAllKeywords();
		}
		return null;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	/**
	 * The cursor is created inside a transaction and returned after it ends. Its notification URI
	 * lets it observe the changes that writes announce on CONTENT_URI.
	 */
	private Cursor queryAllKeywords() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append("push_keyword");
		Cursor cursor = null;
		boolean successful = false;
		try {
			cursor = db.rawQuery(sb.toString(), null);
			successful = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, successful);
		}
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		}
		return cursor;
	}
	/**
	 * Replaces the whole table with the given rows in one transaction, so an exception anywhere
	 * rolls back both the clearing and the inserts.
	 */
	private int bulkUpsert(ContentValues[] values) {
		int rowsAffected = 0;
		long rowId = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean successful = false;
		try {
			// Clearing the rows and resetting the sequence makes P_ID restart from 1 for the new
			// set.
			db.delete("push_keyword", null, null);
			// Empty sqlite_sequence table for reset All _ids...
			db.execSQL("DELETE FROM " + " SQLITE_SEQUENCE WHERE name='"
				+ "push_keyword" + "'");
			for (ContentValues cv : values) {
				String keyId = cv.getAsString("P_KEY_ID");
				// Values with an empty or missing P_KEY_ID are skipped. Because the table was just
				// cleared, a lookup can only find a row inserted earlier in this batch, so a
				// repeated key updates that row and the last value wins.
				if (!TextUtils.isEmpty(keyId)) {
					rowId = findKeywordRowId(db, keyId);
					if (rowId < 0) {
						rowId = db.insert("push_keyword", null, cv);
					} else {
						db.update("push_keyword", cv,
								"P_ID" + " = " + rowId, null);
					}
				}
			}
			// Reports 1 for the whole batch, not the number of rows.
			rowsAffected = 1;
			successful = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, successful);
		}
		notifyChangedThrottled();
		return rowsAffected;
	}

	/**
	 * Inserts a row when none has the given P_KEY_ID, and otherwise updates the first one found.
	 * Returns the URI with that row id appended, for example ".../push_keyword/5".
	 */
	private Uri upsertKeyword(Uri uri, ContentValues values) {
		long rowId = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean successful = false;

		try {
			String keyId = values.getAsString("P_KEY_ID");
			// The early return still runs the finally block, which ends the transaction without
			// marking it successful, and it skips the change notification.
			if (TextUtils.isEmpty(keyId)) {
				return null;
			}
			rowId = findKeywordRowId(db, keyId);
			if (rowId < 0) {
				// db.insert returns -1 on failure, and that value then becomes the last URI
				// segment.
				rowId = db.insert("push_keyword", null, values);
			} else {
				db.update("push_keyword", values,
						"P_ID" + " = " + rowId,
						null);
			}
			successful = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, successful);
		}
		notifyChangedThrottled();
		// Rewrite the Uri to include ID
		return Uri.withAppendedPath(uri, rowId + "");
	}
	
	private int deleteByKeyId(String keyId) {
		int rowsAffected = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		beginTransaction(db);
		boolean successful = false;
		try {
			db.delete("push_keyword", "P_KEY_ID" + "=?", new String[] { keyId });
			rowsAffected = 0;
			successful = markTransactionSuccessful(db);
		} finally {
			endTransaction(db, successful);
		}
		notifyChangedThrottled();
		return rowsAffected;
	}

	/**
	 * Returns the P_ID of the first row with this P_KEY_ID, or -1 when none exists. Callers treat
	 * a negative value as the signal to insert rather than update.
	 */
	private int findKeywordRowId(SQLiteDatabase db, String keyId) {
		Cursor cursor = null;
		int id = -1;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append("push_keyword")
			.append(" WHERE ").append("P_KEY_ID").append("=?");
		try {
			cursor = db.rawQuery(sb.toString(), new String[] { keyId });
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex("P_ID"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
	/**
	 * Returns true so callers can record success. On older APIs that flag alone makes
	 * endTransaction choose COMMIT.
	 */
	private boolean markTransactionSuccessful(SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.setTransactionSuccessful();
		}
		return true;
	}
	/**
	 * Both branches begin in immediate mode, taking the write lock at once rather than at the
	 * first write.
	 */
	@SuppressWarnings("deprecation")
	private void beginTransaction(SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.beginTransactionNonExclusive();
		} else {
			db.execSQL("BEGIN IMMEDIATE");
		}
	}
	/**
	 * On newer APIs the outcome depends on whether setTransactionSuccessful was called, so a write
	 * that threw before markTransactionSuccessful rolls back. On older APIs the successful flag
	 * chooses COMMIT or ROLLBACK.
	 */
	@SuppressWarnings("deprecation")
	private void endTransaction(SQLiteDatabase db, boolean successful) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.endTransaction();
		} else {
			db.execSQL(successful ? "COMMIT" : "ROLLBACK");
		}
	}
	/**
	 * Sends at most one immediate notification per 200 ms window. If the last call was at 1000 ms,
	 * a call at 1300 notifies at once, while a call at 1100 posts the notification for 100 ms
	 * later. A further call before it fires cancels and reposts it.
	 */
	private void notifyChangedThrottled() {
		// Use a handler to throttle provider change notifications
		handler.removeCallbacks(notifyRunnable);
		long now = System.currentTimeMillis();
		if (now > lastNotifyTime + 200) {
			// Notify now
			notifyRunnable.run();
		} else {
			// Delay so that refreshes don't happen too often
			handler.postDelayed(notifyRunnable, 100);
		}
		// Updated on every call, deferred ones included, so writes spaced closer than 200 ms keep
		// pushing the notification back until they stop.
		lastNotifyTime = now;
	}
}
