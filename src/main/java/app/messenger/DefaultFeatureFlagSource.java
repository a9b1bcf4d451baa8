/*
 * FeatureFlagSource whose isEnabled is constant true and whose isSupported reads an
 * AnalyticsUpdateFlag created per instance.
 */
package app.messenger;

/**
 * Feature source over the analytics-update flag: always applies; supported when the flag is set.
 */
final class DefaultFeatureFlagSource implements FeatureFlagSource {
    private final AnalyticsUpdateFlag flag = new AnalyticsUpdateFlag();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return flag.getBoolean();
    }
}
