/*
 * Lets an item report two flags: whether it is checked and whether it is active.
 */
package app.messenger;

public interface StateHolder {
    boolean isChecked();
    boolean isActive();
}
