/*
 * Lets Glide load android Uri models whose scheme is http or https by passing them to whatever
 * loader is registered for GlideUrl. Factory's convert builds the instance from that GlideUrl
 * loader, handles filters models by scheme, and buildLoadData wraps the Uri's string form in a
 * GlideUrl and delegates the rest.
 */
package app.messenger;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpUriLoader<Data> implements ModelLoader<Uri, Data> {
    private static final Set<String> SUPPORTED_SCHEMES;
    private final ModelLoader<GlideUrl, Data> urlLoader;

    static {
        String[] strArr = new String[2];
        strArr[0] = "http";
        strArr[1] = "https";
        // Matching is exact and case-sensitive, so a null scheme or "HTTP" is not handled.
        SUPPORTED_SCHEMES = Collections.unmodifiableSet(new HashSet(Arrays.asList(strArr)));
    }

    public static class Factory implements Converter<Uri, InputStream> {
        @Override
        @NonNull
        public ModelLoader<Uri, InputStream> convert(MultiModelLoaderFactory factory) {
            // The factory always yields loaders that produce InputStream data.
            return new HttpUriLoader<>(factory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void reset() {
        }
    }

    public HttpUriLoader(ModelLoader<GlideUrl, Data> loader) {
        this.urlLoader = loader;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
        return this.urlLoader.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }
}
