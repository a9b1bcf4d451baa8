/*
 * Wraps a non-null byte array as a Glide resource: its size is the array length, get returns that
 * same array, and recycle does nothing, so the array is never pooled or cleared.
 */
package app.messenger;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] data;

    public ByteArrayResource(@NonNull byte[] data2) {
        Preconditions.checkNotNull(data2);
        this.data = data2;
    }

    @Override
    @NonNull
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public int getSize() {
        return this.data.length;
    }

    @Override
    @NonNull
    public byte[] get() {
        return this.data;
    }

    @Override
    public void recycle() {
    }
}
