/*
 * Turns stored sound preferences from SessionUtil and the ringer mode reported by
 * NotificationModeProvider into either a label for settings screens or a SoundSettings snapshot.
 * The custom ringtone preference holds either a ringtone URI string or one of the markers "silent"
 * and "vibration". getSoundSummary and loadSoundSettings both check the use-system-setting flag
 * first, then the ringer mode and the custom value.
 */
package com.miraria.globalmessenger.util;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.miraria.bravotalk.R;

import app.messenger.NotificationModeProvider;

public final class SoundPrefs {

    /**
     * Ringer values 0 and 1 equal AudioManager.RINGER_MODE_SILENT and RINGER_MODE_VIBRATE. For
     * example, ringer 2 with the custom value "vibration" returns the vibration label, while
     * ringer 2 with a URI returns that ringtone's name.
     */
    public static String getSoundSummary(Context context) {
        if (SessionUtil.isSoundUseSystemSetting(context)) {
            return context.getString(R.string.sound_setting_use_system_setting);
        }
        final int ringerMode = NotificationModeProvider.getRingerMode(context);
        if (ringerMode == 0) {
            return context.getString(R.string.sound_setting_silent);
        }
        final String customUri = SessionUtil.getCustomRingtoneUri(context);
        if ("silent".equals(customUri)) {
            return context.getString(R.string.sound_setting_silent);
        }
        if ("vibration".equals(customUri)) {
            return context.getString(R.string.sound_setting_vibration);
        }
        if (ringerMode == 1) {
            return context.getString(R.string.sound_setting_vibration);
        }
        // A parse failure passes a null URI on to getRingtoneName.
        Uri ringtoneUri;
        try {
            ringtoneUri = Uri.parse(customUri);
        } catch (Exception ignored) {
            ringtoneUri = null;
        }
        return NotificationModeProvider.getRingtoneName(context, ringtoneUri);
    }

    /**
     * Names the custom ringtone regardless of the system-setting flag or the ringer mode.
     */
    public static String getRingtoneTitle(Context context) {
        final String customUri = SessionUtil.getCustomRingtoneUri(context);
        Uri ringtoneUri;
        try {
            ringtoneUri = Uri.parse(customUri);
        } catch (Exception ignored) {
            ringtoneUri = null;
        }
        return NotificationModeProvider.getRingtoneName(context, ringtoneUri);
    }

    public static SoundSettings loadSoundSettings(Context context) {
        final SoundSettings settings = new SoundSettings();
        final int ringerMode = SessionUtil.getVibrationModePushIncoming(context);
        final boolean pushSoundEnabled = SessionUtil.isPushIncomingSoundEnabled(context);
        final boolean useSystemSetting = SessionUtil.isSoundUseSystemSetting(context);
        final int appRingerMode = NotificationModeProvider.getRingerMode(context);
        settings.ringerMode = ringerMode;
        settings.pushSoundEnabled = pushSoundEnabled;
        settings.useSystemSetting = useSystemSetting;
        // hasRingtone and notify stay at their default false here, so isSoundEnabled and
        // shouldVibrate both report false; isUsingSystemSetting is what marks this case.
        if (useSystemSetting) {
            settings.ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            return settings;
        }
        if (appRingerMode == AudioManager.RINGER_MODE_SILENT) {
            settings.hasRingtone = false;
            settings.notify = false;
            settings.ringtoneUri = null;
            return settings;
        }
        // In vibrate mode a notification is allowed unless the custom value is "silent", but no
        // ringtone is ever played.
        if (appRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            final String customUri = SessionUtil.getCustomRingtoneUri(context);
            settings.hasRingtone = false;
            settings.notify = !"silent".equals(customUri);
            settings.ringtoneUri = null;
            return settings;
        }
        final String customUri = SessionUtil.getCustomRingtoneUri(context);
        // Both markers mean no ringtone, but only "silent" stops notifying, so "vibration" gives
        // hasRingtone false and notify true.
        settings.hasRingtone = !customUri.equals("silent") && !customUri.equals("vibration");
        settings.notify = !"silent".equals(customUri);
        Uri ringtoneUri;
        try {
            ringtoneUri = Uri.parse(SessionUtil.getCustomRingtoneUri(context));
        } catch (Exception ignored) {
            ringtoneUri = null;
        }
        settings.ringtoneUri = ringtoneUri;
        return settings;
    }

    public static class SoundSettings {
        private boolean hasRingtone;
        private boolean notify;
        private Uri ringtoneUri;
        private boolean pushSoundEnabled;
        private int ringerMode;
        private boolean useSystemSetting;

        /**
         * True only when a ringtone is set and push sound is enabled.
         */
        public boolean isSoundEnabled() {
            return hasRingtone && pushSoundEnabled;
        }

        public boolean isUsingSystemSetting() {
            return useSystemSetting;
        }

        /**
         * ringerMode holds the push-incoming vibration preference: 0 means never, 1 means always,
         * and 3 means only while the app ringer mode is vibrate. Any other value, or notify being
         * false, gives false; for example, 3 with RINGER_MODE_NORMAL returns false.
         */
        public boolean shouldVibrate(Context context) {
            if (!notify) {
                return false;
            }
            if (ringerMode == 0) {
                return false;
            }
            if (ringerMode == 1) {
                return true;
            }
            if (ringerMode == 3) {
                final int appRingerMode = NotificationModeProvider.getRingerMode(context);
                if (appRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    return true;
                }
            }
            return false;
        }

        public Uri getRingtoneUri() {
            return ringtoneUri;
        }
    }
}
