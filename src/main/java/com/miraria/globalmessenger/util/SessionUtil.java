/*
 * Keeps the messenger's settings, server feature flags, sync stamps and login session in the
 * default SharedPreferences, behind static getters and setters that all reach one lazily created
 * preferences handle. Values parsed from JSON or read often (SIP configuration, API support,
 * privilege data, permission list, room key and count, debug mode, server version) are also held
 * in static fields; their setters write the preferences first and then replace the field, and
 * clearCache drops them so the next read goes back to storage. initPrefs binds the preferences and
 * runs upgradePreferences, which migrates older stored values according to the saved version code
 * and then records the current one. clearUserData, resetPreferences and resetSyncState each reset
 * a different set of login and sync values, and a block of alias methods maps the names that
 * callers use onto the same stored keys.
 */
package com.miraria.globalmessenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.miraria.encryptutils.aes.AES;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.model.PermissionSaveModelList;
import com.miraria.globalmessenger.client.packetver2.ShortCutsResponse;
import com.miraria.globalmessenger.client.preferencemodel.APISupport;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.client.talk.BranchDeptConfig;
import com.miraria.globalmessenger.client.talk.PrivilegeData;
import com.miraria.globalmessenger.service.MessengerCenterService;

import java.util.Locale;

import app.messenger.AuthSession;
import app.messenger.ChatDataAccess;
import app.messenger.LocationHelper;
import app.messenger.NotificationStore;
import app.messenger.ServerAddress;

public final class SessionUtil {

    /**
     * The shared preferences handle used by every accessor; set by initPrefs or created on first
     * use by getPrefs, and never cleared afterwards.
     */
    private static SharedPreferences prefs;

    /**
     * In-memory copies of stored values; null means "not loaded yet", so the matching getter reads
     * the preferences again. Each setter below refreshes its copy after writing, and clearCache
     * resets all of them to null.
     */
    private static VoiceIPServer voiceIPServer;
    private static APISupport apiSupport;
    private static PrivilegeData privilegeData;
    private static PermissionSaveModelList permissionSaveModelList;
    private static String roomKeyCache;
    private static String roomKeyRoomCount;
    private static String debugModeCache;
    private static String serverVersionCache;

    /**
     * True when no language was ever saved through setLastLang, or when the saved code differs
     * from the current default locale's language; for example, stored "en" with a device set to
     * "ko" gives true.
     */
    public static boolean isLanguageChanged(Context context) {
        String lastLang = getString2(context, "pref_last_lang", "");
        if (TextUtils.isEmpty(lastLang)) return true;
        return !lastLang.equals(Locale.getDefault().getLanguage());
    }

    public static void setShowedGpsRequire(Context context, boolean show) {
        // commit writes synchronously and returns a success flag that is ignored here; the other
        // setters that end in commit follow the same pattern, so a failed write goes unnoticed.
        getPrefs(context).edit()
                .putBoolean("pref_acc_already_showed_gps_require", show)
                .commit();
    }

    public static void setPushToken(Context context, String token) {
        getPrefs(context).edit()
                .putString("pref_network_push_token", token)
                .commit();
    }

    public static void setPushIncomingSoundEnabled(Context context, boolean enabled) {
        getPrefs(context).edit()
                .putBoolean("pref_app_sound_push_incoming_enable", enabled)
                .commit();
    }

    public static void setVibrationModePushIncoming(Context context, int selected) {
        getPrefs(context).edit()
                .putInt("pref_app_vibration_mode_push_incoming", selected)
                .commit();
    }

    public static boolean hasSupportApi(Context context, String apiName) {
        // Reads through the cached API support list, so the stored JSON is parsed at most once
        // until setApiSupport or clearCache replaces the cache.
        return getApiSupport(context).hasSupportAPI(apiName);
    }

    /**
     * The OTP value is an int where a negative number (the default -1) means "not set", 0 means
     * off and anything above 0 means on. Example: with isRequireAnythingAaaBbb true and an OTP
     * value of 0, the result is false even when both config flags are true; with an OTP value of
     * -1 the result is supported && supportInMenu.
     */
    public static boolean isCloudDiskSupported(Context context) {
        boolean supported = getBoolean2(context, "pref_server_config_xml_clouddisk_support", true);
        boolean supportInMenu = getBoolean2(context, "pref_server_config_xml_clouddisk_support_in_menu", true);
        int otpSupport = getInt2(context, "pref_server_config_xml_clouddisk_support_from_otp_login", -1);
        // A value stored from the OTP login overrides the server config flags
        if (isRequireAnythingAaaBbb(context) && otpSupport >= 0) {
            supported = otpSupport > 0;
        } else {
            supported = supported && supportInMenu;
        }
        return supported;
    }

    public static boolean isRequestConfigXml(Context context) {
        return getBoolean2(context, "pref_request_config_xml", false);
    }

    public static void setRequestConfigXml(Context context, boolean requestConfigXml) {
        getPrefs(context).edit()
                .putBoolean("pref_request_config_xml", requestConfigXml)
                .commit();
    }

    public static boolean isServerHistoryUseFast(Context context) {
        return getBoolean2(context, "pref_config_server_history_use_fast", false);
    }

    public static void setServerHistoryUseFast(Context context, boolean useFast) {
        getPrefs(context).edit()
                .putBoolean("pref_config_server_history_use_fast", useFast)
                .commit();
    }

    public static boolean isRequireDivisionOneOne(Context context) {
        return getBoolean2(context, "pref_require_division_one_one", false);
    }

    /**
     * Lazily parses the stored JSON. When nothing is stored, or parsing throws or yields null, a
     * new empty PrivilegeData is returned but not cached, so each later call retries the parse
     * until setPrivilegeData stores a value.
     */
    public static PrivilegeData getPrivilegeData(Context context) {
        if (privilegeData == null) {
            String privilegeDataJson = getString2(context, "pref_privilege_data", "");
            try {
                privilegeData = new Gson().fromJson(privilegeDataJson, PrivilegeData.class);
            } catch (Exception ex) {
            }
            if (privilegeData == null) {
                return new PrivilegeData(null, null, null);
            }
        }
        return privilegeData;
    }

    public static boolean isQuickReply(Context context) {
        return getBoolean2(context, "pref_app_quick_reply", true);
    }

    public static void setQuickReply(Context context, boolean quickReply) {
        getPrefs(context).edit()
                .putBoolean("pref_app_quick_reply", quickReply)
                .commit();
    }

