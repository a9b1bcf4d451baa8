/*
 * open performs a plain GET and returns an in-memory stream on success and failure alike, so
 * callers never hold a live connection. The body is copied into a byte array, and finally
 * disconnects the connection on every path.
 */
package app.messenger;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a small document (the server's server.xml) over HTTP or HTTPS and hands it back as a
 * stream read fully into memory. An unreachable host or a status other than 200 gives an empty
 * stream, which the caller's validity check treats like any other unusable answer and falls back.
 */
public final class UrlStreamOpener {
    private static final int TIMEOUT_MS = 10000;

    private UrlStreamOpener() {
    }

    public static InputStream open(Context context, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            // Any other status, even another 2xx such as 204, yields the same empty stream as a
            // network error, so callers cannot tell these cases apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ByteArrayInputStream(new byte[0]);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Copies in 4096-byte chunks until read returns -1 at end of stream; read gives 0
                // only for a zero-length buffer, so the > 0 test ends the loop correctly.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new ByteArrayInputStream(out.toByteArray());
            }
        } catch (IOException | RuntimeException e) {
            return new ByteArrayInputStream(new byte[0]);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
