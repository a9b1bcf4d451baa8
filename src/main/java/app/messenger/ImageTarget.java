package app.messenger;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the placeholders and the result of a load of R. Size is reported through the callback,
 * which removeCallback detaches.
 */
public interface ImageTarget<R> extends LifecycleListener {

    void onLoadStarted(@Nullable Drawable placeholder);

    void onResourceReady(@NonNull R resource, @Nullable LoadResult2<? super R> transition);

    void getSize(@NonNull DimensionListener callback);

    void onLoadCleared(@Nullable Drawable placeholder);

    void setRequest(@Nullable Request3 request);

    @Nullable
    Request3 getRequest();

    void onLoadFailed(@Nullable Drawable errorDrawable);

    void removeCallback(@NonNull DimensionListener callback);
}
