/*
 * A ContentProvider over a SQLite database with two tables: general_state, keyed by general_col_id
 * with one state column, and group_call_online, which holds rows for group key and user key pairs.
 * Incoming URIs are matched to codes 1–4. Before that matching, insert, bulkInsert and delete look
 * for specific query parameters and, if one is present, take a separate upsert or delete path that
 * ignores the URI path. Every public write method is synchronized, each write path calls
 * notifyChange, and the multi-step paths run inside transactions whose begin and end are chosen by
 * API level.
 */
package com.miraria.lib.pjsipclient.util;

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

import java.util.HashMap;

public class GeneralStateProvider extends ContentProvider {
    /**
     * The item form appends a general_col_id as the last path segment, which delete, query and
     * update bind as the first selection argument.
     */
    public static final Uri GENERAL_STATE_URI = Uri
            .parse("content://com.miraria.bravotalk.pjsipclient.general_state/general_state");
    public static final Uri GROUP_CALL_URI = Uri
            .parse("content://com.miraria.bravotalk.pjsipclient.general_state/group_call_online");

    private static final String TABLE_GENERAL_STATE = "general_state";
    private static final String TABLE_GROUP_CALL = "group_call_online";
    /**
     * Maps the collection and item paths of each table to codes 1 and 2 (general_state) and 3 and
     * 4 (group_call_online); the switch statements below branch on these codes.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Identity maps passed to SQLiteQueryBuilder; they limit queries to the listed columns, and a
     * null projection selects all of them.
     */
    private static HashMap<String, String> generalStateProjectionMap;
    private static HashMap<String, String> groupCallProjectionMap;

    private GeneralStateDbHelper dbHelper;

    public GeneralStateProvider() {
    }

    @Override
    public synchronized int bulkInsert(Uri paramUri, ContentValues[] paramArrayOfContentValues) {
        String action = paramUri.getQueryParameter("multi_insert_or_update");
        if (!TextUtils.isEmpty(action))
            return bulkUpsertGeneralState(paramArrayOfContentValues);

        return 0;
    }

    @Override
    public synchronized int delete(Uri paramUri, String paramString, String[] paramArrayOfString) {
        int effectedCount;

        // The group-call parameters are checked before URI matching, so they work on any path, and
        // the caller's selection and arguments are ignored on these paths.
        String action = paramUri.getQueryParameter("delete_user_key_group_key");
        if (!TextUtils.isEmpty(action)) {
            return deleteGroupCall(paramUri.getQueryParameter("group_call_group_key"),
                    paramUri.getQueryParameter("group_call_user_key"));
        }

        action = paramUri.getQueryParameter("clear_all_user_key_group_key");
        if (!TextUtils.isEmpty(action)) {
            return deleteAllGroupCalls();
        }

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        switch (uriMatcher.match(paramUri)) {
        case 1:
            effectedCount = db.delete("general_state", paramString, paramArrayOfString);
            break;
        case 2:
            // For example, path general_state/foo with selection "general_col_state = ?" and args
            // {"on"} becomes "general_col_id = ? AND (general_col_state = ?)" with args {"foo",
            // "on"}.
            String id = paramUri.getLastPathSegment();
            effectedCount = db.delete("general_state",
                    "general_col_id = ?"
                            + (!TextUtils.isEmpty(paramString) ? " AND (" + paramString + ')' : ""),
                    prependSelectionArg(id, paramArrayOfString));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + paramUri);
        }

        // Only observers of this exact request URI and its descendants are notified.
        getContext().getContentResolver().notifyChange(paramUri, null);

