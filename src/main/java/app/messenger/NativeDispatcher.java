/*
 * A one-method contract that takes a Message2 for a native crash and reports acceptance as a
 * boolean.
 */
package app.messenger;

/**
 * Sends crash reports of native code.
 */
interface NativeDispatcher {
    boolean dispatch(Message2 message);
}
