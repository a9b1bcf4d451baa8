/*
 * The base for crash-reporting kits: start is remembered per instance and guarded by the instance
 * lock.
 */
package app.messenger;

/**
 * A crash-reporting module (kit): named by its identifier and version, it does its set-up work in
 * initialize(), which start() runs once and whose result it keeps.
 */
public abstract class Kit<T> {
    private T result;
    private boolean started;

    protected abstract T initialize();

    public abstract String getIdentifier();

    public abstract String getVersion();

    /** Runs initialize() the first time; later calls give the kept result. */
    public final synchronized T start() {
        // The started flag records the run, not the result, so a null result is also kept and
        // initialize never runs twice.
        if (!started) {
            result = initialize();
            started = true;
        }
        return result;
    }
}
