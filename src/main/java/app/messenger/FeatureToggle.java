/*
 * Single-method contract reporting whether a feature is currently on.
 */
package app.messenger;

/**
 * A feature that is on or off.
 */
public interface FeatureToggle {
    boolean isEnabled();
}
