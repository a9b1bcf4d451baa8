/*
 * Decorates an OkHttp response body so its download can be tracked. The first source() call
 * reports the total and wraps the delegate's source in a counting one, which reports each read,
 * and reports completion when the stream ends. Later source() calls return the same wrapper, so
 * the total is reported once and reading continues where it stopped.
 */
package app.messenger;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A response body that reports to a FileTransfer how much of it has been read: the total first,
 * then the bytes so far with percentage and speed (bytes per second), then completion at its end.
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody delegate;
    private final FileTransfer listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody delegate, FileTransfer listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            final long total = contentLength();
            final long start = SystemClock.elapsedRealtime();
            listener.postTotal(total);
            source = Okio.buffer(new ForwardingSource(delegate.source()) {
                private long read;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // -1 marks the end of the stream, where completion is reported instead of
                    // progress.
                    long n = super.read(sink, byteCount);
                    if (n == -1) {
                        listener.postComplete();
                        return n;
                    }
                    read += n;
                    // Same math as for uploads, e.g. 300000 of 600000 bytes read after 1500 ms
                    // gives 50% and 200000 bytes per second; elapsed time is at least 1 ms.
                    long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - start);
                    float percent = total > 0 ? read * 100f / total : 0f;
                    listener.postProgress(read, total, percent, read * 1000f / elapsed);
                    return n;
                }
            });
        }
        return source;
    }
}
