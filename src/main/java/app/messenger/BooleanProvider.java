/*
 * A one-method supplier, so callers read the value without knowing its source.
 */
package app.messenger;

/**
 * Gives one boolean setting.
 */
public interface BooleanProvider {
    boolean getBoolean();
}
