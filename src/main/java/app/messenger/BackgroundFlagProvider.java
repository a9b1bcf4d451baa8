/*
 * Implementations answer two yes-or-no questions; the interface holds no state.
 */
package app.messenger;

/**
 * Whether the lifecycle flags apply and whether the background time is taken when the app goes to the background.
 */
public interface BackgroundFlagProvider {
    boolean isEnabled();

    boolean isWhenBackgrounded();
}
