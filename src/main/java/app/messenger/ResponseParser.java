package app.messenger;

import java.io.File;
import java.io.IOException;

/**
 * Turns one XML packet from the messenger server into its item. The session looks a parser up by
 * the packet's leading tag and calls parse with the decrypted text; the file form reads a packet
 * that was too large to keep in memory and was spooled to disk.
 */
public interface ResponseParser<T> {
	T parse(String xml);

	T parse(File file) throws IOException;
}
