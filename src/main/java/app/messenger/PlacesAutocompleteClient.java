/*
 * Loader that fetches a URL with an HTTP client using 15-second connect, read and write timeouts,
 * then decodes the response body with the given decoder. A decoded result whose status reports
 * failure becomes a StreamException carrying the result's name or a default message. The body is
 * closed whether or not decoding succeeds, and any throwable is rethrown unchanged.
 */
package app.messenger;

import android.net.Uri;
import android.util.Log;

import java.util.concurrent.TimeUnit;

class PlacesAutocompleteClient extends MediaLoaderBase {
    private final HttpClient2 client;

    PlacesAutocompleteClient(ResponseParser2 parser) {
        super(parser);
        HttpClient2.Builder builder = new HttpClient2.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        this.client = builder.build();
    }

    @Override
    protected <T extends BaseCommand> T load(Uri url, StreamDecoder<T> responseParser) {
        try {
            Request2.Builder builder = new Request2.Builder();
            builder.setUrl(url.toString());
            Request2 request = builder.build();
            Node result = this.client.execute(request).getResponse();
            T response;
            try {
                response = responseParser.decode(result.getBody().getStream());
                CommandContext status = response.source;
                // A missing status counts as success; only a non-null status whose isSuccess is
                // false raises the error.
                if (status != null && !status.isSuccess()) {
                    String errorMsg = response.name;
                    throw new StreamException(errorMsg == null ? "Unknown Places Api Error" : errorMsg);
                }
            } finally {
                // A close failure is only logged, so it does not replace the decoded result or the
                // exception already being thrown.
                if (result != null) {
                    try {
                        result.getBody().close();
                    } catch (Exception e) {
                        Log.w("MapsPlacesAutoComplete", "Exception Closing Response body..", e);
                    }
                }
            }
            return response;
        } catch (Throwable throwable) {
            // Checked exceptions pass through without being declared; sneakyThrow never returns,
            // so the throw here only completes the method's return paths.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
