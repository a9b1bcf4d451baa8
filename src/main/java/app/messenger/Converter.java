/*
 * Declares a type that builds a Glide model loader from a multi-model loader factory and can be
 * reset.
 */
package app.messenger;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import androidx.annotation.NonNull;

public interface Converter<T, Y> {
    @NonNull ModelLoader<T, Y> convert(@NonNull MultiModelLoaderFactory model);
    void reset();
}
