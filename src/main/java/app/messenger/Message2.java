/*
 * An immutable holder pairing an API key with a CrashReport for the crash-report handlers.
 */
package app.messenger;

/**
 * A crash report to send, with the key of the app it belongs to.
 */
final class Message2 {
    final String apiKey;
    final CrashReport header;

    Message2(String apiKey, CrashReport header) {
        this.apiKey = apiKey;
        this.header = header;
    }
}
