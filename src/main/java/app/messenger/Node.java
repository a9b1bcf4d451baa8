/*
 * An immutable response holding the status line, the headers and a fully buffered body, tied to
 * the Request2 that produced it. Headers default to an empty map, so lookups never meet null. A
 * missing body leaves body() null, and callers must check for that before reading. Content serves
 * one byte array as raw bytes, UTF-8 text or a fresh stream.
 */
package app.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The response to a {@link Request2}: status code and message, headers and the body, read in
 * full when the response arrived.
 */
public class Node {
    private final Request2 request;
    private final int code;
    private final String message;
    private final Map<String, List<String>> headers;
    private final Content body;

    public Node(Request2 request, int code, String message, Map<String, List<String>> headers, byte[] body) {
        this.request = request;
        this.code = code;
        this.message = message;
        this.headers = headers != null ? headers : Collections.<String, List<String>>emptyMap();
        this.body = body != null ? new Content(body) : null;
    }

    public Request2 getRequest() {
        return request;
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** True for a 2xx status. */
    public boolean isSuccessful() {
        // For example, 204 counts as successful and 304 does not.
        return code >= 200 && code < 300;
    }

    /**
     * A linear scan that ignores case. The first matching name wins and only its first value is
     * returned. A null key is skipped, and an empty value list counts as absent.
     */
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public Content body() {
        return body;
    }

    public Content getBody() {
        return body;
    }

    /** The body of a response, kept in memory. */
    public static class Content {
        private final byte[] bytes;

        Content(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Returns the stored array itself, not a copy, so changes made through it show in string()
         * and getStream().
         */
        public byte[] bytes() {
            return bytes;
        }

        public long contentLength() {
            return bytes.length;
        }

        /** The body as UTF-8 text. */
        public String string() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public String text() {
            return string();
        }

        public InputStream getStream() {
            // A new stream on every call, so the body can be read more than once.
            return new ByteArrayInputStream(bytes);
        }

        /**
         * There is nothing to release, because the bytes are held in memory.
         */
        public void close() {
        }
    }
}
