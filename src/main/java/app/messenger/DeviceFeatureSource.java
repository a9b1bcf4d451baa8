/*
 * DeviceFeatureSet backed by one BackgroundTimestampFlag: isEnabled forwards to the flag's
 * isEnabled, and isVerbose to its isWhenBackgrounded.
 */
package app.messenger;

/**
 * Device feature set over the lifecycle flag: applies always; its detail is the background-timestamp flag.
 */
final class DeviceFeatureSource implements DeviceFeatureSet {
    private final BackgroundTimestampFlag flag = new BackgroundTimestampFlag();

    @Override
    public boolean isEnabled() {
        return flag.isEnabled();
    }

    @Override
    public boolean isVerbose() {
        return flag.isWhenBackgrounded();
    }
}
