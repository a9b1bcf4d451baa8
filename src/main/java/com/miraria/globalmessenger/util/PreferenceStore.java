/*
 * Reads and writes app settings in one private SharedPreferences file, with each value under its
 * own key constant. Every setter writes synchronously with commit, so the value is stored by the
 * time the call returns. Shortcut data is stored as Gson JSON and also held in a static field, so
 * after the first load or any set, getShortCuts returns that object without touching storage.
 * applyServiceSettings turns a server-sent attachment list into the GPS flag.
 */
package com.miraria.globalmessenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.google.gson.Gson;
import com.miraria.globalmessenger.client.packetver2.ShortCutsResponse;

import java.util.Vector;

import app.messenger.MessageItem;

/**
 * Facade over SharedPreferences for app settings.
 */
public final class PreferenceStore {

    /**
     * Name of the preferences file; changing it points every accessor at a different, initially
     * empty file.
     */
    private static final String PREFERENCES_NAME = "PREFERENCES_NAME";
    private static final String PREF_AGREE_GPS_ENABLE = "PREF_AGREE_GPS_ENABLE";
    private static final String PREF_SHORTCUT_LIST = "PREF_SHORTCUT_LIST";
    private static final String PREF_SEND_ROOM_LIST_API = "PREF_SEND_ROOM_LIST_API";
    private static final String PREF_WHISPER_COUNT = "PREF_WHISPER_COUNT";
    private static final String PREF_PUSH_NOTIFICATION_COUNT = "PREF_PUSH_NOTIFICATION_COUNT";

    /**
     * Process-wide cache shared by getShortCuts and setShortCuts; nothing here clears it, so
     * direct edits to PREF_SHORTCUT_LIST made elsewhere are not seen while it is set.
     */
    private static ShortCutsResponse cachedShortCuts;

    /**
     * Android returns the same SharedPreferences instance for the same name within a process, so
     * listeners registered below hear changes made by every setter here.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void registerListener(Context context, OnSharedPreferenceChangeListener listener) {
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, OnSharedPreferenceChangeListener listener) {
        getPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean isGpsEnabled(Context context) {
        // False when the key has never been written.
        return getPreferences(context).getBoolean(PREF_AGREE_GPS_ENABLE, false);
    }

    public static void setGpsEnabled(Context context, boolean enabled) {
        getPreferences(context)
                .edit()
                .putBoolean(PREF_AGREE_GPS_ENABLE, enabled)
                .commit();
    }

    public static ShortCutsResponse getShortCuts(Context context) {

        if (cachedShortCuts != null) {
            return cachedShortCuts;
        }

        // A missing key yields "", which Gson parses to null rather than throwing, so the fallback
        // below handles it.
        String shortcutStr = getPreferences(context).getString(PREF_SHORTCUT_LIST, "");

        try {
            // Malformed JSON throws, and the exception is dropped, leaving the cache null for the
            // fallback.
            cachedShortCuts = new Gson().fromJson(shortcutStr, ShortCutsResponse.class);
        } catch (Exception e) {
            /* Do nothing */
        }

        // Guarantees a non-null result; the empty response is cached but not written to storage.
        if (cachedShortCuts == null) {
            cachedShortCuts = new ShortCutsResponse();
        }

        return cachedShortCuts;
    }

    public static void setShortCuts(Context context, ShortCutsResponse shortcutsResponse) {
        // The cache is set before storing, so later reads return this same object, including any
        // changes the caller makes to it after this call.
        cachedShortCuts = shortcutsResponse;

        SharedPreferences preferences = getPreferences(context);
        Gson gson = new Gson();

        preferences
                .edit()
                .putString(PREF_SHORTCUT_LIST, gson.toJson(shortcutsResponse))
                .commit();
    }

    /**
     * Looks for attachments named "GPS" and uses the size field as the flag: size 1 stores true,
     * size 0 stores false. A null list leaves the stored value as it was; with several GPS entries
     * each one commits in turn, so the last one wins.
     */
    public static void applyServiceSettings(Context context, Vector<MessageItem.Attachment> values) {

        SharedPreferences preferences = getPreferences(context);

        if (values != null) {
            for (MessageItem.Attachment it : values) {
                if ("GPS".equals(it.getName())) {
                    preferences
                            .edit()
                            .putBoolean(PreferenceStore.PREF_AGREE_GPS_ENABLE, (it.getSize() > 0))
                            .commit();
                }
            }
        }

    }

    public static void setSendRoomListCount(Context context, int count) {
        getPreferences(context)
                .edit()
                .putInt(PREF_SEND_ROOM_LIST_API, count)
                .commit();
    }

    public static int getWhisperCount(Context context) {
        // Returns 0 when nothing has been stored.
        return getPreferences(context).getInt(PREF_WHISPER_COUNT, 0);
    }

    public static void setWhisperCount(Context context, int count) {
        getPreferences(context)
                .edit()
                .putInt(PREF_WHISPER_COUNT, count)
                .commit();
    }

    public static boolean isPushNotificationEnabled(Context context) {
        // The key holds a boolean, false by default; reading it with getInt would throw
        // ClassCastException.
        return getPreferences(context).getBoolean(PREF_PUSH_NOTIFICATION_COUNT, false);
    }

    public static void setPushNotificationEnabled(Context context, boolean enabled) {
        getPreferences(context)
                .edit()
                .putBoolean(PREF_PUSH_NOTIFICATION_COUNT, enabled)
                .commit();
    }
}
