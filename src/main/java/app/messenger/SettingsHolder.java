/*
 * Supplies a SettingsValue built by a SettingsFactory passed through Providers.memoize. A shared
 * static instance answers isEnabled by reading that value as a boolean.
 */
package app.messenger;

public final class SettingsHolder implements Supplier<SettingsValue> {
    private static SettingsHolder instance = new SettingsHolder();

    private final Supplier<SettingsValue> provider;

    public SettingsHolder() {
        this(Providers.memoize(new SettingsFactory()));
    }

    private SettingsHolder(Supplier<SettingsValue> provider) {
        // The public constructor passes an already memoized factory, so that supplier is wrapped
        // twice.
        this.provider = Providers.memoize(provider);
    }

    public static boolean isEnabled() {
        return instance.get().asBoolean();
    }

    @Override
    public final SettingsValue get() {
        return provider.get();
    }
}
