/*
 * Builds one cache key from the URL and the sorted parameters, checks the ImageCache with it, and
 * on a miss queues a Volley ImageRequest forced to POST. That request sends a copy of the
 * parameters as its body and uses the same key in Volley's own cache. A decoded image is put into
 * the ImageCache before the caller's listener receives it.
 */
package com.garteno.lib.httpclient.toolbox.postimageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads images whose server wants the request parameters in a POST body, through a Volley queue,
 * and keeps the decoded bitmaps in an ImageCache. The cache key is the URL with the sorted
 * parameters, so the same image asked for with other parameters is cached apart.
 */
public class PostImageLoader {

    /**
     * Memory cache of decoded images; putBitmap gets the cache key and the URL it was loaded from.
     */
    public interface ImageCache {
        Bitmap getBitmap(String key);

        void putBitmap(String key, String url, Bitmap bitmap);
    }

    private final RequestQueue requestQueue;
    private final ImageCache cache;

    public PostImageLoader(RequestQueue requestQueue, ImageCache cache) {
        this.requestQueue = requestQueue;
        this.cache = cache;
    }

    public static String getCacheKey(String url, Map<String, String> params) {
        // Example: url "u" with {b=2, a=1} gives "u|a=1|b=2" because TreeMap sorts the keys. With
        // null params the key is the URL alone.
        StringBuilder key = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
                key.append('|').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return key.toString();
    }

    /**
     * Gives the cached bitmap to the listener at once, or posts the parameters to the URL and
     * hands over the decoded image (scaled down to fit maxWidth x maxHeight, 0 for no bound).
     * Returns the queued request, or null when the image came from the cache.
     */
    public Request<Bitmap> get(final String url, final Map<String, String> params, int maxWidth,
                               int maxHeight, final Response.Listener<Bitmap> listener,
                               Response.ErrorListener errorListener) {
        final String cacheKey = getCacheKey(url, params);
        // On a hit the listener runs at once on the caller's thread, and no request is queued.
        Bitmap cached = cache.getBitmap(cacheKey);
        if (cached != null) {
            listener.onResponse(cached);
            return null;
        }
        // Copied at call time, so later changes to the caller's map don't alter the body that is
        // sent.
        final Map<String, String> body = params != null ? new HashMap<String, String>(params)
                : new HashMap<String, String>();
        // RGB_565 decodes at two bytes per pixel with no alpha. CENTER_INSIDE scales to fit within
        // maxWidth x maxHeight, keeping the aspect ratio.
        Request<Bitmap> request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Caching comes first, so a get with the same key made from inside the listener is
                // already a hit.
                cache.putBitmap(cacheKey, url, bitmap);
                listener.onResponse(bitmap);
            }
        }, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565,
                errorListener) {
            @Override
            public int getMethod() {
                // The ImageRequest constructor sets GET. This override makes Volley send POST,
                // with getParams form-encoded as the body.
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return body;
            }

            @Override
            public String getCacheKey() {
                // Volley's default key doesn't include the body parameters. Returning the loader's
                // key keeps Volley's response cache apart per parameter set.
                return cacheKey;
            }
        };
        // Returns the queued request so the caller can cancel it.
        return requestQueue.add(request);
    }
}
