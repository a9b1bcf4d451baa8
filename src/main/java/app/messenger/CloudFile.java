/*
 * One file of a cloud listing; the key it inherits from BaseText decides isTextEmpty.
 */
package app.messenger;

import android.text.TextUtils;

/** A file entry (FILE) of a cloud disk listing. */
public class CloudFile extends BaseText {
    public String name;
    public String time;
    public String size;
    public String privilege;

    /** An entry without a key cannot be opened or attached, so listings leave it out. */
    public boolean isTextEmpty() {
        return TextUtils.isEmpty(key);
    }
}
