/*
 * A holder for the Key enum; the class itself cannot be instantiated.
 */
package app.messenger;

/**
 * Keys of the device and install identifiers a ValueSource reports.
 */
final class KitInfoKeys {
    private KitInfoKeys() {
    }

    /**
     * Each key carries a fixed number with gaps between values, so use protobufIndex and never
     * ordinal().
     */
    enum Key {
        WIFI_MAC_ADDRESS(1),
        BLUETOOTH_MAC_ADDRESS(2),
        FONT_TOKEN(53),
        ANDROID_ID(100),
        ANDROID_DEVICE_ID(101),
        ANDROID_SERIAL(102),
        ANDROID_ADVERTISING_ID(103);

        /** The number the key is sent under. */
        final int protobufIndex;

        Key(int protobufIndex) {
            this.protobufIndex = protobufIndex;
        }
    }
}
