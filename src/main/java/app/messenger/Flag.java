/*
 * Every flag shares one static cache, keyed by Uri and guarded by LOCK. get asks storedValue for
 * the raw string and parseValue turns it into T; a null at either step gives the default. init and
 * markChanged empty the cache, so the next get reloads its namespace. The static factory methods
 * build the long, boolean, double and string kinds.
 */
package app.messenger;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * A named configuration value of a {@link FlagFactory}'s namespace. The stored values of a
 * namespace are read once from its content Uri (when a Context was given with {@link #init});
 * a flag with no stored value, or one that does not parse, reads as its default.
 */
public abstract class Flag<T> {
    /**
     * Guards both context and storedValues, so a load and a clear never overlap.
     */
    private static final Object LOCK = new Object();
    private static Context context;
    private static final Map<Uri, Map<String, String>> storedValues = new HashMap<>();

    private final FlagFactory factory;
    private final String name;
    private final T defaultValue;

    Flag(FlagFactory factory, String name, T defaultValue) {
        this.factory = factory;
        // The stored key is the factory's prefix followed by the name: a prefix "chat." with the
        // name "limit" is looked up as "chat.limit".
        this.name = factory.pathPrefix.concat(name);
        this.defaultValue = defaultValue;
    }

    /** Drops the values read so far, so the next read takes them from their Uri again. */
    static void markChanged() {
        synchronized (LOCK) {
            // Only forgets values; nothing is read again until the next get.
            storedValues.clear();
        }
    }

    /** Gives the flags the context whose content resolver holds their stored values. */
    public static void init(Context ctx) {
        synchronized (LOCK) {
            Context app = ctx.getApplicationContext();
            // Falls back to the given context when it has no application context.
            context = app != null ? app : ctx;
            storedValues.clear();
        }
    }

    public final String getName() {
        return name;
    }

    /**
     * Returns null for a value it cannot read, which get turns into the default.
     */
    abstract T parseValue(Object rawValue);

    public final T get() {
        String raw = storedValue(factory.uri, name);
        if (raw != null) {
            T value = parseValue(raw);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    private static String storedValue(Uri uri, String key) {
        synchronized (LOCK) {
            // Before init, or for a factory with no Uri, every flag reads its default.
            if (context == null || uri == null) {
                return null;
            }
            Map<String, String> values = storedValues.get(uri);
            // The first read in a namespace loads its whole table; later reads of any flag there
            // use the map.
            if (values == null) {
                values = new HashMap<>();
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(uri, null, null, null, null);
                    while (cursor != null && cursor.moveToNext()) {
                        // Column 0 is the key and column 1 the value; for a repeated key the later
                        // row wins.
                        values.put(cursor.getString(0), cursor.getString(1));
                    }
                } catch (RuntimeException e) {
                    // A failed query is logged, and the rows read before the failure stay in the
                    // map.
                    Log.w("PhenotypeFlag", "Unable to read flags of " + uri, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Stored even when empty or partial, so a failed namespace is not queried again
                // until the cache is cleared.
                storedValues.put(uri, values);
            }
            return values.get(key);
        }
    }

    static Flag<Long> access$800(FlagFactory factory, String name, long defaultValue) {
        return new Flag<Long>(factory, name, defaultValue) {
            @Override
            Long parseValue(Object rawValue) {
                if (rawValue instanceof Long) {
                    return (Long) rawValue;
                }
                try {
                    // "42" parses to 42, while "4.2" or "abc" is logged and gives null, and so the
                    // default.
                    return Long.parseLong(String.valueOf(rawValue));
                } catch (NumberFormatException e) {
                    Log.e("PhenotypeFlag", "Invalid long value for " + getName() + ": " + rawValue);
                    return null;
                }
            }
        };
    }

    static Flag<Boolean> access$900(FlagFactory factory, String name, boolean defaultValue) {
        return new Flag<Boolean>(factory, name, defaultValue) {
            @Override
            Boolean parseValue(Object rawValue) {
                if (rawValue instanceof Boolean) {
                    return (Boolean) rawValue;
                }
                String text = String.valueOf(rawValue);
                // Case is ignored for the words but does not apply to the digits: "TRUE" and "1"
                // give true, while "yes" is logged and gives null.
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                    return Boolean.FALSE;
                }
                Log.e("PhenotypeFlag", "Invalid boolean value for " + getName() + ": " + text);
                return null;
            }
        };
    }

    static Flag<Double> access$1000(FlagFactory factory, String name, double defaultValue) {
        return new DoubleFlag(factory, name, defaultValue);
    }

    static Flag<String> access$1100(FlagFactory factory, String name, String defaultValue) {
        return new Flag<String>(factory, name, defaultValue) {
            @Override
            String parseValue(Object rawValue) {
                return rawValue instanceof String ? (String) rawValue : null;
            }
        };
    }
}
