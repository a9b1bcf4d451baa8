/*
 * Adapts AudienceFilterFlag to FlagValue: enabled exactly when the flag, made once per supplier,
 * reports itself valid.
 */
package app.messenger;

/**
 * Reads the audience filter flag.
 */
final class FlagValueSupplier implements FlagValue {
    private final AudienceFilterFlag flag = new AudienceFilterFlag();

    @Override
    public boolean isEnabled() {
        return flag.isValid();
    }
}
