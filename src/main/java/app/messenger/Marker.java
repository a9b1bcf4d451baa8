/*
 * An empty interface; implementing it adds no methods or behavior.
 */
package app.messenger;

public interface Marker {
}
