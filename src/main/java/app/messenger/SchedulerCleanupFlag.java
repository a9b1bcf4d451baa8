package app.messenger;

/**
 * An implementation of the {@link BooleanFlagSource} interface that reads the measurement
 * scheduler's cleanup-on-exit flag (default false).
 */
public final class SchedulerCleanupFlag implements BooleanFlagSource {
    /**
     * Read once per class load; false is used when the flag has no stored value.
     */
    private static final Flag<Boolean> cleanupOnExit = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.scheduler.task_thread.cleanup_on_exit", false);

    @Override
    public final boolean isCleanupOnExit() {
        // Each call reads the flag's current value.
        return cleanupOnExit.get().booleanValue();
    }
}
