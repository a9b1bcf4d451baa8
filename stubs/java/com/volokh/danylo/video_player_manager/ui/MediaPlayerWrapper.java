// Stand-in for video-player-manager's MediaPlayerWrapper (com.volokh.danylo): not the real library,
// only the listener type through which a player view reports to the main thread.
package com.volokh.danylo.video_player_manager.ui;

public final class MediaPlayerWrapper {

    private MediaPlayerWrapper() {
    }

    /** Called on the main thread when the player view's playback changes. */
    public interface MainThreadMediaPlayerListener {
        void onVideoPreparedMainThread();

        void onVideoCompletionMainThread();

        void onVideoStoppedMainThread();

        /**
         * The real interface leaves onErrorMainThread to the implementer; this default only
         * reports a stop, and VideoPlayerView here never calls it.
         */
        default void onErrorMainThread(int what, int extra) {
            onVideoStoppedMainThread();
        }
    }
}
