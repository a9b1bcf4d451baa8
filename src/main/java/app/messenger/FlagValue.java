/*
 * One-method switch: isEnabled tells callers whether the behaviour applies.
 */
package app.messenger;

/**
 * A flag that turns a behaviour on or off.
 */
public interface FlagValue {
    boolean isEnabled();
}
