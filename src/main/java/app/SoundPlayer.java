/*
 * Keeps a single MediaPlayer behind a lazily created singleton, so each play() first tears down
 * whatever is sounding and then builds, prepares and starts a fresh player for the given URI. The
 * player field is shared by play(), stop() and the completion callback, and all three lock on the
 * SoundPlayer. A finished sound therefore clears the field only if it is still the current one.
 */
package app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one sound at a time, for previewing a ringtone chosen in the settings. play() stops the
 * sound before it; stop() ends playback and frees the player.
 */
public class SoundPlayer {

    /**
     * Created on the first getInstance() call; the synchronized getter keeps two threads from
     * making two instances.
     */
    private static SoundPlayer instance;

    /**
     * The player now sounding, or null; it is set only after start() succeeds, so a failed preview
     * leaves it null.
     */
    private MediaPlayer player;

    private SoundPlayer() {
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public synchronized void play(Context context, String uri) {
        stop();
        if (uri == null || uri.length() == 0) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(context.getApplicationContext(), Uri.parse(uri));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (SoundPlayer.this) {
                        // A player already replaced by a newer play() must not clear the newer one
                        // from the field.
                        if (player == mp) {
                            player = null;
                        }
                    }
                    mp.release();
                }
            });
            // prepare() blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
        } catch (Exception e) {
            // A sound that cannot be read is simply not previewed.
            mediaPlayer.release();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }
}
