/*
 * Declares a logging sink with a priority-based log call, an isLoggable check and per-level
 * methods, some of which also take a Throwable.
 */
package app.messenger;

public interface AppLogger {
    void log(int priority, String tag, String message);

    boolean isLoggable(String tag, int priority);

    void wtf(String tag, String message);

    void error(String tag, String message, Throwable throwable);

    void warn(String tag, String message, Throwable throwable);

    void info(String tag, String message);

    void debug(String tag, String message);

    void verbose(String tag, String message, Throwable throwable);

    void verbose(String tag, String message);

    void warn(String tag, String message);
}
