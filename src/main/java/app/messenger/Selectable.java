/*
 * Lets an item report whether it may be selected.
 */
package app.messenger;

public interface Selectable {
    boolean isSelectable();
}
