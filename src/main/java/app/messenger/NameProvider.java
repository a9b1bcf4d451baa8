/*
 * Interface for objects that supply a label, which may be null.
 */
package app.messenger;

import androidx.annotation.Nullable;

public interface NameProvider {
    @Nullable
    String getLabel();
}
