/*
 * Supplies a string that is read once from stored app data, and falls back to another supplier
 * when nothing is stored.
 */
package app.messenger;

import android.content.Context;

class CachedStringProvider implements StringSupplier {
    private String cachedValue;
    private final Context context;
    private final StringSupplier fallback;
    private boolean loaded = false;

    public CachedStringProvider(Context context, StringSupplier fallback) {
        this.context = context;
        this.fallback = fallback;
    }

    @Override
    public String getValue() {
        // The loaded flag, not a null check, guards the read, so a stored null is not read again;
        // the fallback is asked on each later call instead.
        if (!this.loaded) {
            cachedValue = AppLog.readStoredValue(this.context);
            this.loaded = true;
        }
        if (cachedValue != null) {
            return cachedValue;
        }
        if (fallback != null) {
            return fallback.getValue();
        }
        return null;
    }
}
