package app.messenger;

import java.util.Collections;
import java.util.Map;

/**
 * Values sent with a crash report by default: an empty report file is marked as an invalid
 * session so the receiver can drop it.
 */
final class ReportDefaults {
    static final Map<String, String> defaultParams =
            Collections.singletonMap("X-CRASHLYTICS-INVALID-SESSION", "1");

    private ReportDefaults() {
    }
}
