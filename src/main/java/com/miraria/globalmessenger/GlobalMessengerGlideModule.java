package com.miraria.globalmessenger;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;

import app.messenger.GlideMemoryCacheFactory;
import app.messenger.GlideNetworkFactory;

/**
 * Glide setup: log level 6 (errors only), then the memory cache, bitmap pool and network factories,
 * each sized from one MemorySizeCalculator.
 */
public final class GlobalMessengerGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        builder.setLogLevel(6);
        // Config is built once so the cache and pool sizes come from the same calculation.
        MemorySizeCalculator config = new MemorySizeCalculator.Builder(context).build();
        builder.setMemoryCache(new GlideMemoryCacheFactory(config.getMemoryCacheSize()));
        builder.setBitmapPool(new LruBitmapPool(config.getBitmapPoolSize()));
        builder.setDiskCache(new GlideNetworkFactory(context));
    }

}
