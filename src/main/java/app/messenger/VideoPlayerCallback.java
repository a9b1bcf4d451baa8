/*
 * Reports the current PlaybackState and hears when a VideoPlayerView is ready or bound.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public interface VideoPlayerCallback {
    PlaybackState getCurrentItem();
    void onPlayerReady(VideoPlayerView player, PlaybackState playbackState);
    void onPlayerBound(Marker marker, VideoPlayerView player);
}
