/*
 * Supplies measurement settings as flags behind the MeasurementSettings interface. A static
 * initializer builds one FlagFactory from the phenotype URI of the measurement package and defines
 * each flag once, with its key and a default value. Most fields it assigns are declared further
 * down, which Java allows for plain assignments inside a static block. Every getter reads its flag
 * through get() on each call: Long flags are unboxed with longValue(), and String flags are
 * returned as they are.
 */
package app.messenger;

public final class MeasurementFlags implements MeasurementSettings {
    private static final Flag<Long> adIdCacheTimeMillis;
    private static final Flag<Long> configCacheTime;
    private static final Flag<String> configUrlAuthority;
    private static final Flag<String> configUrlScheme;
    private static final Flag<Long> debugUploadInterval;
    private static final Flag<Long> maxCurrencyTracked;
    private static final Flag<Long> maxStoredEventsPerApp;

    static {
        // Every flag below comes from this one factory, so all keys share the same URI.
        FlagFactory factory = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement"));
        adIdCacheTimeMillis = factory.define("measurement.ad_id_cache_time", 10000L);
        configCacheTime = factory.define("measurement.config.cache_time", 86400000L);
        factory.define("measurement.log_tag", "FA");
        configUrlAuthority = factory.define("measurement.config.url_authority", "app-measurement.com");
        configUrlScheme = factory.define("measurement.config.url_scheme", "https");
        debugUploadInterval = factory.define("measurement.upload.debug_upload_interval", 1000L);
        maxCurrencyTracked = factory.define("measurement.lifetimevalue.max_currency_tracked", 4L);
        maxStoredEventsPerApp = factory.define("measurement.store.max_stored_events_per_app", 100000L);
        maxExperimentIds = factory.define("measurement.experiment.max_ids", 50L);
        filterResultMaxCount = factory.define("measurement.audience.filter_result_max_count", 200L);
        alarmMinimumInterval = factory.define("measurement.alarm_manager.minimum_interval", 60000L);
        uploadMinimumDelay = factory.define("measurement.upload.minimum_delay", 500L);
        // The key states the unit: 86400000 milliseconds is 24 hours.
        monitoringSamplePeriod = factory.define("measurement.monitoring.sample_period_millis", 86400000L);
        realtimeUploadInterval = factory.define("measurement.upload.realtime_upload_interval", 10000L);
        // The default 604800000 is seven times the 86400000 used for config.cache_time.
        refreshBlacklistedConfigInterval = factory.define("measurement.upload.refresh_blacklisted_config_interval", 604800000L);
        factory.define("measurement.config.cache_time.service", 3600000L);
        // The key states the unit: 5000 milliseconds is five seconds.
        serviceIdleDisconnectMillis = factory.define("measurement.service_client.idle_disconnect_millis", 5000L);
        factory.define("measurement.log_tag.service", "FA-SVC");
        staleDataDeletionInterval = factory.define("measurement.upload.stale_data_deletion_interval", 86400000L);
        // The default 43200000 is half of the 86400000 used for stale_data_deletion_interval.
        uploadBackoffPeriod = factory.define("measurement.upload.backoff_period", 43200000L);
        initialUploadDelayTime = factory.define("measurement.upload.initial_upload_delay_time", 15000L);
        uploadInterval = factory.define("measurement.upload.interval", 3600000L);
        // The default 65536 is 64 times 1024, the same default given to max_batch_size below.
        maxBundleSize = factory.define("measurement.upload.max_bundle_size", 65536L);
        maxBundles = factory.define("measurement.upload.max_bundles", 100L);
        maxConversionsPerDay = factory.define("measurement.upload.max_conversions_per_day", 500L);
        maxErrorEventsPerDay = factory.define("measurement.upload.max_error_events_per_day", 1000L);
        maxEventsPerBundle = factory.define("measurement.upload.max_events_per_bundle", 1000L);
        maxEventsPerDay = factory.define("measurement.upload.max_events_per_day", 100000L);
        maxPublicEventsPerDay = factory.define("measurement.upload.max_public_events_per_day", 50000L);
        // The default 2419200000 is 28 times the 86400000 used for config.cache_time.
        maxQueueTime = factory.define("measurement.upload.max_queue_time", 2419200000L);
        maxRealtimeEventsPerDay = factory.define("measurement.upload.max_realtime_events_per_day", 10L);
        maxBatchSize = factory.define("measurement.upload.max_batch_size", 65536L);
        retryCount = factory.define("measurement.upload.retry_count", 6L);
        retryTime = factory.define("measurement.upload.retry_time", 1800000L);
        uploadUrl = factory.define("measurement.upload.url", "https://app-measurement.com/a");
        windowInterval = factory.define("measurement.upload.window_interval", 3600000L);
    }

    @Override
    public final long getUploadBackoffPeriod() {
        // The flag is read at call time and nothing is cached in this class, so the result follows
        // whatever value the flag holds then; with the default it returns 43200000.
        return uploadBackoffPeriod.get().longValue();
    }

    @Override
    public final long getMaxBatchSize() {
        // Default 65536, equal to the default read by getMaxBundleSize.
        return maxBatchSize.get().longValue();
    }

    @Override
    public final long getMaxStoredEventsPerApp() {
        return maxStoredEventsPerApp.get().longValue();
    }

