/*
 * Tells whether the inherited text is null or has zero length.
 */
package app.messenger;

import android.text.TextUtils;

public class TextEmptyCheck extends BaseText {
    public boolean isTextEmpty() {
        return TextUtils.isEmpty(text);
    }
}
