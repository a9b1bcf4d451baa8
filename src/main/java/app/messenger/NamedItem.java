/*
 * Contract for items that expose a name through a single getter.
 */
package app.messenger;

public interface NamedItem {
    String getName();
}
