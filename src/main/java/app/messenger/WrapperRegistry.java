/*
 * Picks a Glide DataRewinder for a data object from factories registered by data class. Lookup
 * tries an exact class match first, then the first registered class the data is assignable to,
 * then a fallback that returns the object unchanged. Registration and lookup are synchronized on
 * the registry.
 */
package app.messenger;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class WrapperRegistry {
    private final Map<Class<?>, DataRewinder.Factory<?>> factories = new HashMap<>();
    @SuppressWarnings("rawtypes")
    private static final DataRewinder.Factory<?> DEFAULT_FACTORY = new DataRewinder.Factory<Object>() {
        @NonNull
        @Override public DataRewinder<Object> build(@NonNull Object data) {
            return new DefaultWrapper(data);
        }

        @NonNull
        @Override public Class<Object> getDataClass() {
            throw new UnsupportedOperationException("Not implemented");
        }
    };

    public synchronized void register(@NonNull DataRewinder.Factory<?> factory) {
        // Keeps one factory per data class; registering another for the same class replaces the
        // earlier one.
        factories.put(factory.getDataClass(), factory);
    }

    @NonNull
    public synchronized <T> DataRewinder<T> wrap(@NonNull T data) {
        Preconditions.checkNotNull(data);

        // For example, with a factory registered for InputStream, a FileInputStream misses this
        // exact lookup and is caught by the assignability scan. When several factories match,
        // HashMap iteration order decides which one wins.
        @SuppressWarnings("unchecked") DataRewinder.Factory<T> result = (DataRewinder.Factory<T>) factories.get(data.getClass());
        if (result == null) {
            for (DataRewinder.Factory<?> factory : factories.values()) {
                if (factory.getDataClass().isAssignableFrom(data.getClass())) {
                    //noinspection unchecked
                    result = (DataRewinder.Factory<T>) factory;
                    break;
                }
            }
        }

        if (result == null) {
            //noinspection unchecked
            result = (DataRewinder.Factory<T>) DEFAULT_FACTORY;
        }

        return result.build(data);
    }

    /**
     * Rewinding returns the same object each time, and cleanup does nothing, since nothing is read
     * from or held open.
     */
    private static final class DefaultWrapper implements DataRewinder<Object> {
        private final Object value;

        DefaultWrapper(@NonNull Object value) {
            this.value = value;
        }

        @NonNull
        @Override
        public Object rewindAndGet() {
            return value;
        }

        @Override
        public void cleanup() {
            // no-op
        }
    }
}
