package app.messenger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Reads and writes the summary, image, header and item listings on streams.
 */
public interface ResponseParser2 {
    ReferencedCommand readSummary(InputStream inputStream);

    ImageResource readImage(InputStream inputStream);

    ResponseHeader readHeader(InputStream inputStream);

    List<FileListing> readItems(InputStream inputStream) throws ReadFailedException;

    void writeItems(OutputStream outputStream, List<FileListing> list) throws WrappedIOException;
}
