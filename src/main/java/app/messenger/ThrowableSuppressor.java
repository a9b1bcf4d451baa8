/*
 * Declares one operation taking two throwables, named after suppression, which subclasses supply.
 */
package app.messenger;

abstract class ThrowableSuppressor {
    public abstract void addSuppressed(Throwable th, Throwable th2);
}
