/*
 * Template for video states: startPlayback and pausePlayback each get a PlaybackState from a
 * subclass hook and pass it, with the stored player view, to the callback's onPlayerReady.
 * releaseView hands that view to onAttachView. The public methods are final, so subclasses vary
 * only the states they create and the attach step.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public abstract class AbstractVideoState implements VideoState {
    private final VideoPlayerCallback callback;
    private final VideoPlayerView playerView;

    public AbstractVideoState(VideoPlayerView playerView, VideoPlayerCallback callback) {
        this.playerView = playerView;
        this.callback = callback;
    }

    @Override
    public final void startPlayback() {
        callback.onPlayerReady(playerView, createPlayState());
    }

    protected abstract PlaybackState createPlayState();

    protected final PlaybackState getCurrentItem() {
        return callback.getCurrentItem();
    }

    @Override
    public final void pausePlayback() {
        callback.onPlayerReady(playerView, createPauseState());
    }

    protected abstract PlaybackState createPauseState();

    @Override
    public final void releaseView() {
        onAttachView(playerView);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    protected abstract void onAttachView(VideoPlayerView playerView);
}
