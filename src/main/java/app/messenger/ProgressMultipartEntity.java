/*
 * Wraps the stream a multipart body is written to, so every write is counted and reported.
 * onStarted fires once before any byte is written, then onProgress fires after each write with the
 * running total. With no listener, the body is written straight to the given stream, unwrapped.
 */
package app.messenger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports how many bytes have been written so far to the upload's listener,
 * and tells it when writing starts.
 */
public class ProgressMultipartEntity extends MultipartEntity {
    private final HttpRequest2 request;
    private final DownloadListener3 listener;

    public ProgressMultipartEntity(HttpMultipartMode mode, HttpRequest2 request, DownloadListener3 listener) {
        super(mode);
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (listener != null) {
            listener.onStarted(request);
        }
        super.writeTo(listener == null ? out : new FilterOutputStream(out) {
            private long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Overridden so a block goes out in one call; the FilterOutputStream default would
                // split it into single-byte writes and report each one.
                out.write(b, off, len);
                written += len;
                // The total is cumulative, e.g. writes of 4096 and 100 bytes report 4096 and then
                // 4196.
                listener.onProgress(request, written);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                written++;
                listener.onProgress(request, written);
            }
        });
    }
}
