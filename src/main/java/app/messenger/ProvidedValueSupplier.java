/*
 * Answers isEnabled by asking a DsidUploadFlag it creates itself, again on every call.
 */
package app.messenger;

/**
 * Reads the device set id upload flag.
 */
final class ProvidedValueSupplier implements ProvidedValue {
    private final DsidUploadFlag flag = new DsidUploadFlag();

    @Override
    public boolean isEnabled() {
        return flag.isUploadDsidEnabled();
    }
}
