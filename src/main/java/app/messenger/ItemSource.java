/*
 * Contract for listing and appending FileListing entries; the list is non-null.
 */
package app.messenger;

import androidx.annotation.NonNull;

import java.util.List;

public interface ItemSource {

    @NonNull
    List<FileListing> getItems();

    void addItem(@NonNull FileListing file);
}
