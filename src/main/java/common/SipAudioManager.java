package common;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The audio of calls: the ring of an incoming call, the call mode of the audio system, the
 * speaker and the microphone. release() puts everything back as it was before the call.
 */
public final class SipAudioManager {
    private static SipAudioManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private Ringtone ringtone;
    private boolean callMode;
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeaker;

    private SipAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized SipAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new SipAudioManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Rings with the default ringtone until stop() or release(). */
    public synchronized void startRinging() {
        if (ringtone != null && ringtone.isPlaying()) {
            return;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = uri != null ? RingtoneManager.getRingtone(context, uri) : null;
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /** Stops the ring. */
    public synchronized void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public synchronized void startCallMode() {
        stop();
        if (audioManager == null || callMode) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeaker = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        callMode = true;
    }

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

    /** Stops the ring and leaves call mode. */
    public synchronized void release() {
        stop();
        if (audioManager != null && callMode) {
            audioManager.setMicrophoneMute(false);
            audioManager.setSpeakerphoneOn(savedSpeaker);
            audioManager.setMode(savedMode);
            callMode = false;
        }
    }
}
