/*
 * Final package-private class with no state and only an empty constructor.
 */
package app.messenger;

final class PlaceholderHolder {

    PlaceholderHolder() {
    }
}
