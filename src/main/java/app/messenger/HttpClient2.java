/*
 * Collects connect, read and write timeouts and runs requests synchronously through a Client built
 * from them. The Builder keeps the timeouts in milliseconds and build passes it to the private
 * constructor, which folds read and write into one value. execute creates a call, blocks until it
 * ends and returns the call, from which the caller reads the response.
 */
package app.messenger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A blocking HTTP client with its own timeouts, built like OkHttp's client: execute runs a request
 * through a {@link Client} and returns the finished call, whose response is then read.
 */
public final class HttpClient2 {
    private final Client client;

    private HttpClient2(Builder builder) {
        // For example, a read timeout of 10 s and a write timeout of 30 s give 30000 ms as the
        // second value.
        this.client = new Client((int) builder.connectTimeoutMs, (int) Math.max(builder.readTimeoutMs, builder.writeTimeoutMs));
    }

    public HttpCall execute(Request2 request) throws IOException {
        HttpCall call = client.newCall(request);
        // Any IOException goes to the caller. On success the Node stays on the call, where
        // getResponse returns it.
        call.execute();
        return call;
    }

    public static final class Builder {
        private long connectTimeoutMs = 15000;
        private long readTimeoutMs = 15000;
        private long writeTimeoutMs = 15000;

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            connectTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        /** HttpURLConnection has no write timeout; the longer of read and write is used for reading. */
        public Builder writeTimeout(long timeout, TimeUnit unit) {
            writeTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public HttpClient2 build() {
            return new HttpClient2(this);
        }
    }
}
