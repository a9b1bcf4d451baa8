/*
 * A single-method interface that lets callers read a setting without knowing where it is stored.
 */
package app.messenger;

/**
 * A setting read as a boolean.
 */
public interface SettingsValue {
    boolean asBoolean();
}
