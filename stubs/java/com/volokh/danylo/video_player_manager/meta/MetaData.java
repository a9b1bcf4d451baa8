// Stand-in for video-player-manager's MetaData (com.volokh.danylo): not the real library; the
// marker type a list item that owns a video is known by.
package com.volokh.danylo.video_player_manager.meta;

public interface MetaData {
}
