/*
 * Chooses the ResponseParser2 once, when the class loads: a Gson-backed adapter if the Gson class
 * is found at runtime, otherwise the default adapter.
 */
package app.messenger;

/**
 * Service provider for the {@link ResponseParser2}.
 */
public final class JsonAdapterProvider {
    public static final ResponseParser2 instance;

    static {
        boolean foundGson = false;
        try {
            Class.forName("com.google.gson.Gson");
            foundGson = true;
        } catch (ClassNotFoundException ignored) {
        }

        instance = foundGson ? new GsonJsonAdapter() : new DefaultJsonAdapter();
    }
}
