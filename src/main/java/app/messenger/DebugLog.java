/*
 * Logging overloads taking a format and none, one or three arguments; every body is empty, so
 * calls do nothing.
 */
package app.messenger;

public final class DebugLog {
    public static void log() {
    }

    public static void log(final String fmt) {
    }

    public static void log(final String fmt, final Object p1) {
    }

    public static void log(final String fmt, final Object p1, final Object p2, final Object p3) {
    }
}
