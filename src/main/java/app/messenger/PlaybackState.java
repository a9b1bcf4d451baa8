/*
 * The values come in pending/done pairs, one pair per player action, e.g. STOPPING then STOPPED.
 */
package app.messenger;

/**
 * States a video player view passes through while the queued video actions run: each action
 * reports one state while it is pending and another once it is done.
 */
public enum PlaybackState {
    CREATING_PLAYER_INSTANCE,
    PLAYER_INSTANCE_CREATED,
    CLEARING_PLAYER_INSTANCE,
    PLAYER_INSTANCE_CLEARED,
    SETTING_DATA_SOURCE,
    DATA_SOURCE_SET,
    STOPPING,
    STOPPED,
    RESETTING,
    RESET,
    RELEASING,
    RELEASED
}
