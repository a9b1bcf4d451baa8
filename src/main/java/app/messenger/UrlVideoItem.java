/*
 * Video item that hands its player view the data source string fixed at construction each time
 * onAttachView is called, with the callback passed to the base class.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class UrlVideoItem  extends BaseVideoPlayerView {
    private final String dataSource;

    public UrlVideoItem(VideoPlayerView view, String dataSource, VideoPlayerCallback callback) {
        super(view, callback);
        this.dataSource = dataSource;
    }

    @Override
    protected void onAttachView(VideoPlayerView view) {
        view.setDataSource(dataSource);
    }
}
