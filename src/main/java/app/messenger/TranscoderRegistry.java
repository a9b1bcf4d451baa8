/*
 * Stores Glide transcoders keyed by source and target resource class and finds one for a requested
 * pair, searching in registration order. All methods are synchronized on the registry, which
 * guards the shared entry list. When the target is already a supertype of the source, no entry is
 * needed and the unit transcoder is used.
 */
package app.messenger;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
    private final List<TranscoderEntry<?, ?>> entries = new ArrayList();

    @NonNull
    public synchronized <Z, R> List<Class<R>> getTargetClasses(@NonNull Class<Z> fromClass, @NonNull Class<R> toClass) {
        List<Class<R>> targetClasses;
        targetClasses = new ArrayList();
        if (toClass.isAssignableFrom(fromClass)) {
            targetClasses.add(toClass);
        } else {
            for (TranscoderEntry entry : this.entries) {
                if (entry.matches(fromClass, toClass)) {
                    targetClasses.add(toClass);
                }
            }
        }
        return targetClasses;
    }

    /**
     * Entries are appended, so earlier registrations are checked first in getTranscoder.
     */
    public synchronized <Z, R> void register(@NonNull Class<Z> fromClass, @NonNull Class<R> toClass, @NonNull ResourceTranscoder<Z, R> transcoder) {
        this.entries.add(new TranscoderEntry(fromClass, toClass, transcoder));
    }

    @NonNull
    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(@NonNull Class<Z> fromClass, @NonNull Class<R> toClass) {
        if (toClass.isAssignableFrom(fromClass)) {
            return (ResourceTranscoder<Z, R>) UnitTranscoder.get();
        }
        // The first matching entry in registration order wins.
        for (TranscoderEntry entry : this.entries) {
            if (entry.matches(fromClass, toClass)) {
                return (ResourceTranscoder<Z, R>) entry.transcoder;
            }
        }
        // Reached only when the types are unrelated and no entry matches.
        throw new IllegalArgumentException("No transcoder registered to transcode from " + fromClass + "" + toClass);
    }

    private static final class TranscoderEntry<Z, R> {
        private final Class<Z> fromClass;
        private final Class<R> toClass;
        final ResourceTranscoder<Z, R> transcoder;

        TranscoderEntry(@NonNull Class<Z> fromClass, @NonNull Class<R> toClass, @NonNull ResourceTranscoder<Z, R> transcoder) {
            this.fromClass = fromClass;
            this.toClass = toClass;
            this.transcoder = transcoder;
        }

        /**
         * An entry matches when it accepts the requested source class or a subclass of it, and
         * produces the requested target or a subclass of it. For example, an entry from Bitmap to
         * BitmapDrawable matches a request from Bitmap to Drawable.
         */
        public boolean matches(@NonNull Class<?> fromClass, @NonNull Class<?> toClass) {
            return this.fromClass.isAssignableFrom(fromClass) && toClass.isAssignableFrom(this.toClass);
        }
    }
}
