package app.messenger;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A factory that creates a {@link ContextProvider} for a context and listener.
 */
public interface ProviderFactory2 {
    @NonNull
    ContextProvider createProvider(@NonNull Context context, @NonNull ContextProvider.Listener listener);
}
