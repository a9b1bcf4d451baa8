package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Access to the account and server records of the content provider.
 */
public class AccountStore {

    // Cached record to avoid redundant ContentResolver queries
    private static com.miraria.globalmessenger.provider.Account cachedRecord;

    // ── Queries ──────────────────────────────────────────────────

    /**
     * Deletes all accounts and servers from the content provider.
     */
    public static void deleteAll(Context context) {
        // Servers are deleted before accounts. The cached record is reset as well.
        context.getContentResolver().delete(
                com.miraria.globalmessenger.provider.Account.serversUri, null, null);
        context.getContentResolver().delete(
                com.miraria.globalmessenger.provider.Account.accountsUri, null, null);
        cachedRecord = null;
    }

    /**
     * Finds an account record by email/name on the active server.
     *
     * @return the found Account, null otherwise
     */
    public static com.miraria.globalmessenger.provider.Account findRecord(Context context, String email) {
        // Queries on every call with the given email. The cached record is used only by findActive.
        int sId = com.miraria.globalmessenger.util.SessionUtil.getUriId(context);
        // A negative id means no active server. Null is returned.
        if (sId < 0) {
            return null;
        }

        com.miraria.globalmessenger.provider.Account record = null;
        Cursor cursor = null;
        try {
            cursor = com.miraria.globalmessenger.provider.Account.queryAccountByName(context, sId, email);
            // With no matching row null is returned.
            if (cursor != null && cursor.moveToFirst()) {
                record = com.miraria.globalmessenger.provider.Account.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return record;
    }

    // The active account under the other names its callers use.
    public static com.miraria.globalmessenger.provider.Account getActiveAccount(Context context) {
        return findActive(context);
    }

    public static com.miraria.globalmessenger.provider.Account getCurrentAccount(Context context) {
        return findActive(context);
    }

    public static com.miraria.globalmessenger.provider.Account getAccount(Context context) {
        return findActive(context);
    }

    public static com.miraria.globalmessenger.provider.Account getSelectedAccount(Context context) {
        return findActive(context);
    }

    public static com.miraria.globalmessenger.provider.Account getAccountInfo(Context context) {
        return findActive(context);
    }

    /**
     * Finds the currently active account.
     *
     * @return the active Account, or null if none
     */
    public static com.miraria.globalmessenger.provider.Account findActive(Context context) {
        // The cached record is set only here and cleared by saveRecord, clearActive and deleteAll.
        if (cachedRecord == null) {
            int sId = com.miraria.globalmessenger.util.SessionUtil.getUriId(context);
            if (sId < 0) {
                return null;
            }

            Cursor cursor = null;
            try {
                cursor = com.miraria.globalmessenger.provider.Account.queryActiveAccounts(context, sId);
                if (cursor != null && cursor.moveToFirst()) {
                    cachedRecord = com.miraria.globalmessenger.provider.Account.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return cachedRecord;
    }

    // ── Mutations ────────────────────────────────────────────────

    /**
     * Updates network info for the active account's server.
     */
    public static void updateServer(Context context, ServerAddress serverAddress) {
        // Does nothing when there is no active server id. sHostName is never changed here.
        int sId = com.miraria.globalmessenger.util.SessionUtil.getUriId(context);
        if (sId >= 0) {
            ContentValues serverValues = new ContentValues();
            serverValues.put("sIP", serverAddress.getHost());
            serverValues.put("sport", serverAddress.getPort());
            serverValues.put("sVersion", serverAddress.getType());
            serverValues.put("sZip", serverAddress.hasZip());
            serverValues.put("sSSL", serverAddress.hasSsl());
            serverValues.put("sSSLPort", serverAddress.getSslPort());
            context.getContentResolver().update(
                    com.miraria.globalmessenger.provider.Account.serversUri,
                    serverValues, "sID= ?", new String[]{String.valueOf(sId)});
        }
    }

    /**
     * Saves server and account records and stores the server id and version.
     */
    public static void saveRecord(Context context, ServerAddress server,
                                  String email, String userName, String lastDomain, 
                                  String authKey, String profileImage, String sipNumber) {
        // Deactivate any existing account first
        clearActive(context);

        // Save or update server
        Cursor cursor = null;
        try {
            // Servers are matched by getIp, which is stored as sHostName only when a new row is
            // inserted.
            cursor = com.miraria.globalmessenger.provider.Account.queryServersByHost(context, server.getIp());
            if (cursor != null && cursor.moveToFirst()) {
                int sId = cursor.getInt(cursor.getColumnIndex("sID"));
                com.miraria.globalmessenger.util.SessionUtil.setUriId(context, sId);
                com.miraria.globalmessenger.util.SessionUtil.setServerVersion(context, server.getType());
                ContentValues serverValues = new ContentValues();
                serverValues.put("sIP", server.getHost());
                serverValues.put("sport", server.getPort());
                serverValues.put("sVersion", server.getType());
                serverValues.put("sZip", server.hasZip());
                serverValues.put("sSSL", server.hasSsl());
                serverValues.put("sSSLPort", server.getSslPort());
                context.getContentResolver().update(
                        com.miraria.globalmessenger.provider.Account.serversUri,
                        serverValues, "sID= ?", new String[]{String.valueOf(sId)});
            } else {
                ContentValues serverValues = new ContentValues();
                serverValues.put("sHostName", server.getIp());
                serverValues.put("sIP", server.getHost());
                serverValues.put("sport", server.getPort());
                serverValues.put("sVersion", server.getType());
                serverValues.put("sZip", server.hasZip());
                serverValues.put("sSSL", server.hasSsl());
                serverValues.put("sSSLPort", server.getSslPort());
                // The new server id is parsed from the last path segment of the Uri that insert
                // returns.
                com.miraria.globalmessenger.util.SessionUtil.setUriId(context, Integer.parseInt(
                        context.getContentResolver().insert(com.miraria.globalmessenger.provider.Account.serversUri, serverValues)
                                .getLastPathSegment()));
                com.miraria.globalmessenger.util.SessionUtil.setServerVersion(context, server.getType());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Save or update account
        if (findRecord(context, email) == null) {
            com.miraria.globalmessenger.provider.Account sdkAccount = new com.miraria.globalmessenger.provider.Account(
                    email, userName, lastDomain, com.miraria.globalmessenger.util.SessionUtil.getUriId(context));
            // authKey is stored as the password, profileImage as the SIP password and sipNumber as
            // the SIP number (the login reply's MYSIPPASS and MYSIP).
            sdkAccount.setPassword(authKey);
            sdkAccount.setSipPassword(profileImage);
            sdkAccount.setSipNumber(sipNumber);
            sdkAccount.setActive();
            com.miraria.globalmessenger.provider.Account.insertAccount(context, sdkAccount);
        } else {
            com.miraria.globalmessenger.provider.Account sdkAccount = new com.miraria.globalmessenger.provider.Account(
                    email, userName, lastDomain, com.miraria.globalmessenger.util.SessionUtil.getUriId(context));
            sdkAccount.setPassword(authKey);
            sdkAccount.setSipPassword(profileImage);
            sdkAccount.setSipNumber(sipNumber);
            sdkAccount.setActive();
            com.miraria.globalmessenger.provider.Account.updateAccount(context, sdkAccount);
        }

        // Invalidate cache so next read picks up the new record
        cachedRecord = null;
    }

    /**
     * Marks the active account inactive and resets the stored server id and version.
     */
    public static void clearActive(Context context) {
        com.miraria.globalmessenger.provider.Account activeAccount = findActive(context);
        if (activeAccount != null) {
            activeAccount.setInactive();
            com.miraria.globalmessenger.provider.Account.updateAccount(context, activeAccount);
        }

        cachedRecord = null;
        // -1 as the stored server id and 1 as the server version are the cleared state.
        com.miraria.globalmessenger.util.SessionUtil.setUriId(context, -1);
        com.miraria.globalmessenger.util.SessionUtil.setServerVersion(context, 1);
    }
}
