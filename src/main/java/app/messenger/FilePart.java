/*
 * Lets an httpmime file body serve as WritableContent. The content type it reports is the body's
 * MIME type, and a write failure comes out unchecked. The second constructor also names the form
 * field the part goes under.
 */
package app.messenger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.http.entity.mime.content.FileBody;

/** A file of a multipart upload (httpmime's FileBody) with its file name, type and charset. */
public class FilePart extends FileBody implements WritableContent {

    private String partName;

    public FilePart(File file, String fileName, String mimeType, String charset) {
        // A null MIME type is replaced by application/octet-stream, so every part carries a type.
        super(file, fileName, mimeType == null ? "application/octet-stream" : mimeType, charset);
    }

    /** A file part sent under the form field partName. */
    public FilePart(String partName, File file, String mimeType) {
        this(file, file.getName(), mimeType, null);
        // Parts made with the four-argument constructor keep a null part name.
        this.partName = partName;
    }

    public String getPartName() {
        return partName;
    }

    @Override
    public String contentType() {
        return getMimeType();
    }

    @Override
    public void writeTo(OutputStream out) {
        try {
            super.writeTo(out);
        } catch (IOException e) {
            // Wrapped so that callers of writeTo see an UncheckedIOException instead of a checked
            // one.
            throw new UncheckedIOException(e);
        }
    }
}
