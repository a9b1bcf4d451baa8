/*
 * Lets an object report whether it may be dismissed.
 */
package app.messenger;

public interface Dismissible {
	public boolean isDismissible();
}
