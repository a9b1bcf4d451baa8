package app.messenger;

/**
 * Events of a bound service. Listener marks the objects that take them; it asks for no method, so
 * a listener that reacts to none (DefaultCallback) is valid.
 */
final class ServiceEvents {
    private ServiceEvents() {
    }

    interface Listener {
    }
}
