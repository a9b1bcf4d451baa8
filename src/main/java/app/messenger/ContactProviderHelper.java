/*
 * Wraps reads and writes of the roster content provider behind one lazily created instance. Each
 * method builds a URI from RosterUser.rosterUri, sometimes with a key or count appended as a path
 * segment, and picks the provider operation with a query parameter set to "true". Updates send
 * rows through bulkInsert under the "update_contact_with_user_key" flag, each row carrying
 * "uUserKey". Most queries map the first row, or every row, into KeywordGroup or RosterUser and
 * close the cursor in finally. queryContactRecordsByUserKeys instead hands its cursor back open,
 * and buildRelatedGroupPath renders queryRelatedGroups' result as styled text.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.miraria.globalmessenger.client.packetver2.ItemListResponse;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContactProviderHelper {
    private static ContactProviderHelper ins;

    private ContactProviderHelper() {

    }

    /**
     * Creates the instance on the first call and returns that same one afterwards. The class keeps
     * no other state, so any instance behaves the same.
     */
    public static ContactProviderHelper getInstance() {
        if (ins == null) {
            ins = new ContactProviderHelper();
        }
        return ins;
    }

    /**
     * Turns each item into one row: getIndex goes to "uStatus", getSize to "uLoginType" and
     * getLabel to "uUserKey". All rows go in a single bulkInsert call, and an empty vector sends a
     * zero-length array.
     */
    public void updateContactStatusBatch(Context ctx, Vector<ContactList.Item> items) {
        ContentValues[] values = new ContentValues[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ContactList.Item item = items.get(i);
            ContentValues value = new ContentValues();
            value.put("uStatus",
                    item.getIndex());
            value.put(
                    "uLoginType",
                    item.getSize());
            value.put(
                    "uUserKey",
                    item.getLabel());
            values[i] = value;
        }

        Uri uri = RosterUser.rosterUri.buildUpon()
                .appendQueryParameter("update_contact_with_user_key", "true")
                .build();

        ctx.getContentResolver().bulkInsert(uri, values);

    }

    public KeywordGroup queryKeywordGroupByKey(Context ctx, String key) {

        // A null or empty key returns null before any provider call is made.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        KeywordGroup ret = null;
        Cursor c = null;
        try {

            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri,
                    key).buildUpon().appendQueryParameter("query_group_by_group_key", "true").build();

            c = ctx.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read. A null cursor or an empty result leaves ret null.
            if (c != null && c.moveToFirst()) {
                ret = new KeywordGroup(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    public RosterUser queryContactByUserKey(Context ctx, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        RosterUser ret = null;
        Cursor c = null;
        try {

            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri,
                    key).buildUpon().appendQueryParameter("query_contact_by_user_key", "true").build();


            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                ret = new RosterUser(c);
                // Overwrites the contact's note with the cursor's "gKey" column, so callers read
                // the group key through getNote().
                ret.setNote(c.getString(c.getColumnIndex("gKey")));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    public ArrayList<KeywordGroup> queryRelatedGroups(Context ctx, String key) {

        // An empty key returns null, but a query with no rows returns an empty list. Callers must
        // handle both.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Cursor c = null;
        ArrayList<KeywordGroup> ret = new ArrayList<KeywordGroup>();
        try {
            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri,
                    key).buildUpon().appendQueryParameter("query_relate_group_by_group_key", "true").build();
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            // Rows are added in cursor order, and buildRelatedGroupPath relies on that order.
            if (c != null && c.moveToFirst()) {
                do {
                    ret.add(new KeywordGroup(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    public boolean isContactFavourite(Context ctx, String key) {
        // Unlike the other key lookups there is no empty-key check here. The result is true when
        // the query returns at least one row, and false for a null or empty cursor.
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri,
                    key).buildUpon().appendQueryParameter("query_contact_favourite_with_key", "true").build();
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c == null)
                return false;
            return c.moveToFirst();
        } finally {

            if (c != null) {
                c.close();
            }
        }

    }

    public void insertGroupsAndContacts(Context ctx, Vector groups, Vector contacts) {
        int length = groups.size();
        // Groups fill the front of one array and contacts the rest. For example, 3 groups and 5
        // contacts give length 8: indices 0–2 are groups and 3–7 are contacts.get(i - 3). Elements
        // must be KeywordGroup and RosterUser respectively, or the casts throw ClassCastException.
        ContentValues[] values = new ContentValues[contacts.size() + length];

        for (int i = 0; i < length; i++) {
            KeywordGroup g = (KeywordGroup) groups.get(i);
            ContentValues values2 = g.toContentValues();

            values[i] = values2;
        }
        for (int i = length; i < values.length; i++) {
            RosterUser o2 = (RosterUser) contacts.get(i - length);
            ContentValues values2 = o2.toContentValues();
            //add the extra columns
            values2.put("uHiddenUser", o2.isHidden() ? 1 : 0);
            //add group_primary_key
            values2.put("gPKey", o2.getNote());

            values[i] = values2;
        }
        // The group count is appended as the path segment ("/3" in the example above), which tells
        // the provider where groups end and contacts begin in the array.
        Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, "" + length).
                buildUpon().appendQueryParameter("insert_multi_record", "true").build();

        ctx.getContentResolver().bulkInsert(uri, values);

    }

    public void deleteAllRecords(Context ctx) {
        // Sends a delete with no selection. What gets removed is decided by the provider for this
        // flag, as with the two clear methods below, which differ only in the flag they set.
        Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("delete_all_table", "true").build();

        ctx.getContentResolver().delete(uri, null, null);

    }

    public void clearAllRecords(Context ctx) {
        Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("clear_all_record", "true").build();

        ctx.getContentResolver().delete(uri, null, null);

    }

    public void clearAllPhotoRecords(Context context) {
        Uri uri = RosterUser.rosterUri.buildUpon().appendQueryParameter("clear_all_photo_record", "true").build();

        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * This is the only query that catches exceptions. Any failure is printed and yields null, the
     * same result as no match. The number is not checked for emptiness.
     */
    public RosterUser queryContactByPhoneNumber(Context ctx, String number) {
        Cursor c = null;
        RosterUser ret = null;
        try {
            Uri uri = Uri.withAppendedPath(RosterUser.rosterUri, number).buildUpon().appendQueryParameter("query_contact_by_phone_number", "true").build();
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                ret = new RosterUser(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return ret;

    }

    public void updateContactStatus(Context ctx, int status, String userid) {
        ContentValues values = new ContentValues();
        values.put("uStatus", status);

        values.put("uUserKey", userid);

        // Wraps the single row in a one-element array so it goes through the same bulkInsert
        // update path as the batch version.
        ContentValues[] valuesArray = new ContentValues[1];
        valuesArray[0] = values;
        Uri uri = RosterUser.rosterUri.buildUpon()
                .appendQueryParameter("update_contact_with_user_key", "true")
                .build();

        ctx.getContentResolver().bulkInsert(uri, valuesArray);

    }

    public void updateContactNickName(Context ctx, String nickName,
                                      String userKey) {
        ContentValues values = new ContentValues();
        values.put("uNickName", nickName);

        values.put("uUserKey",
                userKey);

        // Same one-row bulkInsert path as updateContactStatus, but it changes "uNickName" instead
        // of "uStatus".
        ContentValues[] valuesArray = new ContentValues[1];
        valuesArray[0] = values;
        Uri uri = RosterUser.rosterUri.buildUpon()
                .appendQueryParameter("update_contact_with_user_key", "true")
                .build();

        ctx.getContentResolver().bulkInsert(uri, valuesArray);
    }

    public void updateContactsFromPackets(Context ctx, Vector<ItemListResponse.ListItem> items) {
        ContentValues[] values = new ContentValues[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ItemListResponse.ListItem item = items.get(i);
            ContentValues value;


            value = new ContentValues();
            value.put(
                    "uUserKey",
                    item.getUserKey());
            // Level 0 sets "uNickName" from getName, and level 1 sets "uPhotoTime" from getSize.
            // Any other level sends a row holding only "uUserKey".
            if (item.getLevel() == 0)
                value.put(
                        "uNickName",
                        item.getName());
            else if (item.getLevel() == 1)
                value.put(
                        "uPhotoTime",
                        item.getSize());

            values[i] = value;
        }//for

        Uri uri = RosterUser.rosterUri.buildUpon()
                .appendQueryParameter("update_contact_with_user_key", "true")
                .build();

        ctx.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * rule: a>b>c
     */
    public SpannableStringBuilder buildRelatedGroupPath(Context ctx, String myKey) {
        ArrayList<KeywordGroup> rgroups = ContactProviderHelper.getInstance().queryRelatedGroups(ctx, myKey);
        SpannableStringBuilder ret = new SpannableStringBuilder();
        // rgroups is null only when myKey is empty, and then an empty builder is returned.
        if (rgroups != null) {
            SpannableString str;
            // Walks the list from last to first, adding ">" after every entry except index 0.
            // Index 0, the first cursor row, ends the path in bold. For example, rows [A, B, C]
            // give "C>B>A" with A bold.
            for (int i = rgroups.size() - 1; i >= 0; i--) {
                KeywordGroup k = rgroups.get(i);
                if (i == 0) {
                    str = new SpannableString(k.getLocalizedName());
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ret.append(str);
                } else
                    ret.append(k.getLocalizedName()).append(">");
            }
        }

        return ret;
    }

    /**
     * where = "userkey = 'user1' OR userkey = 'user2' OR ..." for at most 200 keys
     */
    public Cursor queryContactRecordsByUserKeys(Context ctx, List<String> arr) {
        StringBuilder sb = new StringBuilder();
        // An empty list returns null, and more than 200 keys also returns null instead of
        // splitting the work into several queries.
        if (arr.size() <= 0)
            return null;

        if (arr.size() <= 200) {
            int i;
            // Stops one short of the end so " OR " goes only between terms. For example, ["a",
            // "b"] gives uUserKey = 'a' OR uUserKey = 'b', with each key quoted by
            // sqlEscapeString.
            for (i = 0; i < arr.size() - 1; i++) {
                sb.append("uUserKey").append(" = ")
                        .append(DatabaseUtils.sqlEscapeString(arr.get(i))).append(" OR ");
            }//for
            // append final item
            sb.append("uUserKey").append(" = ")
                    .append(DatabaseUtils.sqlEscapeString(arr.get(arr.size() - 1)));

        } else {
            return null;
        }//if
        Uri uri = RosterUser.rosterUri.buildUpon()
                .appendQueryParameter("query_contact_record_by_list_user_key", "true")
                .build();
        // The cursor is returned open, and the caller must close it.
        return ctx.getContentResolver().query(uri,
                null, sb.toString(), null, null);
    }
}
