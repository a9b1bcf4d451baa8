// Stand-in for video-player-manager's VideoPlayerManager (com.volokh.danylo): not the real
// library; plays one video at a time in a list.
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public interface VideoPlayerManager<T extends MetaData> {
    /**
     * Only the URL form is declared; the real interface also has a playNewVideo that takes an
     * AssetFileDescriptor.
     */
    void playNewVideo(T currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl);

    void stopAnyPlayback();

    void resetMediaPlayer();
}