    public static boolean isPushIncomingSoundEnabled(Context context) {
        return getBoolean2(context, "pref_app_sound_push_incoming_enable", true);
    }

    public static boolean isRoomAdmin(Context context) {
        // Stored as an int by setLoginConfRoomAdmin; any value above 0 counts as admin, and an
        // unset key reads as 0.
        return getPrefs(context).getInt("pref_login_conf_room_admin", 0) > 0;
    }

    public static boolean isChatBoardSupported(Context context) {
        return getBoolean2(context, "pref_server_config_xml_chat_board_support", false);
    }

    public static void setChatBoardSupported(Context context, boolean supported) {
        getPrefs(context).edit()
                .putBoolean("pref_server_config_xml_chat_board_support", supported)
                .commit();
    }

    public static String getUniqueDeviceId(Context context) {
        return getString2(context, "pref_security_unique_device_id", "");
    }

    public static void setUniqueDeviceId(Context context, String uniqueDeviceId) {
        getPrefs(context).edit()
                .putString("pref_security_unique_device_id", uniqueDeviceId)
                .commit();
    }

    public static String getWebAutoLogin(Context context) {
        // When the key was never written, this returns the literal string "web_auto_login" rather
        // than an empty string.
        return getString2(context, "pref_acc_web_auto_login", "web_auto_login");
    }

    public static void setWebAutoLogin(Context context, String autoLogin) {
        getPrefs(context).edit()
                .putString("pref_acc_web_auto_login", autoLogin)
                .commit();
    }

    public static boolean isOfflineMode(Context context) {
        return getBoolean2(context, "offline_mode", false);
    }

    public static boolean isShowedGpsError(Context context) {
        return getBoolean2(context, "pref_acc_already_showed_gps_error", false);
    }

    public static void setShowedGpsError(Context context, boolean show) {
        getPrefs(context).edit()
                .putBoolean("pref_acc_already_showed_gps_error", show)
                .commit();
    }

    /**
     * The flag is committed before the service call, so anything inside stopService or
     * startIfAllowed that reads isOfflineMode already sees the new value.
     */
    public static void setOfflineMode(Context context, boolean enabled) {
        getPrefs(context).edit()
                .putBoolean("offline_mode", enabled)
                .commit();
        if (enabled) {
            MessengerCenterService.stopService(context);
        } else {
            MessengerCenterService.startIfAllowed(context);
        }
    }

    public static boolean isAutoParseEmoji(Context context) {
        return getBoolean2(context, "pref_chat_auto_parse_emoj", false);
    }

    public static void setAutoParseEmoji(Context context, boolean autoParseEmoji) {
        getPrefs(context).edit()
                .putBoolean("pref_chat_auto_parse_emoj", autoParseEmoji)
                .commit();
    }

    /** The emoticon tab the chat keyboard last showed. */
    public static void setEmojiTag(Context context, String tag) {
        // Uses apply instead of commit, so the write to disk happens asynchronously; the in-memory
        // preferences are updated right away, so a read straight after still returns the new tag.
        getPrefs(context).edit().putString("pref_chat_emoji_tag", tag).apply();
    }

    /** The attachment type chosen on the board write keyboard (-1 for none). */
    public static void setBoardType(Context context, int type) {
        getPrefs(context).edit().putInt("pref_board_attach_type", type).apply();
    }

    public static boolean isShowWhisperHtmlContent(Context context) {
        return getBoolean2(context, "pref_app_setting_show_whisper_html_content", true);
    }

    public static void setShowWhisperHtmlContent(Context context, boolean showEnabled) {
        getPrefs(context).edit()
                .putBoolean("pref_app_setting_show_whisper_html_content", showEnabled)
                .commit();
    }

    public static boolean isSoundUseSystemSetting(Context context) {
        return getBoolean2(context, "pref_app_sound_use_system_setting", false);
    }

    public static void setSoundUseSystemSetting(Context context, boolean enabled) {
        getPrefs(context).edit()
                .putBoolean("pref_app_sound_use_system_setting", enabled)
                .commit();
    }

    public static String getCustomRingtoneUri(Context context) {
        // The system's current default notification sound is looked up on each call and used only
        // as the fallback when no custom URI is stored; when the system reports none, the fallback
        // is an empty string.
        Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        return getString2(context, "pref_app_sound_custom_uri", defaultUri == null ? "" : defaultUri.toString());
    }

    public static void setCustomRingtoneUri(Context context, String uri) {
        getPrefs(context).edit()
                .putString("pref_app_sound_custom_uri", uri)
                .commit();
    }

    public static boolean isLoggedIn(Context context) {
        // Both halves of the session pair written by saveSessionKeys must be non-empty; clearing
        // either one, as resetPreferences and clearSessionData do, makes this false.
        return !TextUtils.isEmpty(getString2(context, "pref_acc_h_mail_key", "")) &&
                !TextUtils.isEmpty(getString2(context, "pref_acc_miraria_session", ""));
    }

    public static void saveSessionKeys(Context context, String hMail, String mirariaSession) {
        // Both keys go into one editor and one commit, so the mail key and session are stored
        // together in a single write.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pref_acc_h_mail_key", hMail);
        editor.putString("pref_acc_miraria_session", mirariaSession);
        editor.commit();
    }

    public static boolean isModInfoOutdated(Context context, long modInfo) {
        // Compares against the stamp saved by setLastUpdateModInfo, which defaults to 0; for
        // example, a stored 10 with modInfo 12 gives true, and a stored 12 with modInfo 12 gives
        // false.
        return getLastUpdateModInfo(context) < modInfo;
    }

    /**
     * Same decision as isCloudDiskSupported, applied to the whisper keys: a non-negative OTP value
     * wins when isRequireAnythingAaaBbb is set, otherwise both server config flags must be true.
     */
    public static boolean isWhisperSupported(Context context) {
        boolean supported = getBoolean2(context, "pref_server_config_xml_whisper_support", true);
        boolean supportInMenu = getBoolean2(context, "pref_server_config_xml_whisper_support_in_menu", true);
        int otpSupport = getInt2(context, "pref_server_config_xml_whisper_support_from_otp_login", -1);
        // A value stored from the OTP login overrides the server config flags
        if (isRequireAnythingAaaBbb(context) && otpSupport >= 0) {
            supported = otpSupport > 0;
        } else {
            supported = supported && supportInMenu;
        }
        return supported;
    }

