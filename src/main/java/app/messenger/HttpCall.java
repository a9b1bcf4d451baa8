/*
 * Runs one Request2 over HttpURLConnection and keeps the resulting Node. execute does the whole
 * exchange on the calling thread: it opens the connection, copies the method and headers, writes
 * any body, reads the full response into memory and disconnects. enqueue runs that same execute on
 * a shared thread pool and reports the outcome to an HttpCallback. A call runs only once. cancel
 * may come from another thread: it sets a flag and disconnects the connection held in a volatile
 * field, which makes the blocked I/O fail.
 */
package app.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One run of a {@link Request2} over HttpURLConnection: execute() blocks, enqueue() runs on a
 * shared worker pool and reports to an {@link HttpCallback}. cancel() disconnects a call in flight.
 */
public class HttpCall {
    /**
     * A cached pool: idle threads are reused, and a new thread is started whenever all of them are
     * busy.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private final Request2 request;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private volatile boolean canceled;
    private volatile boolean executed;
    private volatile HttpURLConnection connection;
    private volatile Node response;

    public HttpCall(Request2 request) {
        this(request, 15000, 15000);
    }

    public HttpCall(Request2 request, int connectTimeoutMs, int readTimeoutMs) {
        this.request = request;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public Request2 request() {
        return request;
    }

    /** The response of a finished call, or null while none has arrived. */
    public Node getResponse() {
        return response;
    }

    public Node execute() throws IOException {
        // The check and the set happen under the lock, so two threads cannot both start the same
        // call.
        synchronized (this) {
            if (executed) throw new IllegalStateException("Already executed");
            executed = true;
        }
        // A call canceled before it starts fails without opening a connection.
        if (canceled) throw new IOException("Canceled");
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // The connection is stored before any I/O, so a cancel from another thread can disconnect
        // it.
        connection = conn;
        try {
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod(request.getMethod());
            for (String[] h : request.getHeaders()) {
                conn.addRequestProperty(h[0], h[1]);
            }
            Request2.Body body = request.getBody();
            if (body != null) {
                byte[] bytes = body.toBytes();
                // A Content-Type header set on the request takes precedence over the body's own
                // type.
                if (body.contentType() != null && request.header("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", body.contentType());
                }
                conn.setDoOutput(true);
                // Fixed-length mode sends a Content-Length and streams the bytes without buffering
                // them a second time.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null when
            // there is no body. In that case data stays an empty array, so a Node is still built
            // for error statuses.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = new byte[0];
            if (in != null) {
                try {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        buf.write(chunk, 0, n);
                    }
                    data = buf.toByteArray();
                } finally {
                    in.close();
                }
            }
            response = new Node(request, code, conn.getResponseMessage(), conn.getHeaderFields(), data);
            return response;
        } catch (IOException e) {
            // An I/O failure that follows a cancel is reported as "Canceled", with the real
            // exception attached as the cause.
            if (canceled) throw new IOException("Canceled", e);
            throw e;
        } finally {
            // Runs on success and failure alike. Clearing the field leaves a later cancel no
            // connection to touch.
            conn.disconnect();
            connection = null;
        }
    }

    public void enqueue(final HttpCallback callback) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                Node result;
                try {
                    result = execute();
                } catch (IOException e) {
                    // A null callback simply drops the outcome.
                    if (callback != null) callback.onFailure(HttpCall.this, e);
                    return;
                }
                if (callback != null) callback.onResponse(HttpCall.this, result);
            }
        });
    }

    public void cancel() {
        canceled = true;
        HttpURLConnection conn = connection;
        if (conn != null) conn.disconnect();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isExecuted() {
        return executed;
    }
}