    @Override
    public final long getMaxBundleSize() {
        return maxBundleSize.get().longValue();
    }

    @Override
    public final long getDebugUploadInterval() {
        return debugUploadInterval.get().longValue();
    }

    @Override
    public final long getMaxRealtimeEventsPerDay() {
        // Default 10, far below the 100000 of getMaxEventsPerDay and the 50000 of
        // getMaxPublicEventsPerDay.
        return maxRealtimeEventsPerDay.get().longValue();
    }

    @Override
    public final long getAdIdCacheTime() {
        // Reads adIdCacheTimeMillis; the getter name drops the Millis suffix, and the default is
        // 10000.
        return adIdCacheTimeMillis.get().longValue();
    }

    @Override
    public final long getAlarmMinimumInterval() {
        return alarmMinimumInterval.get().longValue();
    }

    @Override
    public final long getRealtimeUploadInterval() {
        return realtimeUploadInterval.get().longValue();
    }

    @Override
    public final long getUploadInterval() {
        return uploadInterval.get().longValue();
    }

    @Override
    public final long getMaxBundles() {
        return maxBundles.get().longValue();
    }

    @Override
    public final long getMaxConversionsPerDay() {
        return maxConversionsPerDay.get().longValue();
    }

    @Override
    public final long getMaxCurrencyTracked() {
        return maxCurrencyTracked.get().longValue();
    }

    @Override
    public final long getConfigCacheTime() {
        return configCacheTime.get().longValue();
    }

    @Override
    public final long getMonitoringSamplePeriod() {
        return monitoringSamplePeriod.get().longValue();
    }

    @Override
    public final long getUploadMinimumDelay() {
        return uploadMinimumDelay.get().longValue();
    }

    @Override
    public final long getMaxEventsPerBundle() {
        return maxEventsPerBundle.get().longValue();
    }

    @Override
    public final long getMaxExperimentIds() {
        return maxExperimentIds.get().longValue();
    }

    @Override
    public final String getConfigUrlScheme() {
        // String flags skip longValue() and return get() directly; the default scheme is "https".
        return configUrlScheme.get();
    }

    @Override
    public final long getRefreshBlacklistedConfigInterval() {
        return refreshBlacklistedConfigInterval.get().longValue();
    }

    @Override
    public final long getStaleDataDeletionInterval() {
        return staleDataDeletionInterval.get().longValue();
    }

    @Override
    public final long getWindowInterval() {
        return windowInterval.get().longValue();
    }

    @Override
    public final long getMaxErrorEventsPerDay() {
        return maxErrorEventsPerDay.get().longValue();
    }

    @Override
    public final long getMaxQueueTime() {
        return maxQueueTime.get().longValue();
    }

    @Override
    public final String getConfigUrlAuthority() {
        return configUrlAuthority.get();
    }

    @Override
    public final long getFilterResultMaxCount() {
        return filterResultMaxCount.get().longValue();
    }

    @Override
    public final long getMaxPublicEventsPerDay() {
        return maxPublicEventsPerDay.get().longValue();
    }

    @Override
    public final long getServiceIdleDisconnectMillis() {
        return serviceIdleDisconnectMillis.get().longValue();
    }

    @Override
    public final long getMaxEventsPerDay() {
        return maxEventsPerDay.get().longValue();
    }

    @Override
    public final long getInitialUploadDelayTime() {
        return initialUploadDelayTime.get().longValue();
    }

    @Override
    public final long getRetryCount() {
        // Default 6, defined next to retry_time, whose default is 1800000.
        return retryCount.get().longValue();
    }

    @Override
    public final long getRetryTime() {
        return retryTime.get().longValue();
    }

    @Override
    public final String getUploadUrl() {
        // Returns a whole URL string, unlike the config getters, which return scheme and authority
        // as separate pieces.
        return uploadUrl.get();
    }

    /**
     * Assigned once in the static block above, during class initialization; final, so never
     * reassigned.
     */
    private static final Flag<Long> maxExperimentIds;
    private static final Flag<Long> filterResultMaxCount;
    private static final Flag<Long> alarmMinimumInterval;
    private static final Flag<Long> uploadMinimumDelay;
    private static final Flag<Long> monitoringSamplePeriod;
    private static final Flag<Long> realtimeUploadInterval;
    private static final Flag<Long> refreshBlacklistedConfigInterval;
    private static final Flag<Long> serviceIdleDisconnectMillis;
    private static final Flag<Long> staleDataDeletionInterval;
    private static final Flag<Long> uploadBackoffPeriod;
    private static final Flag<Long> initialUploadDelayTime;
    private static final Flag<Long> uploadInterval;
    private static final Flag<Long> maxBundleSize;
    private static final Flag<Long> maxBundles;
    private static final Flag<Long> maxConversionsPerDay;
    private static final Flag<Long> maxErrorEventsPerDay;
    private static final Flag<Long> maxEventsPerBundle;
    private static final Flag<Long> maxEventsPerDay;
    private static final Flag<Long> maxPublicEventsPerDay;
    private static final Flag<Long> maxQueueTime;
    private static final Flag<Long> maxRealtimeEventsPerDay;
    private static final Flag<Long> maxBatchSize;
    private static final Flag<Long> retryCount;
    private static final Flag<Long> retryTime;
    private static final Flag<String> uploadUrl;
    private static final Flag<Long> windowInterval;
}
