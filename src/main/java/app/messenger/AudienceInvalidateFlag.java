/*
 * Wraps one boolean flag, default true, as a FeatureFlag; isEnabled reads and unboxes its current
 * value on every call.
 */
package app.messenger;

public final class AudienceInvalidateFlag implements FeatureFlag {
    private static final Flag<Boolean> invalidateCacheFlag = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.service.audience.invalidate_config_cache_after_app_unisntall", true);

    @Override
    public final boolean isEnabled() {
        return invalidateCacheFlag.get().booleanValue();
    }
}
