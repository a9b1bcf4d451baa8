/*
 * The contract of a file cache keyed by Glide keys. Readers call getFile. Writers call loadFile,
 * which hands a target file to a LoadCallback and keeps it only when write returns true.
 */
package app.messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

import java.io.File;

/**
 * A file store keyed by Glide keys: getFile returns the file kept for a key (or null), loadFile
 * asks the callback to write the data for a key into the file the store hands it.
 */
public interface ModelFileLoader {

    /** Writes the data of one key into the given file. */
    interface LoadCallback {
        /** Returns true if the file was written and should be kept. */
        boolean write(@NonNull File file);
    }

    @Nullable
    File getFile(Key model);

    void loadFile(Key model, LoadCallback callback);
}
