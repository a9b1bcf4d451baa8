/*
 * Supplies a ProvidedValue on demand through its single provide method.
 */
package app.messenger;

public interface ValueProvider {
    ProvidedValue provide();
}
