/*
 * Video player state that stops the VideoPlayerView as soon as the view is attached. It reports
 * STOPPED as its play state and STOPPING as its pause state.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class StopPlaybackState extends AbstractVideoState {

    //---------- CONSTRUCTORS ----------

    public StopPlaybackState(VideoPlayerView videoPlayerView, VideoPlayerCallback videoPlayerCallback){
        super(videoPlayerView, videoPlayerCallback);
    }

    @Override
    protected void onAttachView(VideoPlayerView videoPlayerView) {
        videoPlayerView.stop();
    }

    @Override
    protected PlaybackState createPlayState() {
        return PlaybackState.STOPPED;
    }

    @Override
    protected PlaybackState createPauseState() {
        return PlaybackState.STOPPING;
    }
}
