/*
 * Abstract base whose initialize hook receives a Context, Glide and Registry and does nothing
 * unless a subclass overrides it.
 */
package app.messenger;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class ContextAwareInitializer implements LegacyMarker {

    public void initialize(@NonNull Context context, @NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.Registry registry) {
        // Do nothing.
    }
}
