package app.messenger;

/**
 * Handles one parsed packet. A session keeps its listeners by packet start tag (see
 * addPacketHandler) and hands each parsed item to the listener registered for its tag.
 */
public interface ResponseListener<E> {
    void handle(E packet);
}
