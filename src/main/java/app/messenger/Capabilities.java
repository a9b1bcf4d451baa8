/*
 * Lets a component report whether it is present and ready to use.
 */
package app.messenger;

public interface Capabilities {
	boolean isAvailable();
	boolean isReady();
}
