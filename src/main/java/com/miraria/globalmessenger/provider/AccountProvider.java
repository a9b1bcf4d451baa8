/*
 * Content provider that stores server and account rows in a private SQLite database and exposes
 * them through URIs under one authority. Every operation first maps the URI to a table and
 * optional row key with uriMatcher. The single-row forms add an escaped key test in front of any
 * caller selection. Writes notify the URI so that query cursors registered on it refresh. The
 * database helper is created in onCreate and opened lazily. A version change drops both tables and
 * also clears session state, and an update carrying the ENCRYPT_PASSWORD parameter re-encrypts
 * stored passwords in place.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.miraria.encryptutils.aes.AES;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.HashMap;

/**
 * This is the content provider which will be used to read and write the Account(Credentials) component results.
 *
 */
public class AccountProvider extends ContentProvider {
    /**
     * Built in onCreate; every query, insert, update and delete reaches the database through it.
     */
    private AccountDatabaseHelper dbHelper;

    /**
     * Maps each incoming URI to one of the four codes below; anything else yields NO_MATCH and
     * ends in the default branches.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Identity column maps. With a projection map set, SQLiteQueryBuilder only lets callers
     * request the columns listed here.
     */
    private static HashMap<String, String> accountProjectionMap;
    private static HashMap<String, String> serverProjectionMap;

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;
    private static final int SERVERS = 3;
    private static final int SERVER_ID = 4;


    private static class AccountDatabaseHelper extends SQLiteOpenHelper {

        private Context context;
        /**
         * Run in order on any version change: both tables are dropped and then rebuilt empty, so
         * every stored server and account row is lost on upgrade.
         */
        private static final String[] UPGRADE_STATEMENTS;
        static {
            UPGRADE_STATEMENTS = new String[] {
                    "DROP TABLE IF EXISTS servers",
                    "DROP TABLE IF EXISTS accounts",
                    
                    "CREATE TABLE servers ("
                        + "sID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + "sHostName VARCHAR,"
                        + "sIP VARCHAR,"
                        + "sport INTEGER,"
                        + "sVersion INTEGER,"
                        + "sSSLPort INTEGER,"
                        + "sZip INTEGER,"
                        + "sSSL INTEGER" + ")",

                    "CREATE TABLE accounts ("
                        + "aID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + "aUserName VARCHAR,"
                        + "aPassword VARCHAR,"
                        + "aUserKey VARCHAR,"
                        + "aActive INTEGER DEFAULT 0,"
                        + "aSipNumber VARCHAR,"
                        + "aSipPassword VARCHAR,"
                        + "aSID INTEGER" + ")",
            };
        }

        protected AccountDatabaseHelper(Context context) {
            // Schema version 4 of account.db. Opening a file recorded with an older version makes
            // SQLiteOpenHelper call onUpgrade.
            super(context, "account.db", null, 4);
            this.context = context;
        }

        /**
         * Second handle set in onOpen and returned by getReadableDatabase; close releases it
         * before closing the helper's own handle.
         */
        private SQLiteDatabase cachedDatabase;

        @Override
        public synchronized void close() {
            try {
                // Errors from closing the cached handle, including when it is still null, are
                // swallowed so that super.close always runs.
                cachedDatabase.close();
            } catch (Exception e) {}
            cachedDatabase = null;
            super.close();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Before the first open this falls back to the helper's normal path, which triggers
            // onCreate, onUpgrade and onOpen. After that, reads use the cached handle, while
            // getWritableDatabase is not overridden and returns the helper's own.
            return cachedDatabase != null ? cachedDatabase : super.getReadableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The schema here must stay identical to the CREATE statements in UPGRADE_STATEMENTS,
            // because fresh installs and upgrades build the tables separately.
            db.execSQL("CREATE TABLE servers ("
                        + "sID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + "sHostName VARCHAR,"
                        + "sIP VARCHAR,"
                        + "sport INTEGER,"
                        + "sVersion INTEGER,"
                        + "sSSLPort INTEGER,"
                        + "sZip INTEGER,"
                        + "sSSL INTEGER" + ")");

            db.execSQL("CREATE TABLE accounts ("
                        + "aID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + "aUserName VARCHAR,"
                        + "aPassword VARCHAR,"
                        + "aUserKey VARCHAR,"
                        + "aActive INTEGER DEFAULT 0,"
                        + "aSipNumber VARCHAR,"
                        + "aSipPassword VARCHAR,"
                        + "aSID INTEGER" + ")");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Opens the same account.db file by path as an independent connection and stores it
            // for getReadableDatabase.
            cachedDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath("account.db").getPath(), null, Context.MODE_PRIVATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade work runs only when the versions differ.
            if (oldVersion != newVersion) {
                for (String upgradeStatement : UPGRADE_STATEMENTS) {
                    db.execSQL(upgradeStatement);
                }
                // Session data, preferences and the auto-login flag are cleared here because the
                // account rows were just dropped and rebuilt empty.
                SessionUtil.clearCache(context);
                SessionUtil.resetPreferences(context);
                SessionUtil.clearSessionData(context);
                SessionUtil.setLastAutoLogin(context, false);
            }
        }
    }

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The '*' wildcard matches one path segment of any text. For accounts that segment is a
        // user name, for servers it is compared with sID.
        uriMatcher.addURI("com.miraria.bravotalk.accounts", "accounts", ACCOUNTS);
        uriMatcher.addURI("com.miraria.bravotalk.accounts", "accounts" + "/*", ACCOUNT_ID);
        uriMatcher.addURI("com.miraria.bravotalk.accounts", "servers", SERVERS);
        uriMatcher.addURI("com.miraria.bravotalk.accounts", "servers" + "/*", SERVER_ID);

