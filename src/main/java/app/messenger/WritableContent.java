package app.messenger;

import org.apache.http.entity.mime.content.ContentBody;
import java.io.OutputStream;

/**
 * Content that knows its own MIME type and can serialize itself.
 */
public interface WritableContent extends ContentBody {

    String contentType();

    // write content into a stream
    void writeTo(OutputStream out);
  }
