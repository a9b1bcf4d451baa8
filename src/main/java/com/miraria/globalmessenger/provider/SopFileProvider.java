/*
 * Keeps a local SQLite record of downloaded SOP files and serves it through a content provider.
 * Callers pick the query with a URI query parameter, not with the URI match: one form looks up
 * rows by the file name and key in the path, the other lists every row with the newest date first.
 * insert replaces any earlier row with the same file key in one transaction, then notifies
 * CONTENT_URI, which every returned cursor watches, so open lists reload.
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
import android.text.TextUtils;

import java.util.List;

/**
 * Content provider of the SOP files downloaded on this device (authority
 * com.miraria.bravotalk.sopfiledownload), one row per file in tb_sopfiledownload.
 */
public class SopFileProvider extends ContentProvider {

	private static final String AUTHORITY = "com.miraria.bravotalk.sopfiledownload";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tb_sopfiledownload");

	/**
	 * Code 1 is the table itself and code 2 is the table plus two path segments; getType and
	 * insert use these codes, query does not.
	 */
	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "tb_sopfiledownload", 1);
		uriMatcher.addURI(AUTHORITY, "tb_sopfiledownload/*/*", 2);
	}

	private SopFileDbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new SopFileDbHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/com.miraria.bravotalk.tb_sopfiledownload";
			case 2:
				return "vnd.android.cursor.item/com.miraria.bravotalk.tb_sopfiledownload";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		// The parameter's value only has to be non-empty; with neither parameter set, cursor stays
		// null and null is returned.
		if (!TextUtils.isEmpty(uri.getQueryParameter("GET_SOPFILE_BY_FILENAME_FILEKEY"))) {
			// tb_sopfiledownload/<file name>/<file key>
			List<String> segments = uri.getPathSegments();
			// Segment 0 is the table name, so a name and a key need three segments in all.
			if (segments.size() < 3)
				return null;
			// sopfile_id DESC puts the most recently inserted match first.
			cursor = db.query("tb_sopfiledownload", null, "sopfile_file_name = ? AND sopfile_file_key = ?",
					new String[] { segments.get(1), segments.get(2) }, null, null, "sopfile_id DESC");
		} else if (!TextUtils.isEmpty(uri.getQueryParameter("FETCH_SOP_FILE_DOWNLOADED"))) {
			cursor = db.query("tb_sopfiledownload", null, null, null, null, null, "sopfile_date DESC");
		}
		if (cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	/**
	 * Stores a downloaded file; an earlier row of the same file key is replaced.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the bare table URI accepts inserts.
		if (uriMatcher.match(uri) != 1 || values == null)
			return null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId;
		db.beginTransactionNonExclusive();
		try {
			String fileKey = values.getAsString("sopfile_file_key");
			// With no file key nothing is deleted first, so the row is simply added.
			if (!TextUtils.isEmpty(fileKey))
				db.delete("tb_sopfiledownload", "sopfile_file_key = ?", new String[] { fileKey });
			rowId = db.insert("tb_sopfiledownload", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The change is announced even when the insert failed; rowId is then -1 and null is
		// returned.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rowId < 0 ? null : Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	private static class SopFileDbHelper extends SQLiteOpenHelper {

		private static final String CREATE_TABLE = "CREATE TABLE tb_sopfiledownload (sopfile_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "sopfile_file_name VARCHAR,sopfile_file_key VARCHAR,sopfile_file_type VARCHAR,sopfile_file_size VARCHAR,"
				+ "sopfile_date INTEGER)";

		protected SopFileDbHelper(Context context) {
			super(context, "sopfiledownload.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any real version change drops all stored rows and recreates an empty table.
			if (oldVersion == newVersion)
				return;
			db.execSQL("DROP TABLE IF EXISTS tb_sopfiledownload");
			onCreate(db);
		}
	}
}
