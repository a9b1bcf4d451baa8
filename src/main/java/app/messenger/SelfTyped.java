/*
 * Empty abstract base whose type parameter is bounded by SelfTyped itself.
 */
package app.messenger;

public abstract class SelfTyped<T extends SelfTyped> {
}