        accountProjectionMap = new HashMap<String, String>();
        accountProjectionMap.put("aID", "aID");
        accountProjectionMap.put("aUserName", "aUserName");
        accountProjectionMap.put("aPassword", "aPassword");
        accountProjectionMap.put("aUserKey", "aUserKey");
        accountProjectionMap.put("aSipNumber", "aSipNumber");
        accountProjectionMap.put("aSipPassword", "aSipPassword");
        accountProjectionMap.put("aActive", "aActive");
        accountProjectionMap.put("aSID", "aSID");

        serverProjectionMap = new HashMap<String, String>();
        serverProjectionMap.put("sID", "sID");
        serverProjectionMap.put("sHostName", "sHostName");
        serverProjectionMap.put("sIP", "sIP");
        serverProjectionMap.put("sport", "sport");
        serverProjectionMap.put("sVersion", "sVersion");
        serverProjectionMap.put("sSSLPort", "sSSLPort");
        serverProjectionMap.put("sZip", "sZip");
        serverProjectionMap.put("sSSL", "sSSL");
    }

    /**
     * Always returns true. On older platforms it does nothing, because the commit there comes from
     * endTransaction receiving success=true.
     */
    private boolean markTransactionSuccessful(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.setTransactionSuccessful();
        }

        return true;

    }

    private void beginTransaction(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A non-exclusive transaction lets other connections keep reading while this one
            // writes.
            db.beginTransactionNonExclusive();
        } else {
            // Raw SQL fallback; IMMEDIATE takes the write lock at once rather than at the first
            // write.
            db.execSQL("BEGIN IMMEDIATE");
        }
    }

    private void endTransaction(SQLiteDatabase db, boolean success) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Commits only if setTransactionSuccessful was called earlier; otherwise this rolls
            // back, so the success argument matters only on the older branch.
            db.endTransaction();
        } else {
            db.execSQL(success ? "COMMIT" : "ROLLBACK");
        }
    }

    /**
     * Walks every account row and tries to decrypt aPassword. A row whose value fails to decrypt,
     * or decrypts to empty, is treated as plain text, encrypted and written back by aID. For
     * example, aID 3 holding a value that makes decrypt throw gets AES.encrypt of that value
     * stored in row 3. Everything runs in one transaction, and the method always returns 0.
     */
    private int migrateEncryptedPasswords() {

        SQLiteDatabase database = null;
        Cursor cursor = null;
        database = dbHelper.getWritableDatabase();
        boolean successful = false;
        beginTransaction(database);
        try {
            cursor = database.rawQuery("SELECT * from accounts", null);

            if (cursor.moveToFirst()) {
                do {
                    long pos = cursor.getLong(cursor.getColumnIndex("aID"));
                    String password = cursor.getString(cursor.getColumnIndex("aPassword"));
                    String plainPassword = null;

                    try {
                        plainPassword = AES.decrypt(password);
                    } catch (Exception e) {
                        e.printStackTrace();
                        plainPassword = null;
                    }

                    // Passwords that do not decrypt are still stored in plain text
                    if(TextUtils.isEmpty(plainPassword)) {
                        String cPassword = AES.encrypt(password);
                        ContentValues values = new ContentValues();
                        values.put("aPassword", cPassword);
                        database.update("accounts", values, "aID" + "= ?", new String[]{"" + pos});
                    }
                } while (cursor.moveToNext());
            }

            // Reached only when the loop finishes without throwing; any exception leaves
            // successful false, so the finally block rolls the whole pass back.
            successful = markTransactionSuccessful(database);
       } finally {
            if(cursor!=null)
               cursor.close();
            // Runs after the cursor is closed, whether the loop succeeded or failed.
            endTransaction(database, successful);
        }

        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        // SERVER_ID has no case here, so deleting one server by URI throws through the default
        // branch.
        switch (uriMatcher.match(uri)) {
            case ACCOUNTS:
                count = db.delete("accounts", selection, selectionArgs);
                break;

            case ACCOUNT_ID:
                String id = uri.getLastPathSegment();
                // The user name is quoted with sqlEscapeString and any caller selection is ANDed
                // in parentheses. For example, accounts/bob with selection "aActive = 1" gives
                // aUserName = 'bob' AND (aActive = 1).
                count = db.delete("accounts", "aUserName" + " = " + DatabaseUtils.sqlEscapeString(id) + (!TextUtils.isEmpty(selection) ? " AND (" +
                        selection + ')' : ""), selectionArgs);
                break;

            case SERVERS:
                count = db.delete("servers", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies observers of the URI exactly as given, after the delete and whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ACCOUNTS:
                return "vnd.android.cursor.dir/com.miraria.bravotalk.account";

            case ACCOUNT_ID:
                return "vnd.android.cursor.item/com.miraria.bravotalk.account";

            case SERVERS:
                return "vnd.android.cursor.dir/com.miraria.bravotalk.server";

            case SERVER_ID:
                return "vnd.android.cursor.item/com.miraria.bravotalk.server";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only the two collection URIs insert; ACCOUNT_ID, SERVER_ID and unmatched URIs skip the
        // switch and return null without notifying.
        switch (uriMatcher.match(uri)) {
            case ACCOUNTS:
                long rowId = 0;

                try {
                    rowId = db.insertOrThrow("accounts", null, values);
                } catch (SQLException e) {
                }

                getContext().getContentResolver().notifyChange(uri, null);
                if (rowId >= 0) {
                    // The returned URI is built from the new row id, not from the user name that
                    // ACCOUNT_ID lookups use.
                    Uri insertedUri = ContentUris.withAppendedId(Account.accountsUri, rowId);
                    return insertedUri;
                } else return null;


            case SERVERS:
                rowId = 0;
                try {
                    rowId = db.insertOrThrow("servers", null, values);
                } catch (SQLException e) {
                }

                getContext().getContentResolver().notifyChange(uri, null);
                if (rowId >= 0) {
                    Uri insertedUri = ContentUris.withAppendedId(Account.serversUri, rowId);
                    return insertedUri;
                } else return null;

        }

        return null;

    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is opened on first use, not here.
        dbHelper = new AccountDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case ACCOUNTS:
                qb.setTables("accounts");
                qb.setProjectionMap(accountProjectionMap);
                break;

            case ACCOUNT_ID:
                qb.setTables("accounts");
                qb.setProjectionMap(accountProjectionMap);
                String id = uri.getLastPathSegment();
                // Same pattern as delete: a quoted user-name test, with any caller selection
                // appended inside parentheses after AND.
                selection = "aUserName" + " = " + DatabaseUtils.sqlEscapeString(id) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                break;

            case SERVERS:
                qb.setTables("servers");
                qb.setProjectionMap(serverProjectionMap);
                break;

            case SERVER_ID:
                qb.setTables("servers");
                qb.setProjectionMap(serverProjectionMap);
                id = uri.getLastPathSegment();
                // The key is quoted like the user name, so servers/5 becomes sID = '5' compared
                // against the INTEGER column.
                selection = "sID" + " = " + DatabaseUtils.sqlEscapeString(id) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads through getReadableDatabase, which returns the helper's cached handle once onOpen
        // has run.
        c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI, so a later notifyChange on that URI from
        // insert, update or delete tells its observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any non-empty ENCRYPT_PASSWORD value takes this path whatever the URI. The values and
        // selection are then ignored, 0 is returned and no change is notified.
        if (!TextUtils.isEmpty(uri.getQueryParameter("ENCRYPT_PASSWORD"))) {
            migrateEncryptedPasswords();
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        // As in delete, SERVER_ID has no case and reaches the default branch, which throws.
        switch (uriMatcher.match(uri)) {
            case ACCOUNTS:
                count = db.update("accounts", values, selection, selectionArgs);
                break;
            case ACCOUNT_ID:
                String id = uri.getLastPathSegment();
                // Updates the rows whose aUserName equals the quoted last segment, further
                // narrowed by any caller selection.
                count = db.update("accounts", values, "aUserName" + " = " + DatabaseUtils.sqlEscapeString(id) + (!TextUtils.isEmpty(selection) ? " AND (" +
                        selection + ')' : ""), selectionArgs);
                break;

            case SERVERS:
                count = db.update("servers", values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
