/*
 * Exposes a readiness check over a settings object obtained through a wrapped Supplier, with a
 * static instance built from DefaultSettingsSource.
 */
package app.messenger;

public final class SettingsHolder2 implements Supplier {

    private final Supplier<Checkable> supplier;

    private static SettingsHolder2 instance = new SettingsHolder2();

    public SettingsHolder2() {
        this(Providers.singleton(new DefaultSettingsSource()));
    }

    private SettingsHolder2(Supplier<Checkable> supplier) {
        this.supplier = Providers.singleton(supplier);
    }

    public static boolean isReady() {
        // The supplied object must be a Checkable, or the cast throws.
        Checkable s = (Checkable) instance.get();
        return s.isReady();
    }

    @Override
    public final Object get() {
        return supplier.get();
    }

}
