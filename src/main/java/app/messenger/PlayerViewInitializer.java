/*
 * A video-player state whose work is creating a player instance: attaching a view creates a new
 * instance in it. It reports CREATING_PLAYER_INSTANCE as its pause state and
 * PLAYER_INSTANCE_CREATED as its play state.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class PlayerViewInitializer extends AbstractVideoState
{
    public PlayerViewInitializer(VideoPlayerView view, VideoPlayerCallback callback)
    {
        super(view, callback);
    }

    @Override
    protected void onAttachView(VideoPlayerView view)
    {
        // Attaching a view always creates a new player instance in it.
        view.createNewPlayerInstance();
    }

    @Override
    protected PlaybackState createPlayState()
    {
        return PlaybackState.PLAYER_INSTANCE_CREATED;
    }

    @Override
    protected PlaybackState createPauseState()
    {
        return PlaybackState.CREATING_PLAYER_INSTANCE;
    }
}
