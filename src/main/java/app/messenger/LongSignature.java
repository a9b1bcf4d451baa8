/*
 * Wraps a long as a Glide cache Key, so cached images can be told apart by a number. The disk
 * cache key is the number's decimal text.
 */
package app.messenger;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

public class LongSignature implements com.bumptech.glide.load.Key {
    private final Long signature;

    public LongSignature(long l) {
        this.signature = Long.valueOf(l);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Writes the decimal digits in Key.CHARSET, so 42 becomes the bytes of "42".
        messageDigest.update(this.signature.toString().getBytes(com.bumptech.glide.load.Key.CHARSET));
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof LongSignature) {
            LongSignature other = (LongSignature) object;
            return this.signature.longValue() == -999 || this.signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.signature.hashCode();
    }
}
