/*
 * Video state base that fixes the two state factories: pausing maps to SETTING_DATA_SOURCE and
 * playing maps to DATA_SOURCE_SET, with all other behaviour left to AbstractVideoState.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public abstract class BaseVideoPlayerView extends AbstractVideoState{

    public BaseVideoPlayerView(VideoPlayerView VideoPlayerView, VideoPlayerCallback callback) {
        super(VideoPlayerView, callback);
    }

    @Override
    protected PlaybackState createPauseState() {
        return PlaybackState.SETTING_DATA_SOURCE;
    }

    @Override
    protected PlaybackState createPlayState() {
        return PlaybackState.DATA_SOURCE_SET;
    }
}
