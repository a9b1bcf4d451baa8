/*
 * Static argument checks that return the checked value, so a caller can check and assign in one
 * expression, plus a content hash over byte arrays.
 */
package app.messenger;

/**
 * Argument checks and the byte-array hash used by the message helpers.
 */
final class NullChecks {
    private NullChecks() {
    }

    static <T> T checkNotNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    static <T> T checkNotNull(T obj, String name) {
        if (obj == null) {
            throw new NullPointerException(name);
        }
        return obj;
    }

    /**
     * Content hash of the bytes; never 0, so 0 can mean "not computed yet" to a caller caching it.
     */
    static int hashBytes(byte[] bytes) {
        // Starts from the length and folds in each signed byte; e.g. {1, 2} gives 2, then
        // 2*31+1=63, then 63*31+2=1955, and overflow wraps.
        int h = bytes.length;
        for (byte b : bytes) {
            h = h * 31 + b;
        }
        return h == 0 ? 1 : h;
    }
}
