/*
 * Declares the callbacks an image load reports to its destination: start, ready resource with an
 * optional transition, failure and clearing with their drawables, size requests and their removal
 * through a DimensionListener, and storage of the current Request, plus the Glide lifecycle events
 * it inherits.
 */
package app.messenger;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.transition.Transition;

public interface ImageTarget<R> extends LifecycleListener {

    void onLoadStarted(@Nullable Drawable placeholder);

    void onResourceReady(@NonNull R resource, @Nullable Transition<? super R> transition);

    void getSize(@NonNull DimensionListener callback);

    void onLoadCleared(@Nullable Drawable placeholder);

    void setRequest(@Nullable Request request);

    @Nullable
    Request getRequest();

    void onLoadFailed(@Nullable Drawable errorDrawable);

    void removeCallback(@NonNull DimensionListener callback);
}
