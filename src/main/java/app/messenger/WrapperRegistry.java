package app.messenger;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class WrapperRegistry {
    private final Map<Class<?>, FileSendingInfo.Factory<?>> factories = new HashMap<>();
    @SuppressWarnings("rawtypes")
    private static final FileSendingInfo.Factory<?> DEFAULT_FACTORY = new FileSendingInfo.Factory<Object>() {
        @NonNull
        @Override public FileSendingInfo<Object> build(@NonNull Object data) {
            return new DefaultWrapper(data);
        }

        @NonNull
        @Override public Class<Object> getDataClass() {
            throw new UnsupportedOperationException("Not implemented");
        }
    };

    public synchronized void register(@NonNull FileSendingInfo.Factory<?> factory) {
        factories.put(factory.getDataClass(), factory);
    }

    @NonNull
    public synchronized <T> FileSendingInfo<T> wrap(@NonNull T data) {
        Preconditions.checkNotNull(data);

        @SuppressWarnings("unchecked") FileSendingInfo.Factory<T> result = (FileSendingInfo.Factory<T>) factories.get(data.getClass());
        if (result == null) {
            for (FileSendingInfo.Factory<?> factory : factories.values()) {
                if (factory.getDataClass().isAssignableFrom(data.getClass())) {
                    //noinspection unchecked
                    result = (FileSendingInfo.Factory<T>) factory;
                    break;
                }
            }
        }

        if (result == null) {
            //noinspection unchecked
            result = (FileSendingInfo.Factory<T>) DEFAULT_FACTORY;
        }

        return result.build(data);
    }

    private static final class DefaultWrapper implements FileSendingInfo<Object> {
        private final Object value;

        DefaultWrapper(@NonNull Object value) {
            this.value = value;
        }

        @NonNull
        @Override
        public Object loadData() {
            return value;
        }

        @Override
        public void cleanup() {
            // no-op
        }
    }
}
