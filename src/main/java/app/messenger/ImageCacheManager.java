/*
 * Keeps one process-wide Volley request queue and a PostImageLoader backed by a small in-memory
 * bitmap cache. getInstance builds all three on its first call; later callers share the same
 * queue, loader and cache, and clearCache empties that cache.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.garteno.lib.httpclient.toolbox.postimageloader.PostImageLoader;

public class ImageCacheManager {
    private PostImageLoader imageLoader;
    private RequestQueue requestQueue;
    private static ImageCacheManager instance;
    private MemoryBitmapCache memoryCache;
    private static Context appContext;

    private ImageCacheManager(Context context){
        // Keeping the application context rather than the caller's stops the singleton from
        // holding an Activity alive.
        appContext = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(appContext);
        this.memoryCache = new MemoryBitmapCache();
        this.imageLoader = new PostImageLoader(this.requestQueue, this.memoryCache);
    }

    /**
     * Being synchronized means concurrent first calls create only one instance; the context given
     * on any later call is ignored.
     */
    public static synchronized ImageCacheManager getInstance(Context context){
        if (instance == null){
            instance = new ImageCacheManager(context);
        }

        return instance;
    }

    public PostImageLoader getImageLoader(){
        return this.imageLoader;
    }

    public RequestQueue getRequestQueue(){
        return this.requestQueue;
    }

    public <T> void addRequest(Request<T> req){
        getRequestQueue().add(req);
    }

    public void clearCache(){
        this.memoryCache.lruCache.evictAll();
    }

    private static class MemoryBitmapCache implements PostImageLoader.ImageCache{
        /**
         * Holds at most ten bitmaps, because LruCache counts entries when sizeOf is not
         * overridden, so the eleventh put drops the least recently used one.
         */
        final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(10);
        public MemoryBitmapCache(){

        }

        @Override
        public Bitmap getBitmap(String s) {
            return lruCache.get(s);
        }

        @Override
        public void putBitmap(String key, String s1, Bitmap bitmap) {
            lruCache.put(key, bitmap);
        }
    }
}
