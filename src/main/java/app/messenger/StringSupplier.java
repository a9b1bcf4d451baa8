/*
 * Supplies a string on demand; implementations may return null.
 */
package app.messenger;

interface StringSupplier {
    String getValue();
}
