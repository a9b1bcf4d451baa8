// Stand-in for video-player-manager's PlayerItemChangeListener (com.volokh.danylo): not the real
// library; told which item's video became the current one.
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;

public interface PlayerItemChangeListener {
    void onPlayerItemChanged(MetaData currentItemMetaData);
}
