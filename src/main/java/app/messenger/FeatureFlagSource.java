/*
 * Two-question contract, whether the feature applies and whether it is supported;
 * DefaultFeatureFlagSource implements it.
 */
package app.messenger;

/**
 * Whether a feature applies, and whether it is supported.
 */
public interface FeatureFlagSource {
    boolean isEnabled();

    boolean isSupported();
}
