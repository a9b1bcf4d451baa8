/*
 * Holds one shared default mode value.
 */
package app.messenger;

public final class ModeConstants {
    public static final int DEFAULT_MODE = 2;
}
