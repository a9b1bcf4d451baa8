/*
 * Supplies an item's size, file name, tags and content stream.
 */
package app.messenger;

import java.io.InputStream;

public interface StreamSource {
    long getSize();
    String getFileName();
    String[] getTags();
    InputStream openStream();
}
