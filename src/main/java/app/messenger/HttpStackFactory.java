/*
 * Picks the shared MediaLoader once, at class load: a PlacesAutocompleteClient when the OkHttp
 * client class is present, otherwise a PlacesRequestLoader, both using the shared
 * JsonAdapterProvider parser.
 */
package app.messenger;

public final class HttpStackFactory
{
    public static final MediaLoader httpStack;

    static {
        boolean hasOkHttp = false;

        try {
            Class.forName("com.squareup.okhttp.OkHttpClient");
            hasOkHttp = true;
        } catch (final ClassNotFoundException ignored) {
            hasOkHttp = false;
        }

        final ResponseParser2 responseParser = JsonAdapterProvider.instance;
        httpStack = (hasOkHttp? new PlacesAutocompleteClient(responseParser) : new PlacesRequestLoader(responseParser));
    }
}
