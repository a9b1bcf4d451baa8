package app.messenger;

import java.util.Collections;
import java.util.Map;

public interface HttpRequest {
    /**
     * Shared instance, created once when the interface initializes, from the HeaderMap builder's
     * build().
     */
    HttpRequest INSTANCE = createInstance();

    Map<String, String> getProperties();

    static HttpRequest createInstance() {
        HttpRequest headers = new HttpRequest() {

            @Override
            public Map<String, String> getProperties() {
                return Collections.emptyMap();
            }
        };
        HttpRequest headers2 = new HeaderMap.HeaderBuilder().build();

        return headers2;
    }
}
