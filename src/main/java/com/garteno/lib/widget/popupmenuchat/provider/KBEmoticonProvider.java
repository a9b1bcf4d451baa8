/*
 * Serves emoticon rows from a local SQLite table through the ContentProvider interface. Insert
 * writes only when the URI path is the table path. Query and delete ignore the path and act on
 * query parameters: GET_ALL_EMOTICON returns every row with the highest ID first,
 * DELETE_ALL_EMOTICON empties the table, and DELETE_EMOTICON_BY_KEY removes rows by name. Writes
 * send change notifications on the passed URI, while query cursors watch
 * EmoticonItem.EMOTICON_URI. Every database operation goes through the nested helper's
 * getWritableDatabase, and update changes nothing.
 */
package com.garteno.lib.widget.popupmenuchat.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;

import app.messenger.EmoticonItem;

public class KBEmoticonProvider extends ContentProvider {

    /**
     * Assigned in onCreate, and every database call goes through it, so it is null until onCreate
     * has run.
     */
    private EmoticonDbHelper dbHelper;

    /**
     * Authority, table name and MIME types shared by the URI matcher, getType and the SQL. Each
     * MIME subtype appends the table name to a fixed prefix.
     */
    interface Constants {
        String AUTHORITY = "com.miraria.bravotalk.emoticons";
        String TABLE_EMOTICON = "tb_emoticon";
        String CONTENT_TYPE_MULTIPLE = "vnd.android.cursor.dir/com.miraria.bravotalk." + TABLE_EMOTICON;
        String CONTENT_TYPE_SINGLE = "vnd.android.cursor.item/com.miraria.bravotalk." + TABLE_EMOTICON;
    }


    /**
     * The table path maps to code 1 and any single segment below it to code 2. Other URIs give
     * NO_MATCH. getType and insert both switch on these codes.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Filled in the static block, with each of the five column names mapped to itself.
     */
    private static HashMap<String, String> projectionMap;

    static {
        URI_MATCHER.addURI(Constants.AUTHORITY, Constants.TABLE_EMOTICON, 1);/*路径为/tb_emoticon的返回1*/
        URI_MATCHER.addURI(Constants.AUTHORITY, Constants.TABLE_EMOTICON + "/*", 2);/*路径为/tb_emoticon/*的返回2*/
        projectionMap = new HashMap<>();
        projectionMap.put("emojiID", "emojiID");
        projectionMap.put("emojiName", "emojiName");
        projectionMap.put("emojiFilePath", "emojiFilePath");
        projectionMap.put("emojiKeyboard", "emojiKeyboard");
        projectionMap.put("emojiTooltip", "emojiTooltip");
    }


