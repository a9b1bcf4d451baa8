/*
 * Plays preloaded sound resources and stops each one three seconds after it starts. A resource
 * plays only after loadSound has registered it. setMuted affects later calls only; it does not
 * stop sounds already playing.
 */
package app.messenger;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.SparseIntArray;

public class SipNotifier {
    private SparseIntArray streamIds;
    private SoundPool soundPool;
    private Handler handler;
    private boolean muted;

    public SipNotifier() {
        streamIds = new SparseIntArray();
        // new Handler() binds to the calling thread's Looper, so the delayed stops run on the
        // thread that built the notifier.
        handler = new Handler();
        muted = false;

        // Both branches allow two sounds at once on the music stream: API 21 and later use the
        // builder, older versions the constructor.
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(2);
            AudioAttributes.Builder attr = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attr.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
    }

    private void stopSoundLater(final int streamId) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.stop(streamId);
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSound(Context context, int resourceId) {
        // Stores the sound ID that load returns under the resource ID. Loading the same resource
        // again replaces the entry.
        streamIds.put(resourceId, soundPool.load(context, resourceId, 1));
    }

    public void playSound(int resourceId) {
        if (muted) {
            return;
        }
        if (streamIds.indexOfKey(resourceId) < 0) {
            return;
        }
        // Plays at full volume on both channels, priority 1, no looping, normal rate.
        int streamId = soundPool.play(streamIds.get(resourceId), 1, 1, 1, 0, 1);
        stopSoundLater(streamId);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
