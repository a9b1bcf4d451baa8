/*
 * Three void callbacks with no arguments; the order they are called in is set by the queue that
 * runs them, not here.
 */
package app.messenger;

/**
 * One step of the video player's work, run by ActionQueue on its worker thread: pausePlayback
 * when it is taken from the queue (sets the state during the step), releaseView to do the step's
 * work on the player view, startPlayback when it is finished (sets the state after it).
 */
public interface VideoState {
    void startPlayback();

    void releaseView();

    void pausePlayback();
}
