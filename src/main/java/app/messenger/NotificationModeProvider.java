/*
 * Static helpers over AudioManager and RingtoneManager for the sound settings. getMode simply
 * forwards to getRingerMode. getCustomSounds walks the notification-ringtone cursor and builds the
 * SoundItem list that NotificationDialogFragment shows. Any exception during that walk yields the
 * list built so far instead of propagating.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The device's ringer state and notification sounds, for the notification and sound settings.
 * Modes follow AudioManager: 0 silent, 1 vibrate, 2 normal.
 */
public final class NotificationModeProvider {

    private NotificationModeProvider() {
    }

    public static int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service, normal mode is assumed instead of failing.
        return audioManager != null ? audioManager.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
    }

    /** The notification mode the app follows: the ringer mode of the device. */
    public static int getMode(Context context) {
        return getRingerMode(context);
    }

    /** The title of a ringtone, or "" when the URI names none. */
    public static String getRingtoneName(Context context, Uri ringtoneUri) {
        if (ringtoneUri == null) {
            return "";
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        // An unresolvable URI can give a null Ringtone; that becomes "", the same as a null URI.
        return ringtone != null ? ringtone.getTitle(context) : "";
    }

    /** The notification sounds of the device, each with its URI as value. */
    public static ArrayList<SoundItem> getCustomSounds(Context context) {
        ArrayList<SoundItem> sounds = new ArrayList<>();
        RingtoneManager manager = new RingtoneManager(context);
        // Limits the list to notification sounds, not ringtones or alarms.
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = null;
        try {
            cursor = manager.getCursor();
            while (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // The manager builds the URI for the cursor's current row position.
                Uri uri = manager.getRingtoneUri(cursor.getPosition());
                // Rows without a URI are left out, so every item's value is non-null.
                if (uri != null) {
                    sounds.add(new SoundItem(title, uri.toString()));
                }
            }
        } catch (Exception e) {
            // A device without a ringtone provider simply has no custom sounds.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sounds;
    }

    /** One choice of the sound list: a title and the stored value ("silent", "vibration" or a URI). */
    public static class SoundItem {
        private final String title;
        private final String value;

        public SoundItem(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }

        /** Items are equal when their values are. */
        @Override
        public boolean equals(Object o) {
            // Titles are ignored, so two items with the same URI but different titles are equal.
            return o instanceof SoundItem && value != null && value.equals(((SoundItem) o).value);
        }

        @Override
        public int hashCode() {
            // Hashes the value only, matching equals.
            return value != null ? value.hashCode() : 0;
        }
    }
}
