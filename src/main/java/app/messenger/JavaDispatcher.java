/*
 * Each call hands over one Message2; the implementation decides what the boolean result means.
 */
package app.messenger;

/**
 * Sends crash reports of Java code.
 */
interface JavaDispatcher {
    boolean dispatch(Message2 message);
}
