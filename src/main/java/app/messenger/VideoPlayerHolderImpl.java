/*
 * A video state that clears the player view's instance when a view is attached. Through the
 * AbstractVideoState hooks it reports PLAYER_INSTANCE_CLEARED as its play state and
 * CLEARING_PLAYER_INSTANCE as its pause state.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class VideoPlayerHolderImpl extends AbstractVideoState {
    public VideoPlayerHolderImpl(VideoPlayerView videoPlayerView, VideoPlayerCallback videoPlayerCallback) {
        super(videoPlayerView, videoPlayerCallback);
    }

    @Override
    protected void onAttachView(VideoPlayerView videoPlayerView) {
        videoPlayerView.clearPlayerInstance();
    }

    @Override
    protected PlaybackState createPlayState() {
        return PlaybackState.PLAYER_INSTANCE_CLEARED;
    }

    @Override
    protected PlaybackState createPauseState() {
        return PlaybackState.CLEARING_PLAYER_INSTANCE;
    }
}
