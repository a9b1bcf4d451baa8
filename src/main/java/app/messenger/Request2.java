package app.messenger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP request: URL, method, headers, an optional body and a tag that groups calls for
 * cancelling. Built with {@link Builder} and run by an {@link HttpCall}.
 */
public class Request2 {

    /** A request body: its content type and its bytes. */
    public interface Body {
        String contentType();
        byte[] toBytes();
    }

    private final String url;
    private final String method;
    private final List<String[]> headers;
    private final Body body;
    private final Object tag;

    Request2(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = Collections.unmodifiableList(new ArrayList<>(builder.headers));
        this.body = builder.body;
        this.tag = builder.tag;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /** Header name and value pairs, in the order they were added. */
    public List<String[]> getHeaders() {
        return headers;
    }

    public String header(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return null;
    }

    public Body getBody() {
        return body;
    }

    public Object getTag() {
        return tag;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private final List<String[]> headers = new ArrayList<>();
        private Body body;
        private Object tag;

        public Builder setUrl(String url) {
            if (url == null) throw new NullPointerException("url == null");
            this.url = url;
            return this;
        }

        public Builder url(String url) {
            return setUrl(url);
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder tag(Object tag) {
            return setTag(tag);
        }

        /** Adds a header, keeping any earlier values of the same name. */
        public Builder addHeader(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        /** Sets a header, replacing any earlier values of the same name. */
        public Builder header(String name, String value) {
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) headers.remove(i);
            }
            return addHeader(name, value);
        }

        /** A request with a body is sent as POST. */
        public Builder setBody(Body body) {
            this.body = body;
            this.method = "POST";
            return this;
        }

        public Builder body(Body body) {
            return setBody(body);
        }

        public Builder get() {
            this.method = "GET";
            this.body = null;
            return this;
        }

        /** POST with an empty body. */
        public Builder post() {
            return setBody(new Body() {
                @Override
                public String contentType() {
                    return null;
                }

                @Override
                public byte[] toBytes() {
                    return "".getBytes(StandardCharsets.UTF_8);
                }
            });
        }

        public Request2 build() {
            if (url == null) throw new IllegalStateException("url == null");
            return new Request2(this);
        }
    }

    /** The same builder under the name some callers use. */
    public static class RequestBuilder extends Builder {
    }
}
