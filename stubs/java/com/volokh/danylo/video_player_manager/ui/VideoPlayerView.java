// Stand-in for video-player-manager's VideoPlayerView (com.volokh.danylo): not the real library, a
// TextureView that plays one data source through android.media.MediaPlayer.
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The real view scales the picture by a chosen scale type and reports video size and buffering
 * changes; this stub stretches frames to the view's bounds and sends no size or buffering events.
 */
public class VideoPlayerView extends TextureView implements TextureView.SurfaceTextureListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MediaPlayerWrapper.MainThreadMediaPlayerListener> listeners = new ArrayList<>();
    private MediaPlayer player;
    private Surface surface;
    private String dataSource;
    private boolean startWhenPrepared;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void addMediaPlayerListener(MediaPlayerWrapper.MainThreadMediaPlayerListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void createNewPlayerInstance() {
        release();
        player = new MediaPlayer();
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setOnPreparedListener(mp -> {
            notifyListeners(0);
            if (startWhenPrepared) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> notifyListeners(1));
        // Errors, including a failed setDataSource, reach listeners as onVideoStoppedMainThread;
        // the real view reports them through onErrorMainThread with what and extra, which this
        // stub drops.
        player.setOnErrorListener((mp, what, extra) -> {
            notifyListeners(2);
            return true;
        });
    }

    public void setDataSource(String path) {
        dataSource = path;
        if (player == null) {
            createNewPlayerInstance();
        }
        try {
            player.setDataSource(path);
        } catch (IOException | IllegalStateException e) {
            notifyListeners(2);
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepare() {
        if (player != null) {
            player.prepareAsync();
        }
    }

    public void start() {
        if (player == null) {
            return;
        }
        startWhenPrepared = true;
        try {
            player.start();
        } catch (IllegalStateException notPrepared) {
            // starts from the prepared listener
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        startWhenPrepared = false;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            notifyListeners(2);
        }
    }

    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    /** Releases the player and forgets its data source, so the view can take another item. */
    public void clearPlayerInstance() {
        release();
        dataSource = null;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void notifyListeners(final int event) {
        mainHandler.post(() -> {
            List<MediaPlayerWrapper.MainThreadMediaPlayerListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy) {
                if (event == 0) {
                    l.onVideoPreparedMainThread();
                } else if (event == 1) {
                    l.onVideoCompletionMainThread();
                } else {
                    l.onVideoStoppedMainThread();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
