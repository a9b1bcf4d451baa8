/*
 * Supplies a null check that returns its argument or throws NullPointerException.
 */
package app.messenger;

public final class ByteSink {
    public static <T> T checkNotNull(T reference) {
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException();
    }
}
