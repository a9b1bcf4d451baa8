/*
 * Plain PopupWindow subclass; it only builds the base window from a context.
 */
package app.messenger;

import android.content.Context;
import android.widget.PopupWindow;

public class CustomPopupWindow extends PopupWindow {

    public CustomPopupWindow(Context context) {
        super(context);
    }

}
