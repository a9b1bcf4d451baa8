/*
 * Checkable whose isReady reports isEnabled of its own LogEventBundleFlag instance.
 */
package app.messenger;

/**
 * Reads the log-event-and-bundle flag.
 */
final class DefaultSettingsSource implements Checkable {
    private final LogEventBundleFlag flag = new LogEventBundleFlag();

    @Override
    public boolean isReady() {
        return flag.isEnabled();
    }
}
