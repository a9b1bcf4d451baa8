/*
 * Supplies a non-null set of Glide RequestManager instances.
 */
package app.messenger;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestManager;

import java.util.Set;

public interface GlideManagerProvider {
  @NonNull
  Set<RequestManager> getManagers();
}
