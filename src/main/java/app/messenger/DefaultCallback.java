/*
 * Implements ServiceEvents.Listener with an empty body and overrides none of its methods.
 */
package app.messenger;

final class DefaultCallback implements ServiceEvents.Listener {
}
