/*
 * Only the two abstract methods are declared; subclasses own the thread and the queue.
 */
package app.messenger;

/**
 * The writing side of a session: messages are queued with enqueue and written to the server in
 * order on the sender's own thread until stop.
 */
public abstract class BaseMessageSender {

    public abstract void enqueue(XmlMessage message);

    public abstract void stop();
}
