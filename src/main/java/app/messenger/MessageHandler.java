/*
 * A one-method callback that receives a Message2; its boolean result tells the caller whether the
 * message was accepted.
 */
package app.messenger;

/**
 * Sends a crash report message; true when it was taken.
 */
interface MessageHandler {
    boolean handle(Message2 message);
}
