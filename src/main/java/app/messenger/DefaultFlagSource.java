/*
 * FeatureFlags that forwards isEnabled to its own AudienceInvalidateFlag instance.
 */
package app.messenger;

/**
 * Reads the audience cache-invalidation flag.
 */
final class DefaultFlagSource implements FeatureFlags {
    private final AudienceInvalidateFlag flag = new AudienceInvalidateFlag();

    @Override
    public boolean isEnabled() {
        return flag.isEnabled();
    }
}
