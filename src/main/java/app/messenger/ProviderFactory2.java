package app.messenger;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.ConnectivityMonitor;

/**
 * A factory that creates a {@link ConnectivityMonitor} for a context and listener.
 */
public interface ProviderFactory2 {
    @NonNull
    ConnectivityMonitor createProvider(@NonNull Context context, @NonNull ConnectivityMonitor.ConnectivityListener listener);
}
