package app.messenger;

import android.content.Context;

import java.io.File;

public class GroupwareFactory {
    /**
     * A null provider falls back to DefaultStorageProvider. The store lives under the groupware
     * cache subdirectory and is initialized before it is returned.
     */
    public static GroupwareStore create(Context context, StorageProvider storageProvider) {
        File cacheDir = new File(context.getCacheDir(), "groupware");
        if (storageProvider == null) {
            storageProvider = new DefaultStorageProvider(context);
        }
        StorageAdapter storageAdapter = new StorageAdapter(storageProvider);
        GroupwareStore groupwareStore = new GroupwareStore(new DiskStorage(cacheDir), storageAdapter);
        groupwareStore.initialize();
        return groupwareStore;
    }

    public static GroupwareStore create(Context context) {
        return create(context, null);
    }
}
