/*
 * Creates typed flags (long, boolean, double and string), each carrying a name and a default value
 * and tied to this factory. Each typed method passes the factory itself to a static builder on
 * Flag, which can read uri, pathPrefix and packageName. The define overloads only route to the
 * long and string builders.
 */
package app.messenger;

import android.content.Context;
import android.net.Uri;

public final class FlagFactory {

    final String packageName;

    final String pathPrefix;

    final Uri uri;

    public FlagFactory(Uri uri) {
        // The public entry point sets an empty path prefix and an empty package name.
        this(null, uri, "", "", false, false, false, false, null);
    }

    public final Flag<Long> longFlag(String name, long defaultValue) {
        return Flag.access$800(this, name, defaultValue);
    }

    /**
     * Only uri, pathPrefix and packageName are kept; the remaining arguments are not stored.
     */
    private FlagFactory(String name, Uri uri, String pathPrefix, String packageName, boolean z, boolean z2, boolean z3, boolean z4, Mapper<Context, Boolean> predicate) {
        this.uri = uri;
        this.pathPrefix = pathPrefix;
        this.packageName = packageName;
    }

    public final Flag<Long> define(String name, long defaultValue) {
        return longFlag(name, defaultValue);
    }

    public final Flag<String> define(String name, String defaultValue) {
        return stringFlag(name, defaultValue);
    }

    public final Flag<Boolean> booleanFlag(String name, boolean defaultValue) {
        return Flag.access$900(this, name, defaultValue);
    }

    public final Flag<Double> doubleFlag(String name, double defaultValue) {
        return Flag.access$1000(this, name, defaultValue);
    }

    public final Flag<String> stringFlag(String name, String defaultValue) {
        return Flag.access$1100(this, name, defaultValue);
    }
}
