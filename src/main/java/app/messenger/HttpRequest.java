/*
 * Interface with a single getProperties method plus a shared Headers constant built when the
 * interface is initialised.
 */
package app.messenger;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Collections;
import java.util.Map;

public interface HttpRequest {
    /**
     * Shared instance, created once when the interface initializes, from Glide's LazyHeaders builder's
     * build().
     */
    Headers INSTANCE = createInstance();

    Map<String, String> getProperties();

    /**
     * The returned value is the result of an empty LazyHeaders builder, not the anonymous
     * HttpRequest built alongside it.
     */
    static Headers createInstance() {
        HttpRequest headers = new HttpRequest() {

            @Override
            public Map<String, String> getProperties() {
                return Collections.emptyMap();
            }
        };
        Headers headers2 = new LazyHeaders.Builder().build();

        return headers2;
    }
}