    @Override
    public boolean onCreate() {
        // Only builds the helper. SQLiteOpenHelper opens the database file lazily on the first
        // getWritableDatabase call.
        dbHelper = new EmoticonDbHelper(getContext());
        return true;
    }


    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Any non-empty value turns an operation on, so DELETE_ALL_EMOTICON=true and
        // DELETE_ALL_EMOTICON=0 behave the same. The delete-all flag wins when both flags are
        // present, and selection and selectionArgs are ignored. With neither flag nothing is
        // deleted and 0 is returned.
        if (!TextUtils.isEmpty(uri.getQueryParameter("DELETE_ALL_EMOTICON"))) {
            return deleteAllEmoticons(uri);
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("DELETE_EMOTICON_BY_KEY"))) {
            // If EXTRA_EMOJI_NAME is absent, key is null, and String.valueOf in
            // deleteEmoticonByName turns it into the text "null", which is then matched against
            // emojiName.
            String key = uri.getQueryParameter("EXTRA_EMOJI_NAME");
            return deleteEmoticonByName(uri, key);
        }
        return 0;
    }


    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The path /tb_emoticon gives the directory type and /tb_emoticon/<segment> gives the item
        // type. Any other URI throws IllegalArgumentException instead of returning null.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return Constants.CONTENT_TYPE_MULTIPLE;
            case 2:
                return Constants.CONTENT_TYPE_SINGLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        /*向数据库中插入数据*/
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = 0;
        // Only the table path (code 1) is written. Item paths and unmatched URIs return null
        // before any insert.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                try {
                    id = db.insertOrThrow(Constants.TABLE_EMOTICON, null, values);/*插入数据库*/
                } catch (SQLException e) {
                    // A failed insert is only logged, and id keeps its initial value of 0.
                    e.printStackTrace();
                }
                // Runs whether or not the insert threw.
                getContext().getContentResolver().notifyChange(uri, null);/*通知容器，数据插入完成，更新数据*/
                break;
            default:
                return null;
        }
        // The id is appended to EmoticonItem.EMOTICON_URI rather than to the URI that was passed
        // in.
        if (id >= 0) {
            // The row id becomes the last path segment, so id 7 gives EMOTICON_URI followed by /7.
            return ContentUris.withAppendedId(EmoticonItem.EMOTICON_URI, id);/*返回插入数据后的全局的数据路径*/
        } else {
            // 插入失败，返回null.
            return null;
        }
    }


    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Only the GET_ALL_EMOTICON flag is honoured. Projection, selection, arguments and sort
        // order are ignored, and any other URI gets a null cursor.
        if (!TextUtils.isEmpty(uri.getQueryParameter("GET_ALL_EMOTICON"))) {
            return queryAllEmoticons();
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // No rows are ever changed, so every update call reports 0.
        return 0;
    }


    /**
     * Creates and upgrades the emoticon table. In onOpen it also keeps a second read-write
     * connection to the same file; getReadableDatabase returns that connection and close shuts it.
     */
    private static class EmoticonDbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "emoticon.db";
        private static final int DB_VERSION = 1;
        /**
         * Used only in onOpen to locate the database file.
         */
        private Context context;
        /**
         * onUpgrade runs these in order. Dropping first lets the CREATE succeed, and all rows
         * stored before the version change are lost.
         */
        private static final String[] upgradeStatements = {
                "DROP TABLE IF EXISTS " + Constants.TABLE_EMOTICON,
                "CREATE TABLE " + Constants.TABLE_EMOTICON + " (" +
                        "emojiID" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "emojiName" + " VARCHAR NOT NULL," +
                        "emojiFilePath" + " VARCHAR," +
                        "emojiKeyboard" + " VARCHAR," +
                        "emojiTooltip" + " VARCHAR" +
                        ");",
        };

        protected EmoticonDbHelper(Context context) {
            // The null factory gives default cursors. DB_VERSION, compared with the version stored
            // in the file, decides whether onUpgrade runs.
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public synchronized void close() {
            // Any exception from closing the extra connection is swallowed, including the
            // NullPointerException when onOpen never ran, so super.close() is always reached.
            try {
                openedDb.close();
            } catch (Exception e) {
                //ignore
            }
            openedDb = null;
            super.close();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Reading the field once into a local means the null check and the return see the same
            // value.
            SQLiteDatabase localDb = openedDb;
            if (localDb != null) {
                return localDb;
            }
            // Before the first open, the superclass opens the database, which also triggers onOpen
            // and fills openedDb.
            return super.getReadableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Same schema as the CREATE statement in upgradeStatements, so both must be changed
            // together. emojiName is the only column that cannot be null.
            db.execSQL("CREATE TABLE " + Constants.TABLE_EMOTICON + " (" +
                    "emojiID" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "emojiName" + " VARCHAR NOT NULL," +
                    "emojiFilePath" + " VARCHAR," +
                    "emojiKeyboard" + " VARCHAR," +
                    "emojiTooltip" + " VARCHAR" +
                    ");");
        }

        private SQLiteDatabase openedDb;

        @Override
        public void onOpen(SQLiteDatabase db) {
            File databasePath = context.getDatabasePath(DB_NAME);
            // Opens the file at the path the context gives for DB_NAME, which is the file the
            // helper itself manages.
            openedDb = SQLiteDatabase.openDatabase(databasePath.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int from, int to) {
            // Any version change, for example from 1 to 2, runs both statements and leaves an
            // empty table.
            if (from != to) {
                for (String statement : upgradeStatements) {
                    db.execSQL(statement);
                }
            }
        }
    }


    /**
     * Reads every row with the highest emojiID first, inside a transaction. From API 11 the
     * framework's non-exclusive transaction is used. Below that, raw BEGIN IMMEDIATE and COMMIT or
     * ROLLBACK statements are used, and the success flag decides between commit and rollback.
     */
    private Cursor queryAllEmoticons() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (Build.VERSION.SDK_INT >= 11) {
            db.beginTransactionNonExclusive();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ").append(Constants.TABLE_EMOTICON)
                .append(" ORDER BY ").append("emojiID").append(" DESC");
        // Set only after rawQuery returns, so if rawQuery throws, the pre-11 path rolls back.
        boolean success = false;
        Cursor cursor;
        try {
            cursor = db.rawQuery(query.toString(), null);
            if (Build.VERSION.SDK_INT >= 11) {
                db.setTransactionSuccessful();
            }
            success = true;
        } finally {
            if (Build.VERSION.SDK_INT >= 11) {
                db.endTransaction();
            } else {
                db.execSQL(success ? "COMMIT" : "ROLLBACK");
            }
        }
        if (cursor != null) {
            // The cursor watches EmoticonItem.EMOTICON_URI, so it only sees notifications sent to
            // that URI or to URIs below it.
            cursor.setNotificationUri(getContext().getContentResolver(), EmoticonItem.EMOTICON_URI);
        }
        return cursor;
    }

    /**
     * Passing a null where clause makes delete remove every row and return their count. The change
     * is announced on the caller's URI after the transaction ends.
     */
    private int deleteAllEmoticons(Uri uri) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteCount;
        if (Build.VERSION.SDK_INT >= 11) {
            db.beginTransactionNonExclusive();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
        boolean success = false;
        try {
            deleteCount = db.delete(Constants.TABLE_EMOTICON, null, null);
            if (Build.VERSION.SDK_INT >= 11) {
                db.setTransactionSuccessful();
            }
            success = true;
        } finally {
            if (Build.VERSION.SDK_INT >= 11) {
                db.endTransaction();
            } else {
                db.execSQL(success ? "COMMIT" : "ROLLBACK");
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    /**
     * Removes every row whose emojiName equals key, bound as a parameter rather than spliced into
     * the SQL. The schema does not make names unique, so the count can be 0, 1 or more.
     */
    private int deleteEmoticonByName(Uri uri, String key) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteCount;
        if (Build.VERSION.SDK_INT >= 11) {
            db.beginTransactionNonExclusive();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
        boolean success = false;
        try {
            deleteCount = db.delete(Constants.TABLE_EMOTICON, "emojiName" + "=?", new String[]{String.valueOf(key)});
            if (Build.VERSION.SDK_INT >= 11) {
                db.setTransactionSuccessful();
            }
            success = true;
        } finally {
            if (Build.VERSION.SDK_INT >= 11) {
                db.endTransaction();
            } else {
                db.execSQL(success ? "COMMIT" : "ROLLBACK");
            }
        }
        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

}
