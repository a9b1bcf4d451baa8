/*
 * Single-method contract: an implementer reports whether its behaviour is currently on.
 */
package app.messenger;

/**
 * A flag that turns a behaviour on or off.
 */
public interface FlagProvider {
    boolean isEnabled();
}