    public static boolean isSoundEnabled(Context context) {
        return getBoolean2(context, "pref_app_sound_enable", true);
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        getPrefs(context).edit()
                .putBoolean("pref_app_sound_enable", enabled)
                .commit();
    }

    public static int getLastVersionCode(Context context) {
        return getInt2(context, "pref_app_last_version_code", 0);
    }

    public static void setLastVersionCode(Context context, int versionCode) {
        getPrefs(context).edit()
                .putInt("pref_app_last_version_code", versionCode)
                .commit();
    }

    /**
     * Same lazy pattern as getPrivilegeData: a missing or unparsable pref_sip_config yields a new
     * VoiceIPServer that is not cached, so the stored JSON is parsed again on the next call.
     */
    public static VoiceIPServer getVoiceIPServer(Context context) {
        if (voiceIPServer == null) {
            String voiceIPServerJson = getString2(context, "pref_sip_config", "");
            try {
                voiceIPServer = new Gson().fromJson(voiceIPServerJson, VoiceIPServer.class);
            } catch (Exception ex) {
            }
            if (voiceIPServer == null) {
                return new VoiceIPServer();
            }
        }
        return voiceIPServer;
    }

    public static void setVoiceIPServer(Context context, VoiceIPServer server) {
        // Writes the JSON form first and then keeps the given object as the cache, so later
        // getVoiceIPServer calls return this same instance without parsing.
        String json = new Gson().toJson(server);
        getPrefs(context).edit()
                .putString("pref_sip_config", json)
                .commit();
        voiceIPServer = server;
    }

    /**
     * Private source for hasSupportApi and the feature checks built on it; a missing or unparsable
     * pref_sip_api_support yields a new, uncached APISupport.
     */
    private static APISupport getApiSupport(Context context) {
        if (apiSupport == null) {
            String apiSupportJson = getString2(context, "pref_sip_api_support", "");
            try {
                apiSupport = new Gson().fromJson(apiSupportJson, APISupport.class);
            } catch (Exception ex) {
            }
            if (apiSupport == null) {
                return new APISupport();
            }
        }
        return apiSupport;
    }

    public static String getLastDomain(Context context) {
        return getString2(context, "pref_last_domain", "");
    }

    public static String getLastUsername(Context context) {
        return getString2(context, "pref_last_username", "");
    }

    public static String getMirariaSession(Context context) {
        return getString2(context, "pref_acc_miraria_session", "");
    }

    public static String getHMailKey(Context context) {
        return getString2(context, "pref_acc_h_mail_key", "");
    }

    public static long getMaxFileSize(Context context) {
        // The default is 200 MiB, that is 200 * 1024 * 1024 = 209,715,200 bytes; the product fits
        // in an int and is widened to long.
        return getLong2(context, "pref_network_file_config_max_file_size", 200 * 1024 * 1024);
    }

    public static void setMaxFileSize(Context context, long maxFileSize) {
        getPrefs(context).edit()
                .putLong("pref_network_file_config_max_file_size", maxFileSize)
                .commit();
    }

    public static boolean isAgreeLocationOnMobile(Context context) {
        return getPrefs(context).getBoolean("pref_agree_location_on_mobile", false);
    }

    public static void setAgreeLocationOnMobile(Context context, boolean agree) {
        getPrefs(context).edit()
                .putBoolean("pref_agree_location_on_mobile", agree)
                .commit();
    }

    public static String getEmojiExtendsTab(Context context) {
        // The fallback tab is computed on every call, even when a tab is already stored.
        String defaultTab = com.garteno.lib.widget.popupmenuchat.ChatUtils.getRecentEmoticonTag(context);
        return getPrefs(context).getString("kb_cur_tab_emoji_extends", defaultTab);
    }

    public static void setEmojiExtendsTab(Context context, String tag) {
        getPrefs(context).edit()
                .putString("kb_cur_tab_emoji_extends", tag)
                .commit();
    }

    public static int getCurrentItem(Context context) {
        return getPrefs(context).getInt("kb_currentItem", 0);
    }

    public static void setCurrentItem(Context context, int curentItem) {
        getPrefs(context).edit()
                .putInt("kb_currentItem", curentItem)
                .commit();
    }

    public static void setApiSupport(Context context, APISupport apiSupport) {
        // Stores the JSON, then replaces the cache read by getApiSupport, so hasSupportApi checks
        // use the new list at once.
        String json = new Gson().toJson(apiSupport);
        getPrefs(context).edit()
                .putString("pref_sip_api_support", json)
                .commit();
        SessionUtil.apiSupport = apiSupport;
    }

    public static void setBranchDeptConfig(Context context, BranchDeptConfig config) {
        // Unlike the other JSON settings this one has no in-memory cache; getBranchDeptConfig
        // parses the stored string on each call.
        String json = new Gson().toJson(config);
        getPrefs(context).edit()
                .putString("pref_branch_dept_config", json)
                .commit();
    }

