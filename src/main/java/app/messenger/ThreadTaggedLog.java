package app.messenger;

import android.util.Log;

/**
 * Wraps android Log, prefixing messages with the current thread id.
 */
public class ThreadTaggedLog {
    /**
     * Returns Log.d's result; the thread id prefix separates interleaved output from concurrent
     * threads.
     */
    public static int logDebug(String tag, String msg) {
        return Log.d(tag, threadPrefix(msg));
    }

    private static String threadPrefix(String message) {
        return Thread.currentThread().getId() + " " + message;
    }
}
