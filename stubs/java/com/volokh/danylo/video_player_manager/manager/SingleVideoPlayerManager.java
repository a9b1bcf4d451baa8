// Stand-in for video-player-manager's SingleVideoPlayerManager (com.volokh.danylo): not the real
// library; keeps at most one VideoPlayerView playing, stopping the previous one when another
// starts.
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class SingleVideoPlayerManager implements VideoPlayerManager<MetaData> {
    private final PlayerItemChangeListener listener;
    private VideoPlayerView current;

    public SingleVideoPlayerManager(PlayerItemChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Every step runs at once on the caller's thread while this object's lock is held; the real
     * manager queues stop, release, create, set source, prepare and start as messages for its own
     * worker thread.
     */
    @Override
    public synchronized void playNewVideo(MetaData currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl) {
        if (current != null && current != videoPlayerView) {
            current.stop();
            current.release();
            current.clearPlayerInstance();
        }
        current = videoPlayerView;
        videoPlayerView.createNewPlayerInstance();
        videoPlayerView.setDataSource(videoUrl);
        videoPlayerView.prepare();
        videoPlayerView.start();
        if (listener != null) {
            listener.onPlayerItemChanged(currentItemMetaData);
        }
    }

    @Override
    public synchronized void stopAnyPlayback() {
        if (current != null) {
            current.stop();
        }
    }

    @Override
    public synchronized void resetMediaPlayer() {
        if (current != null) {
            current.reset();
            current.release();
            current.clearPlayerInstance();
            current = null;
        }
    }
}
