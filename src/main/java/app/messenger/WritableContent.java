package app.messenger;

import java.io.OutputStream;

/**
 * Content that knows its own MIME type and can serialize itself.
 */
public interface WritableContent extends Content {

    String contentType();

    // write content into a stream
    void writeTo(OutputStream out);
  }
