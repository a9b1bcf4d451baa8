/*
 * Player state for tearing down playback. Attaching a view releases it at once, a play request
 * maps to RELEASED and a pause request to RELEASING.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class ReleasingVideoState extends AbstractVideoState {

    public ReleasingVideoState(VideoPlayerView videoPlayerView, VideoPlayerCallback videoPlayerCallback) {
        super(videoPlayerView, videoPlayerCallback);
    }

    @Override
    protected void onAttachView(VideoPlayerView videoPlayerView) {
        videoPlayerView.release();
    }

    @Override
    protected PlaybackState createPlayState() {
        return PlaybackState.RELEASED;
    }

    @Override
    protected PlaybackState createPauseState() {
        return PlaybackState.RELEASING;
    }

}
