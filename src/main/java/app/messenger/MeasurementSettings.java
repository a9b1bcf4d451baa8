/*
 * A read-only view of the uploader's tuning values: counts, sizes and time spans as longs, plus
 * the config address parts and the upload address as strings. Implementations supply every value.
 * The interface fixes no unit for the time values and does not say whether values are cached.
 */
package app.messenger;

/**
 * Limits and addresses of the measurement uploader, as read from its flags.
 */
public interface MeasurementSettings {
    long getUploadBackoffPeriod();

    long getMaxBatchSize();

    long getMaxStoredEventsPerApp();

    long getMaxBundleSize();

    long getDebugUploadInterval();

    long getMaxRealtimeEventsPerDay();

    long getAdIdCacheTime();

    long getAlarmMinimumInterval();

    long getRealtimeUploadInterval();

    long getUploadInterval();

    long getMaxBundles();

    long getMaxConversionsPerDay();

    long getMaxCurrencyTracked();

    long getConfigCacheTime();

    long getMonitoringSamplePeriod();

    long getUploadMinimumDelay();

    long getMaxEventsPerBundle();

    long getMaxExperimentIds();

    /**
     * The config address comes as separate parts: this scheme and the authority.
     */
    String getConfigUrlScheme();

    long getRefreshBlacklistedConfigInterval();

    long getStaleDataDeletionInterval();

    long getWindowInterval();

    long getMaxErrorEventsPerDay();

    long getMaxQueueTime();

    String getConfigUrlAuthority();

    long getFilterResultMaxCount();

    long getMaxPublicEventsPerDay();

    long getServiceIdleDisconnectMillis();

    long getMaxEventsPerDay();

    long getInitialUploadDelayTime();

    long getRetryCount();

    long getRetryTime();

    /**
     * The upload address is one whole string, unlike the config address, which is split into
     * parts.
     */
    String getUploadUrl();
}
