/*
 * Declares three boolean state queries: online, checked and exclusive.
 */
package app.messenger;

public interface StatusItem {
    boolean isOnline();

    boolean isChecked();

    boolean isExclusive();
}
