/*
 * Wraps an HttpEntity to report write progress to a callback tagged with a key and a file. Every
 * accessor delegates to the wrapped entity, and only writeTo adds behavior. It announces the start
 * with the content length, routes the bytes through a counting stream that reports a running
 * total, and finally passes on the content type. The callback may be null, in which case writing
 * proceeds with no reports.
 */
package app.messenger;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Provides callback when writing request to output stream.
 */
public class ProgressHttpEntity implements HttpEntity {

    private final HttpEntity entity;
    private final DownloadCallback listener;
    private final String key;
    private final File file;

    public ProgressHttpEntity(HttpEntity entity, String key, File file, DownloadCallback listener) {
        this.entity = entity;
        this.key = key;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void consumeContent() throws IOException {
        entity.consumeContent();
    }

    @Override
    public InputStream getContent() throws IOException {
        return entity.getContent();
    }

    @Override
    public Header getContentEncoding() {
        return entity.getContentEncoding();
    }

    @Override
    public long getContentLength() {
        return entity.getContentLength();
    }

    @Override
    public Header getContentType() {
        return entity.getContentType();
    }

    @Override
    public boolean isChunked() {
        return entity.isChunked();
    }

    @Override
    public boolean isRepeatable() {
        return entity.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return entity.isStreaming();
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        if (listener != null) {
            // The length comes from the wrapped entity and may be negative when it is unknown.
            listener.onStart(key, file, entity.getContentLength());
        }
        // If writing throws, the exception propagates and onCompleted is never called.
        entity.writeTo(new ProgressOutputStream(outputStream, key, file, listener));
        Header header = entity.getContentType();
        if (listener != null) {
            listener.onCompleted(key, header != null ? header.getValue() : null, file);
        }
    }

    private static final class ProgressOutputStream extends FilterOutputStream {

        private final DownloadCallback listener;
        private final String key;
        private final File file;

        /**
         * Running total for this stream only; each write adds to it before the callback fires.
         */
        private long bytesWritten;

        public ProgressOutputStream(OutputStream out, String key, File file, DownloadCallback listener) {
            super(out);

            this.key = key;
            this.file = file;
            this.listener = listener;
            bytesWritten = 0;
        }

        private void addBytesWritten(long delta) {
            bytesWritten += delta;

            if (listener != null) {
                // Reports the cumulative count; for example, writes of 4096 and 1000 bytes report
                // 4096 and then 5096.
                listener.onProgress(key, file, bytesWritten);
            }
        }

        @Override
        public void write(byte[] buff) throws IOException {
            out.write(buff);
            // Bytes are counted only after the wrapped write returns, so a write that throws is
            // not counted.
            addBytesWritten(buff.length);
        }

        @Override
        public void write(byte[] buff, int offset, int length) throws IOException {
            // Passes the whole slice to the wrapped stream, which avoids FilterOutputStream's
            // default byte-by-byte loop, and counts it once.
            out.write(buff, offset, length);
            addBytesWritten(length);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            addBytesWritten(1);
        }
    }

}
