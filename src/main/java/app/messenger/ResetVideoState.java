/*
 * A video player state that resets the player view when the view is attached. It reports RESET as
 * its play state and RESETTING as its pause state.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class ResetVideoState extends AbstractVideoState {
    public ResetVideoState(VideoPlayerView videoPlayerView, VideoPlayerCallback videoPlayerCallback) {
        super(videoPlayerView, videoPlayerCallback);
    }

    @Override
    protected void onAttachView(VideoPlayerView videoPlayerView) {
        videoPlayerView.reset();
    }

    @Override
    protected PlaybackState createPlayState() {
        return PlaybackState.RESET;
    }

    @Override
    protected PlaybackState createPauseState() {
        return PlaybackState.RESETTING;
    }
}
