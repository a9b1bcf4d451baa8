/*
 * A Kit whose initialize only logs a start message and returns true; it reports no values and
 * gives fixed identifier and version strings.
 */
package app.messenger;

import java.util.Collections;
import java.util.Map;

public class BetaKit extends Kit<Boolean> implements ValueSource {
    @Override
    public Map<KitInfoKeys.Key, String> getValues() {
        // An empty map, so callers asking this kit for key-value pairs get nothing.
        return Collections.emptyMap();
    }

    @Override
    protected Boolean initialize() {
        CrashReporter.getLogger().log("Beta", "Beta kit initializing...");
        return Boolean.valueOf(true);
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:beta";
    }

    @Override
    public String getVersion() {
        return "1.2.10.27";
    }
}
