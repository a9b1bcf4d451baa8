package app.messenger;

import androidx.annotation.NonNull;

public interface Converter<T, Y> {
    @NonNull ModelLoader<T, Y> convert(@NonNull RawModel model);
    void reset();
}
