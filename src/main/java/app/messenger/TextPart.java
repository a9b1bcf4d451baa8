/*
 * Adapts httpmime's StringBody to WritableContent. It turns a null text into an empty one and
 * turns the checked write failure into an unchecked one.
 */
package app.messenger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.StringBody;

/** A text field of a multipart upload (httpmime's StringBody). */
public class TextPart extends StringBody implements WritableContent {

    public TextPart(String text) throws UnsupportedEncodingException {
        // With no charset given, the text is encoded as UTF-8.
        super(text == null ? "" : text, Charset.forName("UTF-8"));
    }

    public TextPart(String text, Charset charset) throws UnsupportedEncodingException {
        super(text == null ? "" : text, charset);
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
            // This writeTo declares no checked exception, so the IOException is rethrown wrapped,
            // with the original as its cause.
            throw new UncheckedIOException(e);
        }
    }
}
