/*
 * Builds a Glide cache key from the app version signature plus the night-mode bits of the current
 * configuration, so images cached in light and dark mode are kept apart.
 */
package app.messenger;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class UiModeKey implements Key {

    private final int uiMode;
    private final Key wrappedKey;

    private UiModeKey(int uiMode, Key wrappedKey) {
        this.uiMode = uiMode;
        this.wrappedKey = wrappedKey;
    }

    @NonNull
    public static Key obtain(@NonNull Context context) {
        Key versionKey = com.bumptech.glide.signature.ApplicationVersionSignature.obtain(context);
        // For example uiMode 0x21, night yes with normal type, keeps 0x20.
        int mode = context.getResources().getConfiguration().uiMode;
        // Keep only the night-mode bits
        return new UiModeKey(mode & 48, versionKey);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UiModeKey)) {
            return false;
        } else {
            UiModeKey key = (UiModeKey) other;
            // Both the mode and the wrapped key must match, and hashCode combines the same two
            // fields to stay consistent with equals.
            return this.uiMode == key.uiMode && this.wrappedKey.equals(key.wrappedKey);
        }
    }

    @Override
    public int hashCode() {
        return com.bumptech.glide.util.Util.hashCode(this.wrappedKey, this.uiMode);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The wrapped key is digested first, then the mode as four big-endian bytes; changing this
        // order changes every disk cache key.
        this.wrappedKey.updateDiskCacheKey(messageDigest);
        messageDigest.update(ByteBuffer.allocate(4).putInt(this.uiMode).array());
    }
}
