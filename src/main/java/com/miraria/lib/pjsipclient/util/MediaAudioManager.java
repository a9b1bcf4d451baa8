/*
 * Switches device audio into and out of call mode and records that switch in the isSavedAudioState
 * flag, kept in private SharedPreferences. The flag stops call mode from being applied twice and
 * lets it be undone only when it was applied. applyCallAudio sets communication mode, mutes the
 * notification, alarm, music, ring and system streams, and sets the flag. restoreAudio returns to
 * normal mode, unmutes those streams and clears the flag. endAudioSession chains speaker off,
 * ringing stop, restore, tone stop and a final unmute. Speaker and Bluetooth SCO routing are kept
 * apart: turning the speaker on stops SCO, and SCO is started only while the speaker is off.
 */
package com.miraria.lib.pjsipclient.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import java.lang.reflect.Method;

public class MediaAudioManager {

    private RingtoneController routeHelper;
    private ToneLooper toneLooper = new ToneLooper();
    private AudioManager audioManager;
    /**
     * Backing store for the isSavedAudioState flag, in the "PJSIP_MediaManager" preferences file.
     */
    SharedPreferences prefs;
    /**
     * Last state chosen by toggleSpeaker. isSpeakerOn returns this value, while isSpeakerphoneOn
     * asks AudioManager for the current state.
     */
    private boolean speakerOn;

    public MediaAudioManager(Context context) {
        prefs = context.getSharedPreferences("PJSIP_MediaManager", Context.MODE_PRIVATE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        routeHelper = new RingtoneController(context);
    }

    /**
     * Skips the commit when the flag is already false.
     */
    private synchronized void clearSavedAudioState() {
        boolean isSavedAudioState = prefs.getBoolean("isSavedAudioState", false);
        if (!isSavedAudioState) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSavedAudioState", false);
        editor.commit();
    }

    /**
     * False when the device has no default Bluetooth adapter. Otherwise true only when the headset
     * profile reports a connected device.
     */
    public static boolean isBluetoothScoConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    private synchronized void saveAudioState() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSavedAudioState", true);
        editor.commit();
    }

    public ToneLooper getToneLooper() {
        return toneLooper;
    }

    /**
     * The flag check makes a second call a no-op until restoreAudio clears it. Because muteAll
     * starts with ensureBluetoothSco, a connected headset gets SCO here unless the speaker is on.
     */
    public synchronized void applyCallAudio() {
        boolean isSavedAudioState = prefs.getBoolean("isSavedAudioState", false);
        if (isSavedAudioState) return;

        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        muteAll();
        saveAudioState();
    }

    public synchronized boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }


    /**
     * On API 23 and later, streams are unmuted only when the ringer mode is normal, so in silent
     * or vibrate mode they stay muted. Older versions unmute unconditionally with setStreamMute.
     */
    public synchronized void unmuteAudio(boolean stopBluetoothSco) {
        if (stopBluetoothSco)
            stopBluetoothSco();
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                int flags = 0;
                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, flags);
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, flags);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, flags);
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, flags);
                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, flags);
            }
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        }
    }

    /**
     * Null means not yet determined. setEarpieceSupported can preset the value or reset it to null
     * to force a new check.
     */
    private Boolean earpieceSupported;

    /**
     * Checks whether the voice call stream is routed to an earpiece; the result is cached.
     */
    public boolean isEarpieceAvailable() {
        if (earpieceSupported != null) return earpieceSupported;

        // On API 28 and later an earpiece is assumed without probing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            earpieceSupported = true;
            return earpieceSupported;
        } else {
            try {
                // Compatibility test
                Method method = AudioManager.class.getMethod("getDevicesForStream", int.class);
                // Both the method and the constant are looked up by reflection. If either lookup
                // fails, the error is logged and false is returned without caching, so the next
                // call probes again.
                int device = AudioManager.class.getField("DEVICE_OUT_EARPIECE").getInt(null);

                // Bitmask test: true only when every bit of the earpiece device constant is set in
                // the voice-call stream's device mask.
                earpieceSupported = (((Integer) method.invoke(audioManager, AudioManager.STREAM_VOICE_CALL) & device) == device);
                return earpieceSupported;
            } catch (Throwable t) {
                Logger2.error("Compatibility", "Error while checking earpiece! ", t);
                return false;
            }
        }
    }

    public synchronized void resetAudioRoute() {
        routeHelper.stopRinging();
    }

    /**
     * Starts SCO only when a headset is connected, SCO is not already on and the speaker is off.
     */
    public void ensureBluetoothSco() {
        if (isBluetoothScoConnected()) {
            boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            if (!audioManager.isBluetoothScoOn() && !isSpeakerphoneOn) {
                audioManager.startBluetoothSco();
            }
        }
    }

    public synchronized void unmuteAll() {
        unmuteAudio(true);
    }

    /**
     * On API 23 and later, FLAG_REMOVE_SOUND_AND_VIBRATE is passed with each mute. Older versions
     * use setStreamMute.
     */
    public synchronized void muteAll() {
        ensureBluetoothSco();
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, flags);
            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, flags);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, flags);
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, flags);
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, flags);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
            audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            audioManager.setStreamMute(AudioManager.STREAM_RING, true);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        }
    }

    /**
     * A no-op unless applyCallAudio set the flag. Because unmuteAll passes true, any active SCO
     * link is stopped here as well.
     */
    public synchronized void restoreAudio() {
        boolean isSavedAudioState = prefs.getBoolean("isSavedAudioState", false);
        if (!isSavedAudioState) return;

        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        unmuteAll();
        clearSavedAudioState();
    }

    /**
     * Flips the live speaker state rather than the cached field. For example, when the speaker is
     * on and a headset is connected, the speaker goes off and SCO starts. The other way, SCO
     * stops. The microphone is unmuted on every toggle.
     */
    public synchronized boolean toggleSpeaker() {
        boolean newSpeakerState = !audioManager.isSpeakerphoneOn();
        speakerOn = newSpeakerState;

        audioManager.setSpeakerphoneOn(newSpeakerState);
        if (!newSpeakerState) {
            if (isBluetoothScoConnected()) {
                audioManager.startBluetoothSco();
            }
        } else {
            if (isBluetoothScoConnected()) {
                audioManager.stopBluetoothSco();
            }
        }
        audioManager.setMicrophoneMute(false);
        return newSpeakerState;
    }


    /**
     * The speaker is turned off before the restore. The final unmuteAll also covers sessions where
     * the flag was never set, since restoreAudio then returns early.
     */
    public synchronized void endAudioSession() {

        audioManager.setSpeakerphoneOn(false);
        resetAudioRoute();
        restoreAudio();

        toneLooper.stopTone();
        unmuteAll();
    }

    public void stopBluetoothSco() {
        if (audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Mutes and then unmutes the streams with SCO left running. The mode and the saved flag are
     * not changed.
     */
    public synchronized void shutdown() {
        muteAll();
        unmuteAudio(false);
        routeHelper.stopRinging();
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setEarpieceSupported(Boolean earpieceSupported) {
        this.earpieceSupported = earpieceSupported;
    }
}