        return effectedCount;
    }

    @Override
    public String getType(Uri paramUri) {
        switch (uriMatcher.match(paramUri)) {
        case 1:
            return "vnd.android.cursor.dir/com.miraria.bravotalk.pjsipclient.general_state";
        case 2:
            return "vnd.android.cursor.item/com.miraria.bravotalk.pjsipclient.general_state";
        case 3:
            return "vnd.android.cursor.dir/com.miraria.bravotalk.pjsipclient.group_call_online";
        case 4:
            return "vnd.android.cursor.item/com.miraria.bravotalk.pjsipclient.group_call_online";
        }
        throw new IllegalArgumentException("Unknown URI " + paramUri);
    }

    @Override
    public synchronized Uri insert(Uri paramUri, ContentValues paramContentValues) {
        // Parameter checks come first: insert_or_update upserts into general_state, and
        // insert_user_key_group_key upserts into group_call_online. Both paths return null even
        // when they succeed.
        String insertOrUpdate = paramUri.getQueryParameter("insert_or_update");
        if (!TextUtils.isEmpty(insertOrUpdate))
            return upsertGeneralState(paramContentValues);

        insertOrUpdate = paramUri.getQueryParameter("insert_user_key_group_key");
        if (!TextUtils.isEmpty(insertOrUpdate))
            return upsertGroupCall(paramContentValues);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // Only code 1 inserts; every other URI, including item URIs, falls out of the switch and
        // returns null without writing or notifying.
        switch (uriMatcher.match(paramUri)) {
        case 1:
            long id = 0;
            try {
                // A constraint failure, such as a duplicate general_col_id, throws SQLException
                // here; it is caught, so the failure is not propagated to the caller.
                id = db.insertOrThrow(TABLE_GENERAL_STATE, null, paramContentValues);
            } catch (SQLException localSQLException) {
            }

            getContext().getContentResolver().notifyChange(paramUri, null);
            if (id >= 0)
                return ContentUris.withAppendedId(GENERAL_STATE_URI, id);
            break;
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is created or opened later, on the first
        // getWritableDatabase or getReadableDatabase call.
        this.dbHelper = new GeneralStateDbHelper(getContext());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri paramUri, String[] paramArrayOfString1, String paramString1,
            String[] paramArrayOfString2, String paramString2) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(paramUri)) {
        case 1:
            qb.setTables(TABLE_GENERAL_STATE);
            qb.setProjectionMap(generalStateProjectionMap);
            break;

        case 2:
            qb.setTables(TABLE_GENERAL_STATE);
            qb.setProjectionMap(generalStateProjectionMap);
            String id = paramUri.getLastPathSegment();
            paramString1 = "general_col_id = ?"
                    + (!TextUtils.isEmpty(paramString1) ? " AND (" + paramString1 + ')' : "");
            paramArrayOfString2 = prependSelectionArg(id, paramArrayOfString2);
            break;

        case 3:
            qb.setTables(TABLE_GROUP_CALL);
            qb.setProjectionMap(groupCallProjectionMap);
            break;
        case 4:
            qb.setTables(TABLE_GROUP_CALL);
            qb.setProjectionMap(groupCallProjectionMap);
            // Filters by group key only, so this item URI can return several rows, one for each
            // user in the group.
            String groupKey = paramUri.getLastPathSegment();
            paramString1 = "group_call_group_key = ?"
                    + (!TextUtils.isEmpty(paramString1) ? " AND (" + paramString1 + ')' : "");
            paramArrayOfString2 = prependSelectionArg(groupKey, paramArrayOfString2);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + paramUri);
        }

        // Goes through the helper's overridden getReadableDatabase, which returns the extra
        // connection opened in onOpen once that connection exists.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor result = qb.query(db, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);

        // Registers the cursor on the request URI, so notifyChange calls from the write paths can
        // tell observers to re-query.
        result.setNotificationUri(getContext().getContentResolver(), paramUri);

        return result;
    }

    @Override
    public synchronized int update(Uri paramUri, ContentValues paramContentValues, String paramString,
            String[] paramArrayOfString) {
        int effectedCount;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // Only general_state URIs can be updated; group_call_online URIs (codes 3 and 4) throw.
        switch (uriMatcher.match(paramUri)) {
        case 1:
            effectedCount = db.update(TABLE_GENERAL_STATE, paramContentValues, paramString, paramArrayOfString);
            break;

        case 2:
            String id = paramUri.getLastPathSegment();
            effectedCount = db.update(TABLE_GENERAL_STATE, paramContentValues,
                    "general_col_id = ?"
                            + (!TextUtils.isEmpty(paramString) ? " AND (" + paramString + ')' : ""),
                    prependSelectionArg(id, paramArrayOfString));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + paramUri);
        }

        getContext().getContentResolver().notifyChange(paramUri, null);

        return effectedCount;
    }

    // Puts the value bound to a path segment in front of the caller's selection arguments
    private static String[] prependSelectionArg(String arg, String[] selectionArgs) {
        // With null caller arguments the result holds only the path value; otherwise, for example,
        // "foo" and {"a","b"} give {"foo","a","b"}.
        if (selectionArgs == null) {
            return new String[] { arg };
        }
        String[] result = new String[selectionArgs.length + 1];
        result[0] = arg;
        System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
        return result;
    }

    /**
     * Lookup and write run inside one transaction, and the caller holds the provider's lock, so
     * another writer cannot insert the same key between the existence check and the write. The
     * notification goes to the collection URI.
     */
    private Uri upsertGeneralState(ContentValues values) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        beginTransaction(db);

        boolean isTransactionSuccessful = false;

        Cursor cursor = null;
        try {
            boolean isExists = false;

            String colId = values.getAsString("general_col_id");
            cursor = db.query(TABLE_GENERAL_STATE, new String[] { "general_col_id" }, "general_col_id = ?",
                    new String[] { colId }, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                isExists = true;

                db.update(TABLE_GENERAL_STATE, values, "general_col_id = ?", new String[] { colId });
            }

            if (!isExists) {
                db.insert(TABLE_GENERAL_STATE, null, values);
            }

            isTransactionSuccessful = markTransactionSuccessful(db);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            endTransaction(db, isTransactionSuccessful);
        }

        getContext().getContentResolver().notifyChange(GENERAL_STATE_URI, null);

        return null;
    }

    /**
     * Inserts a row only when no row with the same group key and user key exists; an existing row
     * is left as it is, so its time and name are not refreshed. The table has no unique
     * constraint, so this check is what prevents duplicate pairs on this path.
     */
    private Uri upsertGroupCall(ContentValues values) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        beginTransaction(db);

        boolean isTransactionSuccessful = false;
        Cursor cursor = null;
        try {
            boolean isExists = false;

            String groupKey = values.getAsString("group_call_group_key");
            String userKey = values.getAsString("group_call_user_key");

            cursor = db.query(TABLE_GROUP_CALL, new String[] { "group_call_group_key" },
                    "group_call_group_key = ? AND group_call_user_key = ?", new String[] { groupKey, userKey }, null,
                    null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                isExists = true;
            }

            if (!isExists) {
                db.insert(TABLE_GROUP_CALL, null, values);
            }

            isTransactionSuccessful = markTransactionSuccessful(db);
        } finally {
            if (cursor != null)
                cursor.close();
            endTransaction(db, isTransactionSuccessful);
        }

        getContext().getContentResolver().notifyChange(GROUP_CALL_URI, null);

        return null;
    }

    private int deleteGroupCall(String groupKey, String userKey) {
        int affectedCount;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        beginTransaction(db);

        boolean isTransactionSuccessful = false;
        try {
            // Removes every row matching the group key and user key pair; the table does not stop
            // duplicates, so more than one row can be removed.
            affectedCount = db.delete(TABLE_GROUP_CALL, "group_call_group_key = ? AND group_call_user_key = ?",
                    new String[] { groupKey, userKey });

            isTransactionSuccessful = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, isTransactionSuccessful);
        }

        // Group-call deletes notify on GROUP_CALL_URI.
        getContext().getContentResolver().notifyChange(GROUP_CALL_URI, null);

        return affectedCount;
    }

    private int deleteAllGroupCalls() {
        int affectedCount;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        beginTransaction(db);

        boolean isTransactionSuccessful = false;
        try {
            // Null selection and arguments delete every row in the group-call table and return the
            // number removed.
            affectedCount = db.delete(TABLE_GROUP_CALL, null, null);

            isTransactionSuccessful = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, isTransactionSuccessful);
        }

        getContext().getContentResolver().notifyChange(GROUP_CALL_URI, null);
        return affectedCount;
    }

    /**
     * Always returns true, and callers only reach this once their writes have succeeded. If a
     * write throws first, the flag stays false and endTransaction rolls back: with an explicit
     * ROLLBACK before Honeycomb, or because setTransactionSuccessful was never called on later
     * versions.
     */
    private boolean markTransactionSuccessful(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.setTransactionSuccessful();
        }

        return true;
    }

    /**
     * Each item is looked up by its general_col_id and then inserted or updated, all in one
     * transaction, so a failure partway through rolls back the whole batch. Observers are notified
     * once, after the transaction ends.
     */
    private int bulkUpsertGeneralState(ContentValues[] values) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        beginTransaction(db);
        boolean isTransactionSuccessful = false;
        try {
            ContentValues itemValues = null;
            String strColId = null;

            for (int i = 0; i < values.length; i++) {
                itemValues = values[i];
                strColId = itemValues.getAsString("general_col_id");

                // findGeneralColId returns null when no row has this key, which selects the insert
                // branch.
                strColId = findGeneralColId(db, strColId);
                if (TextUtils.isEmpty(strColId)) {
                    db.insert(TABLE_GENERAL_STATE, null, itemValues);
                } else {
                    db.update(TABLE_GENERAL_STATE, itemValues, "general_col_id = ?", new String[] { strColId });
                }
            }

            isTransactionSuccessful = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, isTransactionSuccessful);
        }

        getContext().getContentResolver().notifyChange(GENERAL_STATE_URI, null);

        return 0;
    }

    /**
     * Returns the stored general_col_id when a row with the given key exists, or null otherwise;
     * the cursor is closed on every path.
     */
    private String findGeneralColId(SQLiteDatabase db, String colId) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_GENERAL_STATE, new String[] { "general_col_id" }, "general_col_id = ?",
                    new String[] { colId }, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                int GeneralColumnIndex = cursor.getColumnIndex("general_col_id");
                result = cursor.getString(GeneralColumnIndex);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Both branches open the transaction in immediate mode, which takes the write lock at the
     * start, before the upserts run their lookup queries.
     */
    private void beginTransaction(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransactionNonExclusive();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
    }

    /**
     * On Honeycomb and later, commit or rollback depends on whether setTransactionSuccessful was
     * called, and the boolean parameter is not used.
     */
    private void endTransaction(SQLiteDatabase db, boolean isTransactionSuccessful) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            db.endTransaction();
        else
            db.execSQL(isTransactionSuccessful ? "COMMIT" : "ROLLBACK");
    }

    static {
        // -1 is UriMatcher.NO_MATCH, so an unknown URI matches as -1 and reaches the default
        // branches, which throw IllegalArgumentException.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.miraria.bravotalk.pjsipclient.general_state", "general_state", 1);
        uriMatcher.addURI("com.miraria.bravotalk.pjsipclient.general_state", "general_state/*", 2);
        uriMatcher.addURI("com.miraria.bravotalk.pjsipclient.general_state", "group_call_online", 3);
        uriMatcher.addURI("com.miraria.bravotalk.pjsipclient.general_state", "group_call_online/*", 4);

        generalStateProjectionMap = new HashMap<>();
        generalStateProjectionMap.put("general_col_id", "general_col_id");
        generalStateProjectionMap.put("general_col_state", "general_col_state");

        groupCallProjectionMap = new HashMap<>();
        groupCallProjectionMap.put("group_call_group_key", "group_call_group_key");
        groupCallProjectionMap.put("group_call_user_key", "group_call_user_key");
        groupCallProjectionMap.put("group_call_time", "group_call_time");
        groupCallProjectionMap.put("group_call_name", "group_call_name");
    }

    /**
     * Opens general_state.db at version 4. Any version change in either direction drops and
     * recreates both tables, so all stored state is lost on upgrade or downgrade.
     */
    private static class GeneralStateDbHelper extends SQLiteOpenHelper {
        private SQLiteDatabase openDatabase;
        private Context appContext;
        private static final int DATABASE_VERSION = 4;
        private static final String DATABASE_NAME = "general_state.db";
        /**
         * The drop statements must run before the create statements; the create statements are
         * identical to those in onCreate.
         */
        private static final String[] resetStatements = { "DROP TABLE IF EXISTS general_state",
                "DROP TABLE IF EXISTS group_call_online",
                "CREATE TABLE general_state (general_col_id VARCHAR NOT NULL PRIMARY KEY,general_col_state VARCHAR)",
                "CREATE TABLE group_call_online (group_call_group_key VARCHAR NOT NULL,group_call_time VARCHAR,group_call_name VARCHAR,group_call_user_key VARCHAR NOT NULL)" };

        protected GeneralStateDbHelper(Context appContext) {
            super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
            this.appContext = appContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE general_state (general_col_id VARCHAR NOT NULL PRIMARY KEY,general_col_state VARCHAR)");
            db.execSQL("CREATE TABLE group_call_online (group_call_group_key VARCHAR NOT NULL,group_call_time VARCHAR,group_call_name VARCHAR,group_call_user_key VARCHAR NOT NULL)");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Opens a second read-write connection (flag 0 is OPEN_READWRITE) to the same file.
            // This runs whenever the helper opens its own connection, and getReadableDatabase
            // returns this connection from then on.
            this.openDatabase = SQLiteDatabase
                    .openDatabase(this.appContext.getDatabasePath(DATABASE_NAME).getPath(), null, 0);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                for (String query : resetStatements) {
                    db.execSQL(query);
                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                for (String query : resetStatements) {
                    db.execSQL(query);
                }
            }
        }

        @Override
        public synchronized void close() {
            try {
                if (this.openDatabase != null) {
                    this.openDatabase.close();
                }

            } catch (Exception e) {
            }
            this.openDatabase = null;

            super.close();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Falls back to the helper's own connection until onOpen has created the extra
            // connection.
            return (this.openDatabase == null) ? super.getReadableDatabase() : this.openDatabase;
        }
    }
}
