/*
 * Glide data fetcher that wraps a raw stream in a pooled buffered stream and marks its start once.
 * Each loadData rewinds to that mark, so the same bytes can be read again, and cleanup returns the
 * buffer to the array pool. The factory creates one fetcher per stream model, all sharing one
 * pool.
 */
package app.messenger;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamFetcher implements DataFetcher3<InputStream> {
    private final RecyclableBufferedInputStream bufferedStream;

    InputStreamFetcher(InputStream stream, ArrayPool arrayPool) {
        bufferedStream = new RecyclableBufferedInputStream(stream, arrayPool);
        // 5242880 bytes is 5 MiB; reset can return to the start only while no more than that has
        // been read past the mark.
        bufferedStream.mark(5242880);
    }

    @Override
    public void cleanup() {
        // After release the pooled buffer must not be read again.
        bufferedStream.release();
    }

    @Override
    @NonNull
    public InputStream loadData() throws IOException {
        bufferedStream.reset();
        return bufferedStream;
    }

    public static final class InputStreamFactory implements DataFetcher3.Factory<InputStream> {
        private final ArrayPool arrayPool;

        public InputStreamFactory(ArrayPool arrayPool) {
            this.arrayPool = arrayPool;
        }

        @NonNull
        @Override
        public DataFetcher3<InputStream> build(InputStream model) {
            return new InputStreamFetcher(model, arrayPool);
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }
    }
}
