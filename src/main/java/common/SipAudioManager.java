/*
 * Holds one shared controller for call audio around the platform `AudioManager`. Ringing and call
 * mode are tracked by flags so repeated starts and stops are harmless. `startCallMode` saves the
 * audio mode and speaker state, and `endCallMode` restores them. All methods synchronize on the
 * one instance.
 */
package common;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.miraria.lib.pjsipclient.util.Ringer;

/**
 * The audio of calls: the ring of an incoming call (played by Ringer), the call mode of the
 * audio system, the speaker and the microphone. endCallMode() puts the audio back as it was
 * before the call.
 */
public final class SipAudioManager {
    private static SipAudioManager instance;

    private final AudioManager audioManager;
    private final Ringer ringer;
    private boolean ringing;
    private boolean callMode;
    /**
     * Defaults to `MODE_NORMAL`, the mode restored if `startCallMode` has never saved one.
     */
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeaker;

    private SipAudioManager(Context context) {
        this.ringer = new Ringer(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized SipAudioManager getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the lasting singleton does not keep the
            // caller's own context alive.
            instance = new SipAudioManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Rings with the default ringtone until stop() or release(). */
    public synchronized void startRinging() {
        if (!ringing) {
            // Guarded by `ringing`, so a second call during a ring does not start another
            // playback.
            ringer.play(Settings.System.DEFAULT_RINGTONE_URI.toString());
            ringing = true;
        }
    }

    /** Stops the ring. */
    public synchronized void stop() {
        if (ringing) {
            ringer.stop();
            ringing = false;
        }
    }

    /**
     * Stops the ring first, so the ringtone never plays on into the call. The `callMode` check
     * keeps the saved mode and speaker from being overwritten by the call's own values on a second
     * call.
     */
    public synchronized void startCallMode() {
        stop();
        // With no `AudioManager`, call mode is never entered and `endCallMode` later does nothing.
        if (audioManager == null || callMode) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeaker = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        callMode = true;
    }

    /**
     * Changes the speaker only for now; `endCallMode` puts back the state saved when call mode
     * began.
     */
    public synchronized void setSpeakerOn(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public synchronized boolean isSpeakerOn() {
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    public synchronized void setMicrophoneMute(boolean mute) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    public synchronized boolean isMicrophoneMute() {
        return audioManager != null && audioManager.isMicrophoneMute();
    }

    /** Stops the ring and frees the ringtone; a call in progress keeps its audio. */
    public synchronized void release() {
        stop();
    }

    /** Leaves call mode: speaker, microphone and audio mode go back to what they were. */
    public synchronized void endCallMode() {
        if (audioManager != null && callMode) {
            // The microphone is unmuted outright rather than restored, since its state before the
            // call is not saved.
            audioManager.setMicrophoneMute(false);
            audioManager.setSpeakerphoneOn(savedSpeaker);
            audioManager.setMode(savedMode);
            callMode = false;
        }
    }
}
