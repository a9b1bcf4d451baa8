/*
 * BackgroundFlagProvider in which isEnabled always returns true, while isWhenBackgrounded unboxes
 * a boolean measurement flag that is built once at class load.
 */
package app.messenger;

public final class BackgroundTimestampFlag implements BackgroundFlagProvider {
    private static final Flag<Boolean> flag = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.lifecycle.app_background_timestamp_when_backgrounded", true);

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isWhenBackgrounded() {
        return flag.get().booleanValue();
    }
}