    /** The stored department configuration, or null when none was stored. */
    public static BranchDeptConfig getBranchDeptConfig(Context context) {
        String json = getString2(context, "pref_branch_dept_config", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, BranchDeptConfig.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setPrivilegeData(Context context, PrivilegeData config) {
        // Persists and then replaces the cached object, which getPrivilegeData returns from then
        // on.
        String json = new Gson().toJson(config);
        getPrefs(context).edit()
                .putString("pref_privilege_data", json)
                .commit();
        privilegeData = config;
    }

    public static PermissionSaveModelList getPermissionSaveModelList(Context context) {
        // Lazy load with the same rules as getPrivilegeData: a failed or empty read returns a new
        // PermissionSaveModelList without caching it.
        if (permissionSaveModelList == null) {
            String permissionSaveModelListJson = getString2(context, "pref_permission_save_model_list", "");
            try {
                permissionSaveModelList = new Gson().fromJson(permissionSaveModelListJson, PermissionSaveModelList.class);
            } catch (Exception ex) {
            }
            if (permissionSaveModelList == null) {
                return new PermissionSaveModelList();
            }
        }
        return permissionSaveModelList;
    }

    public static void setPermissionSaveModelList(Context context, PermissionSaveModelList config) {
        // Writes the JSON and keeps the given list as the cache for getPermissionSaveModelList.
        String json = new Gson().toJson(config);
        getPrefs(context).edit()
                .putString("pref_permission_save_model_list", json)
                .commit();
        SessionUtil.permissionSaveModelList = config;
    }

    public static void setCurrentUserListUpdate(Context context, long value) {
        // The user list and favourites each keep a pair of stamps: a "current" stamp and a "last"
        // stamp; hasPendingUpdates compares each pair and the sync methods copy current into last.
        getPrefs(context).edit()
                .putLong("pref_network_current_user_list_update", value)
                .commit();
    }

    public static void setLastUpdate(Context context, long value) {
        getPrefs(context).edit()
                .putLong("pref_network_last_update", value)
                .commit();
    }

    public static long getCurrentUserListUpdate(Context context) {
        return getLong2(context, "pref_network_current_user_list_update", 0);
    }

    public static long getCurrentFavouriteUpdate(Context context) {
        return getLong2(context, "pref_network_current_favourite_update", 0);
    }

    public static void setCurrentFavouriteUpdate(Context context, long value) {
        getPrefs(context).edit()
                .putLong("pref_network_current_favourite_update", value)
                .commit();
    }

    public static void setLastFavouriteUpdate(Context context, long value) {
        getPrefs(context).edit()
                .putLong("pref_network_last_favourite_update", value)
                .commit();
    }

    public static void syncLastFavourite(Context context) {
        // Copies the current favourite stamp into the last one, which clears the favourite half of
        // hasPendingUpdates.
        setLastFavouriteUpdate(context, getCurrentFavouriteUpdate(context));
    }

    public static boolean hasPendingUpdates(Context context) {
        // Pending when either last stamp is below its current stamp. Example: last favourite 5 and
        // current favourite 7 gives true even if the user list stamps are equal; with both pairs
        // equal the result is false.
        boolean pendingFavourite = getLastFavouriteUpdate(context) < getCurrentFavouriteUpdate(context);
        boolean pendingUserList = getLastUpdate(context) < getCurrentUserListUpdate(context);
        return pendingFavourite || pendingUserList;
    }

    public static void syncLastUpdate(Context context) {
        // Clears the user list half of hasPendingUpdates; updateSyncTime calls this.
        setLastUpdate(context, getCurrentUserListUpdate(context));
    }

    public static void setCurrentHttpUserListLastUpdate(Context context, long value) {
        // A separate stamp with no "last" counterpart; clearUserData and both reset methods set it
        // back to 0.
        getPrefs(context).edit()
                .putLong("pref_network_current_http_user_list_last_update", value)
                .commit();
    }

    public static long getCurrentHttpUserListLastUpdate(Context context) {
        return getLong2(context, "pref_network_current_http_user_list_last_update", 0);
    }

    public static void setDebugMode(Context context, boolean value) {
        // The flag is kept as the string "1" or "0", and the cache is set before the write so
        // isDebugMode reflects it even before the commit finishes.
        debugModeCache = value ? "1" : "0";
        getPrefs(context).edit()
                .putString("pref_119_system_setting_deb_mode_1", debugModeCache)
                .commit();
    }

    public static boolean isDebugMode(Context context) {
        // Reloads only when the cache is null or empty; the string is parsed as an int and any
        // value above 0 means debug mode is on.
        if (TextUtils.isEmpty(debugModeCache))
            debugModeCache = getString2(context, "pref_119_system_setting_deb_mode_1", "0");
        return Integer.parseInt(debugModeCache) > 0;
    }

    public static void setRoomListLastUpdate(Context context, long value) {
        getPrefs(context).edit()
                .putLong("pref_room_list_last_update", value)
                .commit();
    }

    public static long getRoomListLastUpdate(Context context) {
        return getLong2(context, "pref_room_list_last_update", 0);
    }

    public static void initPrefs(Context context) {
        // Binds the preferences with the given context, unlike getPrefs, which uses the
        // application context, and then runs the version migrations at once.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        upgradePreferences(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        // Lazy fallback for calls made before initPrefs; the application context is used so the
        // static field holds no reference to an activity.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return prefs;
    }

    public static void setFileCanDownload(Context context, boolean canDownload) {
        getPrefs(context).edit()
                .putBoolean("pref_network_file_config_file_can_download", canDownload)
                .commit();
    }

    public static void setGpsIntervalMinutes(Context context, int minutes) {
        // Minutes below 1 (0 or negative) become 5 minutes; for example, 0 stores 300,000 ms and
        // 10 stores 600,000 ms.
        int min = 60 * 1000;
        long miliSeconds = minutes < 1 ? 5 * min : minutes * min;
        getPrefs(context).edit()
                .putLong("pref_119_system_setting_gps_interval", miliSeconds)
                .commit();
    }

    public static long getGpsInterval(Context context) {
        long interval = getLong2(context, "pref_119_system_setting_gps_interval", 5 * 60 * 1000);
        // A stored value of 0 or less is replaced by 5 minutes (300,000 ms), so the result is
        // always positive.
        return interval > 0 ? interval : 5 * 60 * 1000;
    }

    public static void setRoomSortType(Context context, int sortType) {
        getPrefs(context).edit()
                .putInt("pref_room_sort_type", sortType)
                .commit();
    }

    public static int getRoomSortType(Context context) {
        // Defaults to 3 when no sort type was stored.
        return getPrefs(context).getInt("pref_room_sort_type", 3);
    }

    public static void setLastAutoLogin(Context context, boolean autoLogin) {
        getPrefs(context).edit()
                .putBoolean("pref_last_auto_login", autoLogin)
                .commit();
    }

    public static boolean isLastAutoLogin(Context context) {
        return getBoolean2(context, "pref_last_auto_login", false);
    }

    public static void setLastLang(Context context, String lastLang) {
        // The saved language is what isLanguageChanged compares against; resetPreferences stores
        // an empty string, which makes isLanguageChanged return true.
        getPrefs(context).edit()
                .putString("pref_last_lang", lastLang)
                .commit();
    }

    public static boolean isFileCanDownload(Context context) {
        return getBoolean2(context, "pref_network_file_config_file_can_download", true);
    }

    public static void setAttachFileType(Context context, int kbCurType) {
        getPrefs(context).edit()
                .putInt("kb_cur_type_attach_file", kbCurType)
                .commit();
    }

    public static String getPushToken(Context context) {
        return getString2(context, "pref_network_push_token", "");
    }

    public static void setLoginConfRoomAdmin(Context context, int roomAdmin) {
        getPrefs(context).edit()
                .putInt("pref_login_conf_room_admin", roomAdmin)
                .commit();
    }

    public static void setSupportTrackGps(Context context, int supportTrackGps) {
        getPrefs(context).edit()
                .putInt("pref_network_server_support_track_gps", supportTrackGps)
                .commit();
    }

    public static void setLastPassword(Context context, String lastPassword) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // The password is passed through AES.encrypt before it is stored, and getLastPassword
        // passes the stored text through AES.decrypt.
        editor.putString("pref_last_password", AES.encrypt(lastPassword));
        editor.commit();
    }

    public static void clearLastPassword(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Stores an empty string directly, without AES.encrypt, unlike saveLoginInfo, which stores
        // the encrypted form of whatever it is given.
        editor.putString("pref_last_password", "");
        editor.commit();
    }

    public static String getLastPassword(Context context) {
        String enPassword = getString2(context, "pref_last_password", "");
        return AES.decrypt(enPassword);
    }

    public static boolean isRoomShowTag(Context context) {
        // When the user never chose, the default follows whether the server's API list supports
        // "ROOMTAG2"; an explicit setRoomShowTag value overrides it.
        return getBoolean2(context, "pref_setting_room_show_tag", hasSupportApi(context, "ROOMTAG2"));
    }

    public static void setRoomShowTag(Context context, boolean showTag) {
        getPrefs(context).edit()
                .putBoolean("pref_setting_room_show_tag", showTag)
                .commit();
    }

    public static int getRoomCount(Context context) {
        // The count is kept as a string and cached after the first read; an empty value yields 20.
        if (roomKeyRoomCount == null) {
            roomKeyRoomCount = getString2(context, "pref_app_room_key_room_count", "");
        }
        if (TextUtils.isEmpty(roomKeyRoomCount)) return 20;
        int count = Integer.parseInt(roomKeyRoomCount);
        // Clamps to the range 20 through 100, with values above 100 also falling back to 20: for
        // example, 150 gives 20, 10 gives 20 and 50 stays 50.
        if (count > 100) count = 20;
        if (count < 20) count = 20;
        return count;
    }

    public static void setRoomKeyRoomCount(Context context, String roomKeyRoomCount) {
        getPrefs(context).edit()
                .putString("pref_app_room_key_room_count", roomKeyRoomCount)
                .commit();
        // Replaces the cache directly, so getRoomCount parses the new string on its next call
        // without reading the preferences.
        SessionUtil.roomKeyRoomCount = roomKeyRoomCount;
    }

    public static String getRoomKey(Context context) {
        // The cache is checked against null only, so a stored empty key is cached as "" and not
        // re-read; setRoomKey or clearCache replaces it.
        if (roomKeyCache == null) {
            roomKeyCache = getString2(context, "pref_app_room_key", "");
        }
        return roomKeyCache;
    }

    public static void setRoomKey(Context context, String roomkey) {
        getPrefs(context).edit()
                .putString("pref_app_room_key", roomkey)
                .commit();
        roomKeyCache = roomkey;
    }

    public static int getMaxNumberContact(Context context) {
        return getInt2(context, "pref_network_max_number_contact", 50);
    }

    public static void setMaxNumberContact(Context context, int maxNumberContact) {
        getPrefs(context).edit()
                .putInt("pref_network_max_number_contact", maxNumberContact)
                .commit();
    }

    public static boolean isRequireAnythingAaaBbb(Context context) {
        // This flag decides whether the OTP values in isWhisperSupported and isCloudDiskSupported
        // may override the server config flags; isWebLoginRequired returns the same value.
        return getBoolean2(context, "pref_require_anything_aaa_bbb", false);
    }

    public static void setRequireAnythingAaaBbb(Context context, boolean requireAnythingAaaBbb) {
        getPrefs(context).edit()
                .putBoolean("pref_require_anything_aaa_bbb", requireAnythingAaaBbb)
                .commit();
    }

    public static void setRequireDivisionOneOne(Context context, boolean requireDivisionOneOne) {
        getPrefs(context).edit()
                .putBoolean("pref_require_division_one_one", requireDivisionOneOne)
                .commit();
    }

    public static void setWhisperSupported(Context context, boolean supported) {
        getPrefs(context).edit()
                .putBoolean("pref_server_config_xml_whisper_support", supported)
                .commit();
    }

    public static void setWhisperSupportInMenu(Context context, boolean supported) {
        getPrefs(context).edit()
                .putBoolean("pref_server_config_xml_whisper_support_in_menu", supported)
                .commit();
    }

    public static void setCloudDiskSupported(Context context, boolean supported) {
        getPrefs(context).edit()
                .putBoolean("pref_server_config_xml_clouddisk_support", supported)
                .commit();
    }

    public static void setCloudDiskSupportInMenu(Context context, boolean supported) {
        getPrefs(context).edit()
                .putBoolean("pref_server_config_xml_clouddisk_support_in_menu", supported)
                .commit();
    }

    public static void setWhisperSupportFromOtpLogin(Context context, int supported) {
        // Stored as an int so that a negative value can mean "not set"; isWhisperSupported treats
        // 0 as off and anything above 0 as on.
        getPrefs(context).edit()
                .putInt("pref_server_config_xml_whisper_support_from_otp_login", supported)
                .commit();
    }

    public static void setCloudDiskSupportFromOtp(Context context, int supported) {
        getPrefs(context).edit()
                .putInt("pref_server_config_xml_clouddisk_support_from_otp_login", supported)
                .commit();
    }

    /**
     * Group chats get their own home tab (and the room list is split by member count) when the
     * server config turns it on; off by default.
     */
    public static boolean isGroupChatEnabled(Context context) {
        return getBoolean2(context, "pref_server_config_xml_group_chat_support", false);
    }

    public static boolean isGroupCallSupported(Context context) {
        // Both the server config flag (default false) and the "GROUPSIP3" entry in the API support
        // list are required.
        boolean serverSupport = getBoolean2(context, "pref_server_config_xml_group_call_support", false);
        boolean apiSupported = hasSupportApi(context, "GROUPSIP3");
        return serverSupport && apiSupported;
    }

    public static void setGroupCallSupported(Context context, boolean supported) {
        getPrefs(context).edit()
                .putBoolean("pref_server_config_xml_group_call_support", supported)
                .commit();
    }

    public static boolean isVideoCallHdResolution(Context context) {
        return getBoolean2(context, "pref_video_call_hd_resolution", false);
    }

    public static void setVideoCallHdResolution(Context context, boolean hdResolution) {
        getPrefs(context).edit()
                .putBoolean("pref_video_call_hd_resolution", hdResolution)
                .commit();
    }

    // Hands out ids from a fixed range near Integer.MAX_VALUE, wrapping back to the start
    public static int nextMissCallId(Context context) {
        // The range starts at Integer.MAX_VALUE - 999 = 2,147,482,648. A missing or lower stored
        // value is raised to that start, then incremented, so the first id handed out is
        // 2,147,482,649. Once the incremented value passes Integer.MAX_VALUE - 11 = 2,147,483,636,
        // it wraps to 2,147,482,648, so the increment never comes near int overflow.
        int idMin = Integer.MAX_VALUE - 999;
        int missCallId = getPrefs(context).getInt("pref_sip_miss_call_id", idMin);
        if (missCallId < idMin) missCallId = idMin;
        missCallId++;
        if (missCallId > Integer.MAX_VALUE - 11) {
            missCallId = idMin;
        }
        // The new id is committed before it is returned, so the next call continues from it; two
        // calls racing between the read and the write could get the same id.
        getPrefs(context).edit()
                .putInt("pref_sip_miss_call_id", missCallId)
                .commit();
        return missCallId;
    }

    private static String getString2(Context context, String key, String defaultValue) {
        // Each of these private readers forwards to getPrefs, so reads made before initPrefs still
        // work through the lazily created handle.
        return getPrefs(context).getString(key, defaultValue);
    }

    private static long getLong2(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    private static int getInt2(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    private static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setFileTransferByWeb(Context context, int msgFileTransferByWeb) {
        getPrefs(context).edit()
                .putInt("pref_network_server_transfer_file_by_web", msgFileTransferByWeb)
                .commit();
    }

    public static boolean isFileTransferByWeb(Context context) {
        // Only an exact stored value of 1 counts as true; 0, the default, and any other number
        // such as 2 give false.
        int msgFileTransferByWeb = getInt2(context, "pref_network_server_transfer_file_by_web", 0);
        return msgFileTransferByWeb == 1;
    }

    public static boolean isShowOnlineUserOnly(Context context) {
        return getBoolean2(context, "pref_app_setting_show_online_user_only", false);
    }

    public static void setShowOnlineUserOnly(Context context, boolean showEnabled) {
        getPrefs(context).edit()
                .putBoolean("pref_app_setting_show_online_user_only", showEnabled)
                .commit();
    }

    public static int getVibrationModePushIncoming(Context context) {
        // Defaults to 1 when nothing was stored by setVibrationModePushIncoming.
        return getInt2(context, "pref_app_vibration_mode_push_incoming", 1);
    }

    public static void setPopupAllowed(Context context, boolean value) {
        getPrefs(context).edit()
                .putBoolean("pref_allow_popup", value)
                .commit();
    }

    public static boolean isPopupAllowed(Context context) {
        return getBoolean2(context, "pref_allow_popup", true);
    }

    public static int getUriId(Context context) {
        // Defaults to -1 when unset; getServerInfo appends this id to the servers content URI to
        // pick the server row.
        return getInt2(context, "pref_network_uri_id", -1);
    }

    public static void setUriId(Context context, int uriId) {
        getPrefs(context).edit()
                .putInt("pref_network_uri_id", uriId)
                .commit();
    }

    public static void setLastUpdateModInfo(Context context, long value) {
        getPrefs(context).edit()
                .putLong("pref_network_last_update_mod_info", value)
                .commit();
    }

    public static long getLastUpdateModInfo(Context context) {
        return getLong2(context, "pref_network_last_update_mod_info", 0);
    }

    public static void setNewAuthKey(Context context, String newAuthKey) {
        getPrefs(context).edit()
                .putString("pref_acc_new_auth_key", newAuthKey)
                .commit();
    }

    public static String getNewAuthKey(Context context) {
        // When the key was never written, this returns the key's own name as the value rather than
        // an empty string.
        return getString2(context, "pref_acc_new_auth_key", "pref_acc_new_auth_key");
    }

    public static long getLastUpdate(Context context) {
        return getLong2(context, "pref_network_last_update", 0);
    }

    public static long getLastFavouriteUpdate(Context context) {
        return getLong2(context, "pref_network_last_favourite_update", 0);
    }

    public static int getServerVersion(Context context) {
        // Cached as a string and reloaded only when null or empty; an unset preference gives the
        // default 1.
        if (TextUtils.isEmpty(serverVersionCache)) {
            serverVersionCache = "" + getInt2(context, "pref_network_server_version", 1);
        }
        return Integer.parseInt(serverVersionCache);
    }

    public static void setServerVersion(Context context, int serverVersion) {
        // The cache is updated first, so getServerVersion returns the new value without reading
        // the preferences.
        serverVersionCache = "" + serverVersion;
        getPrefs(context).edit()
                .putInt("pref_network_server_version", serverVersion)
                .commit();
    }

    public static int getChatImageQuality(Context context) {
        return getPrefs(context).getInt("pref_chat_quality_image_type", 50);
    }

    public static void setChatImageQuality(Context context, int type) {
        getPrefs(context).edit()
                .putInt("pref_chat_quality_image_type", type)
                .commit();
    }

    public static void setSaveHistory(Context context, int value) {
        getPrefs(context).edit()
                .putLong("pref_acc_save_history", value)
                .commit();
    }

    public static boolean isShowedGpsRequire(Context context) {
        return getBoolean2(context, "pref_acc_already_showed_gps_require", false);
    }

    public static void clearUserData(Context context) {
        // Storing 0 minutes makes setGpsIntervalMinutes write its 5-minute default, and
        // setDebugMode(false) also resets the cached flag to "0".
        setGpsIntervalMinutes(context, 0);
        setDebugMode(context, false);
        GlobalMessenger.resetRatioCache(context);
        AuthSession.getInstance(context).setLockPending(true);
        AuthSession.getInstance(context).setLastActiveTime(-1L);
        setRoomListLastUpdate(context, 0);
        // Clears the remembered domain and username and turns auto login off; the password slot
        // receives the encrypted form of an empty string.
        saveLoginInfo(context, "", "", "", false);
        setCurrentHttpUserListLastUpdate(context, 0);
        com.miraria.globalmessenger.ImageHelper.clearCache(context);
        com.miraria.globalmessenger.ImageHelper.clearDownloads(context);
        com.miraria.globalmessenger.FileStorage.clearStorage(context);
        // The method ends by clearing image caches, downloads and file storage, then cancels every
        // notification this app has posted.
        NotificationManagerCompat.from(context).cancelAll();
    }

    public static void resetPreferences(Context context) {
        // Zeroing the last stamps means hasPendingUpdates reports pending work for any current
        // stamp above 0.
        setLastFavouriteUpdate(context, 0);
        setLastUpdate(context, 0);
        setLastUpdateModInfo(context, 0);
        setLastLang(context, "");
        // Goes through setRoomKey so the cached room key is emptied together with the stored one.
        setRoomKey(context, "");
        // Empties both session keys, so isLoggedIn returns false from here on.
        saveSessionKeys(context, "", "");
        PreferenceStore.setGpsEnabled(context, false);
        SessionUtil.setShowedGpsError(context, false);
        SessionUtil.setShowedGpsRequire(context, false);
        SessionUtil.setLoginConfRoomAdmin(context, 0);
        // The room list stamp is reset only when it holds a negative value; a stamp of 0 or above
        // is left as it is.
        if (getRoomListLastUpdate(context) < 0) {
            setRoomListLastUpdate(context, 0);
        }
        setCurrentHttpUserListLastUpdate(context, 0);
        PreferenceStore.setShortCuts(context, new ShortCutsResponse());
        LocationHelper.getInstance().warmUp(context);
        ChatDataAccess.getInstance().resetBookmarkList(context);
        ChatDataAccess.getInstance().clearMessageFileList(context);
        NotificationStore.getInstance().clearAll(context);
    }

    public static void resetSyncState(Context context) {
        // Resets the GPS interval to its 5-minute default, turns debug mode off and zeroes the two
        // list stamps, without touching login or session keys.
        setGpsIntervalMinutes(context, 0);
        setDebugMode(context, false);
        setRoomListLastUpdate(context, 0);
        setCurrentHttpUserListLastUpdate(context, 0);
    }

    public static void saveLoginInfo(Context context, String domain, String username, String password, boolean autoLogin) {
        // All four login fields go into a single commit; the password is run through AES.encrypt,
        // as in setLastPassword.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pref_last_domain", domain);
        editor.putString("pref_last_username", username);
        editor.putString("pref_last_password", AES.encrypt(password));
        editor.putBoolean("pref_last_auto_login", autoLogin);
        editor.commit();
    }

    public static void upgradePreferences(Context context) {
        // Each migration below is gated on the version code stored by the previous run, and the
        // gates are independent, so one upgrade across several versions runs every step that
        // applies.
        int currentVersionCode = GlobalMessenger.getVersionCode(context);
        int lastVersionCode = getLastVersionCode(context);
        boolean isMoffice = GlobalMessenger.isMofficeBuild(context);
        Logger2.log("Preferences", "moffice app is " + isMoffice);
        // The threshold for the sound migration depends on the build type: 12 for one build and 31
        // for the other.
        int updateTothisVersion = isMoffice ? 12 : 31;

        if (lastVersionCode < updateTothisVersion) {
            Logger2.log("Preferences", "Upgrade setting for version from " + lastVersionCode + " to " + updateTothisVersion);
            Logger2.log("Preferences", "From version " + updateTothisVersion + " => Setting up for use the new setting page");
            // Turns off the system-sound option and copies the device's current default
            // notification sound into the custom URI; if looking it up throws, the custom URI is
            // set to an empty string.
            SessionUtil.setSoundUseSystemSetting(context, false);
            try {
                Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                SessionUtil.setCustomRingtoneUri(context, defaultUri == null ? "" : defaultUri.toString());
            } catch (Exception ex) {
                SessionUtil.setCustomRingtoneUri(context, "");
            }
        }

        // Older versions stored the password in plain text; re-save it encrypted
        if (lastVersionCode < 79) {
            // Reads the raw stored string and saves it again through setLastPassword; because the
            // version code is recorded at the end, this runs once per install rather than
            // encrypting an already encrypted value a second time.
            String lastPassword = getString2(context, "pref_last_password", "");
            SessionUtil.setLastPassword(context, lastPassword);
        }

        if (lastVersionCode < 97) {
            Uri testUri = com.miraria.globalmessenger.provider.Account.accountsUri.buildUpon().appendQueryParameter("ENCRYPT_PASSWORD", "true").build();
            // The update is sent to the accounts content URI with the query parameter
            // ENCRYPT_PASSWORD=true, null values and no selection.
            context.getContentResolver().update(testUri, null, null, null);
        }

        // Recording the current version last means that if a step above throws, the stored version
        // stays old and the migrations run again on the next start.
        SessionUtil.setLastVersionCode(context, currentVersionCode);
    }

    public static ServerAddress getServerInfo(Context context) {
        // Looks up the server row selected by getUriId through the content resolver. Any
        // exception, a missing row or a null cursor yields null, and the cursor is always closed
        // in finally.
        Cursor data = null;
        try {
            int uriId = getUriId(context);
            Uri combinedUri = Uri.withAppendedPath(com.miraria.globalmessenger.provider.Account.serversUri, "" + uriId);
            data = context.getContentResolver().query(combinedUri, null, null, null, null);
            if (data != null) {
                if (data.moveToFirst()) {
                    // Builds the address string as hostname, a bar, the IP, a colon and the port,
                    // using Locale.ENGLISH so the port number is formatted with ASCII digits
                    // whatever the device locale is.
                    String serverApi = String.format(Locale.ENGLISH, "%s|%s:%d",
                            data.getString(data.getColumnIndex("sHostName")),
                            data.getString(data.getColumnIndex("sIP")),
                            data.getInt(data.getColumnIndex("sport"))
                    );
                    if (TextUtils.isEmpty(serverApi)) return null;
                    try {
                        // The remaining columns set the server type, the SSL flag, the zip flag
                        // and the SSL port; an exception while building or filling the address
                        // makes the method return null.
                        ServerAddress serverAddress = new ServerAddress(serverApi);
                        serverAddress.setType(data.getInt(data.getColumnIndex("sVersion")));
                        serverAddress.setSsl(data.getInt(data.getColumnIndex("sSSL")));
                        serverAddress.setZip(data.getInt(data.getColumnIndex("sZip")));
                        serverAddress.setSslPort(data.getInt(data.getColumnIndex("sSSLPort")));
                        return serverAddress;
                    } catch (Exception ex) {
                    }
                    return null;
                }
            }
        } catch (Exception ex) {
        } finally {
            // Closing here covers every exit, including the early returns and a swallowed
            // exception.
            if (data != null) {
                data.close();
                data = null;
            }
        }
        return null;
    }

    /*
     * The screens and requests read the same stored values under their own names: the login auth
     * key the server gave, the groupware session pair (mail key and session) and the last login.
     */
    public static String getLoginKey(Context context) {
        // Login key and auth key both read pref_acc_new_auth_key, so they share getNewAuthKey's
        // fallback of the key name when unset.
        return getNewAuthKey(context);
    }

    public static String getAuthKey(Context context) {
        return getNewAuthKey(context);
    }

    public static String getMailKey(Context context) {
        return getHMailKey(context);
    }

    public static String getSessionKey(Context context) {
        return getMirariaSession(context);
    }

    public static String getSessionId(Context context) {
        return getMirariaSession(context);
    }

    public static String getSessionToken(Context context) {
        return getMirariaSession(context);
    }

    public static String getSessionCookie(Context context) {
        return getMirariaSession(context);
    }

    public static String getGroupwareSession(Context context) {
        return getMirariaSession(context);
    }

    public static String getSession(Context context) {
        return getMirariaSession(context);
    }

    public static String getUserToken(Context context) {
        return getMirariaSession(context);
    }

    public static String getCloudDiskKey(Context context) {
        return getMirariaSession(context);
    }

    public static void saveCredentials(Context context, String hMail, String session) {
        // All of these setters store the same mail key and session pair through saveSessionKeys in
        // one commit, so any of them makes isLoggedIn true when both values are non-empty.
        saveSessionKeys(context, hMail, session);
    }

    public static void setSession(Context context, String hMail, String session) {
        saveSessionKeys(context, hMail, session);
    }

    public static void saveGroupwareSession(Context context, String hMail, String session) {
        saveSessionKeys(context, hMail, session);
    }

    public static void setSessionInfo(Context context, String hMail, String session) {
        saveSessionKeys(context, hMail, session);
    }

    public static void setSessionCredentials(Context context, String hMail, String session) {
        saveSessionKeys(context, hMail, session);
    }

    public static void updateSessionInfo(Context context, String hMail, String session) {
        saveSessionKeys(context, hMail, session);
    }

    public static void clearSessionData(Context context) {
        // Writing empty strings to both keys is what makes isLoggedIn return false.
        saveSessionKeys(context, "", "");
    }

    public static String getUserId(Context context) {
        // User id, last user id and account name all return the username saved by saveLoginInfo.
        return getLastUsername(context);
    }

    public static String getLastUserId(Context context) {
        return getLastUsername(context);
    }

    public static String getAccountName(Context context) {
        return getLastUsername(context);
    }

    public static String getDomain(Context context) {
        return getLastDomain(context);
    }

    public static String getPassword(Context context) {
        // Returns the decrypted form of the stored password through getLastPassword.
        return getLastPassword(context);
    }

    /**
     * Drops the values kept in memory (SIP configuration, API support, privilege data, permission
     * list, room key and count, debug mode, server version), so each is read again from the
     * preferences on its next use.
     */
    public static void clearCache(Context context) {
        // Only the in-memory copies are dropped; the preferences handle and the stored values stay
        // as they are.
        voiceIPServer = null;
        apiSupport = null;
        privilegeData = null;
        permissionSaveModelList = null;
        roomKeyCache = null;
        roomKeyRoomCount = null;
        debugModeCache = null;
        serverVersionCache = null;
    }

    /** The SIP (voice over IP) switch of the server's SIP configuration. */
    public static boolean isSipEnabled(Context context) {
        // When no SIP configuration is stored, this asks a freshly created VoiceIPServer for the
        // flag.
        return getVoiceIPServer(context).isSipEnable();
    }

    /** Marks the application logged in or not (see GlobalMessenger#setLoggedIn). */
    public static void setLoggedIn(Context context, boolean loggedIn) {
        ((GlobalMessenger) context.getApplicationContext()).setLoggedIn(loggedIn);
    }

    /** Brings the user list's last-synced stamp up to its current stamp. */
    public static void updateSyncTime(Context context) {
        syncLastUpdate(context);
    }

    /** The login id the server gave this login. */
    public static void setLoginId(Context context, String loginId) {
        getPrefs(context).edit()
                .putString("pref_login_id", loginId)
                .commit();
    }

    public static String getLoginId(Context context) {
        // Empty string when setLoginId has never been called.
        return getString2(context, "pref_login_id", "");
    }

    /** The server's time of this login. */
    public static void setLastLoginTime(Context context, long time) {
        getPrefs(context).edit()
                .putLong("pref_last_login_time", time)
                .commit();
    }

    public static long getLastLoginTime(Context context) {
        // Defaults to 0 when no login time was stored.
        return getLong2(context, "pref_last_login_time", 0);
    }

    public static void savePassword(Context context, String password) {
        setLastPassword(context, password);
    }

    public static boolean isAutoLogin(Context context) {
        return isLastAutoLogin(context);
    }

    public static void clearLoginInfo(Context context) {
        // Clears only the stored password; the domain, username and auto-login flag saved by
        // saveLoginInfo are kept.
        clearLastPassword(context);
    }

    public static ServerAddress getServerAddress(Context context) {
        return getServerInfo(context);
    }

    public static boolean isWebLoginRequired(Context context) {
        // Returns the same flag that lets OTP values override the whisper and cloud disk settings.
        return isRequireAnythingAaaBbb(context);
    }

    public static void setCurrentRoomKey(Context context, String roomKey) {
        // Goes through setRoomKey, so the cached room key is replaced as well.
        setRoomKey(context, roomKey);
    }

    public static boolean isNewMessageSoundEnabled(Context context) {
        return isPushIncomingSoundEnabled(context);
    }

    public static boolean isShowCloudDiskAsAttachMenu(Context context) {
        // Reads the menu flag alone and defaults to false when it is unset, without the support
        // flag or the OTP override that isCloudDiskSupported applies to the same key.
        return getBoolean2(context, "pref_server_config_xml_clouddisk_support_in_menu", false);
    }

    public static String getServerName(Context context) {
        return getLastDomain(context);
    }

    /**
     * The scheme of the company's web servers: https when the messenger server is reached over SSL.
     */
    public static String getProtocol(Context context) {
        ServerAddress server = getServerInfo(context);
        // A null result from getServerInfo, whether there is no row or a query error, gives
        // "http".
        return server != null && server.hasSsl() ? "https" : "http";
    }
}
