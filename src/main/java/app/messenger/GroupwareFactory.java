package app.messenger;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class GroupwareFactory {
    /**
     * A null stack falls back to HurlStack. The store lives under the groupware
     * cache subdirectory and is initialized before it is returned.
     */
    public static RequestQueue create(Context context, BaseHttpStack storageProvider) {
        File cacheDir = new File(context.getCacheDir(), "groupware");
        if (storageProvider == null) {
            storageProvider = new HurlStack();
        }
        BasicNetwork storageAdapter = new BasicNetwork(storageProvider);
        RequestQueue groupwareStore = new RequestQueue(new DiskBasedCache(cacheDir), storageAdapter);
        groupwareStore.start();
        return groupwareStore;
    }

    public static RequestQueue create(Context context) {
        return create(context, null);
    }
}
