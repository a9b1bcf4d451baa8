/*
 * A one-method listener whose callback has no arguments, so any changed values must be read
 * elsewhere.
 */
package app.messenger;

/**
 * Told when the observed settings have changed.
 */
interface SettingsCallback {
    void onSettingsChanged();
}
