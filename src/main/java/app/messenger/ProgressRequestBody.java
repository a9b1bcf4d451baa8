/*
 * Decorates an OkHttp request body so its upload can be tracked. writeTo reports the total length,
 * passes the delegate's bytes through a counting sink to the real one, and reports completion
 * after flushing. Content type and length come straight from the delegate.
 */
package app.messenger;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

/**
 * A request body that reports to a FileTransfer how much of it has been written: the total first,
 * then the bytes so far with percentage and speed (bytes per second), then completion.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody delegate;
    private final FileTransfer listener;

    public ProgressRequestBody(RequestBody delegate, FileTransfer listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        final long start = SystemClock.elapsedRealtime();
        listener.postTotal(total);
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // Elapsed time is at least 1 ms so the speed never divides by zero; e.g. 500000 of
                // 1000000 bytes after 2000 ms gives 50% and 250000 bytes per second.
                long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - start);
                // An unknown length (-1) or an empty body reports 0%.
                float percent = total > 0 ? written * 100f / total : 0f;
                listener.postProgress(written, total, percent, written * 1000f / elapsed);
            }
        });
        delegate.writeTo(counting);
        // The outer buffer may still hold bytes; flushing sends them before completion is
        // reported.
        counting.flush();
        listener.postComplete();
    }
}
