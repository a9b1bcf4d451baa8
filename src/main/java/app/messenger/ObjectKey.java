/*
 * Glide cache key that wraps any non-null object. Equality and hash code delegate to that object,
 * so two keys match when their objects do. The disk-cache key is fed with the bytes of the
 * object's toString() in Glide's CHARSET.
 */
package app.messenger;

import com.bumptech.glide.util.Preconditions;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

public final class ObjectKey implements com.bumptech.glide.load.Key {
  private final Object object;

  public ObjectKey(@NonNull Object object) {
    // Rejecting null here lets equals, hashCode and updateDiskCacheKey use the object without a
    // null check.
    Preconditions.checkNotNull(object);
    this.object = object;
  }

  @Override public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(object.toString().getBytes(CHARSET));
  }

  @Override public boolean equals(Object o) {
    if (o instanceof ObjectKey) {
      ObjectKey other = (ObjectKey) o;
      return object.equals(other.object);
    }
    return false;
  }

  @Override public int hashCode() {
    return object.hashCode();
  }

  @Override
  public String toString() {
    return "ObjectKey{" +
        "object=" + object +
        '}';
  }
}
