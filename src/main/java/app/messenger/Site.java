/*
 * A single-method switch for one feature; each implementation decides where the answer comes from.
 */
package app.messenger;

/**
 * Whether a site feature is on.
 */
public interface Site {
    boolean isEnabled();
}
