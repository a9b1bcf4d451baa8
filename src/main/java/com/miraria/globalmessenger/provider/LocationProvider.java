/*
 * Serves one SQLite table of location rows, each tagged with a room key, through Android's
 * ContentProvider interface. The static UriMatcher gives code 1 to the bare table path and code 2
 * to the table path plus one more segment, which is used as the row id. Certain query parameters
 * are checked before that matching and send the call to a private helper instead: lookup by room
 * key, a distinct room-key list, delete by room key, and batched insert. Each helper runs its work
 * inside beginTransaction and endTransaction. Outside callers can run their own transaction by
 * calling beginWriteTransaction, then markWritableSuccessful, then endWriteTransaction.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;

public class LocationProvider extends ContentProvider {
    /**
     * Assigned in onCreate, so it is null until the framework has created the provider.
     */
    private LocationDbHelper dbHelper;
    private static final UriMatcher uriMatcher;
    /**
     * Maps each of the six columns to itself, so SQLiteQueryBuilder accepts only these names in a
     * caller's projection.
     */
    private static HashMap<String, String> projectionMap;

    @Override
    public boolean onCreate() {
        // The database is not opened here; the helper opens it on the first getWritableDatabase or
        // getReadableDatabase call.
        dbHelper = new LocationDbHelper(getContext());
        return true;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // The parameter is only a flag, and any non-empty value selects the batched path. Without
        // it, the framework's default bulkInsert applies, which calls insert once per row.
        String isLocationList = uri.getQueryParameter("INSERT_LIST_LOCATION");
        if (isLocationList != null && !TextUtils.isEmpty(isLocationList)) {
            return bulkInsertLocations(uri, values);

        } else {
            return super.bulkInsert(uri, values);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // The parameter's value is only a flag: the room key deleted is the last path segment. For
        // example, tb_location/abc?DELETE_ALL_LOCATION_BY_ROOM_KEY=1 deletes the rows whose
        // loc_room_key is "abc", and selection and selectionArgs are ignored.
        String roomKey =  uri.getQueryParameter("DELETE_ALL_LOCATION_BY_ROOM_KEY");
        if (roomKey != null && !TextUtils.isEmpty(roomKey)) {
            return deleteByRoomKey(uri, uri.getLastPathSegment());
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalQuery;
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete("tb_location", selection, selectionArgs);
                break;

            case 2:
                String locId = uri.getLastPathSegment();
                // The caller's selection goes in parentheses so an OR inside it cannot widen the
                // id filter. For example, id 7 with selection "loc_lat = ?" and args ["1"] becomes
                // "loc_id = ? AND (loc_lat = ?)" with ["7", "1"].
                finalQuery = "loc_id" + " = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("tb_location", finalQuery, prependArgs(selectionArgs, locId));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/com.miraria.bravotalk.tb_location";

            case 2:
                return "vnd.android.cursor.item/com.miraria.bravotalk.tb_location";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the bare table path inserts. An item URI or an unknown URI falls through to null
        // instead of throwing, unlike delete and update.
        switch (uriMatcher.match(uri)) {
            case 1:
                long rowId = -1;
                try {
                    // insertOrThrow is used so a constraint failure lands in the catch. After a
                    // failure rowId stays -1, which fails the check below, so null is returned.
                    rowId = db.insertOrThrow("tb_location", null, values);
                } catch (SQLException e) {
                }

                if (rowId >= 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    // The returned URI is built from LocationRecord.LOCATIONS_URI plus the new row
                    // id, not from the incoming uri.
                    return ContentUris.withAppendedId(LocationRecord.LOCATIONS_URI, rowId);
                }

                break;
        }

        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The two flag parameters are checked in this order, so if both are present the room-key
        // lookup wins. The value of either flag is never used.
        String getLocationByRoomKey =  uri.getQueryParameter("GET_LOCATION_BY_ROOM_KEY");
        if (getLocationByRoomKey != null && !TextUtils.isEmpty(getLocationByRoomKey)) {
            return queryByRoomKey(uri.getLastPathSegment());
        }

        String getAllRoomKeys =  uri.getQueryParameter("GET_ALL_ROOM_KEY");
        if (getAllRoomKeys != null && !TextUtils.isEmpty(getAllRoomKeys)) {
            return queryAllRoomKeys();
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("tb_location");
                qb.setProjectionMap(projectionMap);
                break;

            case 2:
                qb.setTables("tb_location");
                qb.setProjectionMap(projectionMap);
                String locId = uri.getLastPathSegment();
                // The id placeholder comes first, so prependArgs must put it ahead of any caller
                // arguments.
                selection = "loc_id" + " = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                selectionArgs = prependArgs(selectionArgs, locId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads go through the helper's getReadableDatabase, which returns its cached connection
        // once one has been opened.
        cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);

        // make sure that potential listeners are getting notified
         cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalQuery;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update("tb_location", values, selection, selectionArgs);
                break;

            case 2:
                // Same id-plus-selection merge as in delete and query, so the caller's
                // placeholders are numbered after the id.
                String SegmentId = uri.getLastPathSegment();
                finalQuery = "loc_id" + " = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("tb_location", values, finalQuery, prependArgs(selectionArgs, SegmentId));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns the same writable connection the provider uses for its own writes.
     */
    public SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Puts the leading values first so they line up with placeholders written ahead of the
     * caller's selection. For example, leading "7" with null args gives ["7"], and with ["a", "b"]
     * gives ["7", "a", "b"].
     */
    private static String[] prependArgs(String[] selectionArgs, String... leading) {
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] result = new String[leading.length + extra];
        System.arraycopy(leading, 0, result, 0, leading.length);
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, result, leading.length, extra);
        }
        return result;
    }

    private Cursor queryByRoomKey(String roomKey) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean transactionSuccess = false;
        beginTransaction(db);

        try {
            // The room key is passed as a bound argument, not spliced into the SQL.
            StringBuilder messageQuery = new StringBuilder("SELECT * FROM ").append("tb_location").append(" WHERE ").append("loc_room_key").append(" = ?");
            cursor = db.rawQuery(messageQuery.toString(), new String[]{roomKey});
            transactionSuccess = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, transactionSuccess);
        }

        if (cursor != null) {
            // Observers are attached to Message2.CONTENT_URI rather than to a location URI, so
            // only changes notified on that URI refresh this cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), Message2.CONTENT_URI);
        }

        return cursor;
    }

    /**
     * All rows go in one transaction. If any insertOrThrow fails, the success mark is skipped,
     * endTransaction rolls back the whole batch, the exception reaches the caller, and no
     * notification is sent. A completed batch returns 0.
     */
    private int bulkInsertLocations(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean transactionSuccess = false;
        beginTransaction(db);

        try {
            for (int i = 0; i < values.length; i++) {
                db.insertOrThrow("tb_location", null, values[i]);
            }

            transactionSuccess = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, transactionSuccess);
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return 0;
    }

    /**
     * Must be called between beginWriteTransaction and endWriteTransaction; on API 11 and above,
     * only a marked transaction is committed.
     */
    public boolean markWritableSuccessful() {
        return markTransactionSuccessful(dbHelper.getWritableDatabase());
    }

    private boolean markTransactionSuccessful(SQLiteDatabase db) {
        // The result is true in every case. Below API 11 no call is made, and the true flag makes
        // endTransaction issue COMMIT.
        boolean transactionSuccess = true;
        if (Build.VERSION.SDK_INT >= 11) {
            db.setTransactionSuccessful();
        }
        return transactionSuccess;
    }

    /** @noinspection ConstantConditions*/
    private Cursor queryAllRoomKeys() {
        // DISTINCT returns one row per room key, and every row with a null key collapses into a
        // single null row.
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        beginTransaction(db);
        boolean tranSuccess = false;

        try {
            StringBuilder messageQuery = new StringBuilder("SELECT distinct ").append("loc_room_key").append(" FROM ").append("tb_location");
            cursor = db.rawQuery(messageQuery.toString(), null);

            if (Build.VERSION.SDK_INT >= 11) {
                tranSuccess = markTransactionSuccessful(db);
            } else {
                tranSuccess = true;
            }
        } finally {
            endTransaction(db, tranSuccess);
        }

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), Message2.CONTENT_URI);
        }

        return cursor;
    }

    private void beginTransaction(SQLiteDatabase db) {
        // BEGIN IMMEDIATE takes the write lock at the start, matching the non-exclusive
        // transaction used on newer APIs.
        if (Build.VERSION.SDK_INT >= 11) {
            // this method is available on api level 11 or above
            db.beginTransactionNonExclusive();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
    }

    private void endTransaction(SQLiteDatabase db, boolean transactionSuccess) {

        // On API 11 and above the flag is ignored, because endTransaction commits only if
        // setTransactionSuccessful was called. Below that level, the flag alone chooses COMMIT or
        // ROLLBACK.
        if (Build.VERSION.SDK_INT >= 11) {
            db.endTransaction();
        } else {
            db.execSQL(transactionSuccess ? "COMMIT" : "ROLLBACK");
        }
    }

    /**
     * Opens a transaction on the shared writable connection; it must be closed with
     * endWriteTransaction from the same thread.
     */
    public void beginWriteTransaction() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        beginTransaction(db);
    }

    public void endWriteTransaction(boolean transactionSuccess) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        endTransaction(db, transactionSuccess);
    }

    private int deleteByRoomKey(Uri uri, String roomKey) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        boolean tranSuccess = false;
        beginTransaction(db);

        try {
            // Selection args are ignored; the room key from the path segment is the only filter.
            count = db.delete("tb_location", "loc_room_key" + "= ?", new String[]{roomKey});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tranSuccess = markTransactionSuccessful(db);
            } else {
                tranSuccess = true;
            }
        } finally {
            endTransaction(db, tranSuccess);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Besides creating and upgrading the schema, the helper keeps a second read-write connection
     * opened in onOpen and serves reads from it.
     */
    private static class LocationDbHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "location_data.db";

        /**
         * Set in onOpen and cleared in close; getReadableDatabase returns it when it is set, but
         * getWritableDatabase is not overridden and never uses it.
         */
        private SQLiteDatabase cachedDatabase;
        private Context context;

        /**
         * DROP runs first so that CREATE does not fail on an existing table.
         */
        static private final String[] schemaStatements = {
                "DROP TABLE IF EXISTS " + "tb_location",
                "CREATE TABLE " + "tb_location"
                        + " (" + "loc_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + "loc_room_key" + " VARCHAR,"
                        + "loc_timestamp" + " VARCHAR,"
                        + "loc_accuracy" + " REAL,"
                        + "loc_lat" + " VARCHAR,"
                        + "loc_lon" + " VARCHAR"
                        + ")"
        };

        protected LocationDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public synchronized void close() {
            try {
                // If the database was never opened, cachedDatabase is null and the resulting
                // exception is swallowed here.
                cachedDatabase.close();
            } catch (Exception e) {

            }

            cachedDatabase = null;
            super.close();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // On the first call, super.getReadableDatabase opens the database, which runs onOpen
            // and fills the cache; later calls return the cache.
            if (cachedDatabase == null) {
                return super.getReadableDatabase();
            } else {
                return cachedDatabase;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase databaseHelper) {
            // Same schema as the CREATE entry in schemaStatements.
            databaseHelper.execSQL("CREATE TABLE " + "tb_location"
                    + " (" + "loc_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "loc_room_key" + " VARCHAR,"
                    + "loc_timestamp" + " VARCHAR,"
                    + "loc_accuracy" + " REAL,"
                    + "loc_lat" + " VARCHAR,"
                    + "loc_lon" + " VARCHAR"
                    + ")");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            /* initialize the cached database */
             File databaseFile = context.getDatabasePath(LocationDbHelper.DATABASE_NAME);
             // Flag 0 is SQLiteDatabase.OPEN_READWRITE, so this is a second writable connection to
             // the same file.
             cachedDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, 0);
        }

        @Override
        public void onUpgrade(SQLiteDatabase databaseHelper, int oldVersion, int newVersion) {
            // Any version change runs schemaStatements, which drops the table and every stored
            // location.
            if (oldVersion == newVersion) {
                return;
            }
            // Drop and recreate the table.
            for (String statement : schemaStatements) {
                databaseHelper.execSQL(statement);
            }
        }
    }

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.miraria.bravotalk.locations", "tb_location", 1);
        uriMatcher.addURI("com.miraria.bravotalk.locations", "tb_location" + "/*", 2);

        projectionMap = new HashMap<>();
        projectionMap.put("loc_id", "loc_id");
        projectionMap.put("loc_room_key", "loc_room_key");
        projectionMap.put("loc_lat", "loc_lat");
        projectionMap.put("loc_lon", "loc_lon");
        projectionMap.put("loc_timestamp", "loc_timestamp");
        projectionMap.put("loc_accuracy", "loc_accuracy");
    }
}
