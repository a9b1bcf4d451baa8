/*
 * Two-flag contract: isEnabled says whether the feature applies, isVerbose whether its detail
 * setting is on.
 */
package app.messenger;

/**
 * Whether a feature applies, and whether its detail flag is set.
 */
public interface DeviceFeatureSet {
    boolean isEnabled();

    boolean isVerbose();
}
