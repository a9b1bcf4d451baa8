package app.messenger;

/**
 * Marks a message whose writing the session reports to its listener (onPacketSent), for callers
 * that wait until a packet has actually gone out.
 */
public interface NotifyingPacket {
}
