/*
 * Keeps login records in one app-private preferences file. Each record is a JSON string under a
 * key built from type, user id and device key. saveLogin writes a record and passes a non-empty
 * token key through AES.encrypt. findLogin rebuilds the same key from the three values, parses the
 * JSON and passes the token through AES.decrypt. deleteLogin removes one key and deleteAllLogins
 * clears the whole file; every write goes through apply, so the caller does not wait for it.
 */
package com.garteno.digital_authentication.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.miraria.encryptutils.aes.AES;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the app lock's logins in private preferences, one entry per user, device key and type.
 * The preferences are private to the app; the token is kept through AES.encrypt and read back
 * through AES.decrypt.
 */
public final class DigitalLoginOps {
    /**
     * Name of the single preferences file that every record, and the clear in deleteAllLogins,
     * share.
     */
    private static final String PREFS = "digital_authentication_logins";

    private DigitalLoginOps() {
    }

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so every caller reaches the same file whichever
        // context it passes in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String keyOf(String userId, String deviceKey, int type) {
        // Joins the three values with '|'; type 2, user "u1" and device "d9" give "2|u1|d9". Save,
        // find and delete must all build the key this way to reach the same entry.
        return type + "|" + userId + "|" + deviceKey;
    }

    public static void saveLogin(Context context, DigitalLogin login) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", login.getUserId());
            json.put("deviceKey", login.getDeviceKey());
            json.put("type", login.getType());
            json.put("accountKey", login.getAccountKey());
            json.put("enabled", login.isEnabled());
            // A null or empty token is left out of the JSON, and findLogin then leaves the token
            // key unset.
            if (!TextUtils.isEmpty(login.getTokenKey())) {
                json.put("token", AES.encrypt(login.getTokenKey()));
            }
        } catch (JSONException e) {
            // If building the JSON fails, nothing is written and the caller is not told.
            return;
        }
        // Replaces any earlier record stored under the same key.
        prefs(context).edit().putString(keyOf(login.getUserId(), login.getDeviceKey(), login.getType()), json.toString()).apply();
    }

    /** The stored login of this user, device key and type, or null. */
    public static DigitalLogin findLogin(Context context, String userId, String deviceKey, int type) {
        String value = prefs(context).getString(keyOf(userId, deviceKey, type), null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            // type is required, because getInt throws when it is absent and the result becomes
            // null; enabled defaults to true when missing.
            DigitalLogin login = new DigitalLogin(json.optString("userId", null), json.optString("deviceKey", null),
                    json.getInt("type"), json.optString("accountKey", null), json.optBoolean("enabled", true));
            String token = json.optString("token", "");
            if (!TextUtils.isEmpty(token)) {
                login.setTokenKey(AES.decrypt(token));
            }
            return login;
        } catch (JSONException e) {
            // A stored value that does not parse is reported as no login, the same as a missing
            // one.
            return null;
        }
    }

    public static void deleteLogin(Context context, DigitalLogin login) {
        prefs(context).edit().remove(keyOf(login.getUserId(), login.getDeviceKey(), login.getType())).apply();
    }

    public static void deleteAllLogins(Context context) {
        prefs(context).edit().clear().apply();
    }
}
