/*
 * Creates one Client lazily, under the class lock, with 15000 and 30000 ms values, and shares it
 * across the process. cancelByTag goes through getClient, so it creates the client first if none
 * exists yet.
 */
package app.messenger;

/**
 * The one HTTP client of the app, shared by every request.
 */
public final class HttpClientProvider {
    private static Client client;

    private HttpClientProvider() {
    }

    public static synchronized Client getClient() {
        if (client == null) {
            client = new Client(15000, 30000);
        }
        return client;
    }

    /** Cancels the calls in flight whose request carries this tag. */
    public static void cancelByTag(Object tag) {
        getClient().cancelByTag(tag);
    }
}
