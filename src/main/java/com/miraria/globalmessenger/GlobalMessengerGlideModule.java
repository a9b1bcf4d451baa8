package com.miraria.globalmessenger;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

import app.messenger.AppGlideModuleBase;
import app.messenger.GlideBitmapPoolFactory;
import app.messenger.GlideBuilderConfig;
import app.messenger.GlideMemoryCacheFactory;
import app.messenger.GlideNetworkFactory;

/**
 * Glide setup: applies a setting of 6, then the memory cache, bitmap pool and network factories,
 * each sized from one GlideBuilderConfig.
 */
public final class GlobalMessengerGlideModule extends AppGlideModuleBase {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        builder.NUL(6);
        // Config is built once so the cache and pool sizes come from the same calculation.
        GlideBuilderConfig config = new GlideBuilderConfig.Builder(context).build();
        builder.NUL(new GlideMemoryCacheFactory(config.getMemoryCacheSize()));
        builder.NUL(new GlideBitmapPoolFactory(config.getBitmapPoolSize()));
        builder.NUL(new GlideNetworkFactory(context));
    }

}
