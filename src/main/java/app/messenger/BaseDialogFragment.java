/*
 * The tag comes from getDialogTag, so a subclass can override it to let several copies coexist.
 * show() removes the old copy and adds this one in a single transaction, so both are never shown
 * at once. showDialog only calls show.
 */
package app.messenger;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base of the app's dialogs: shows itself under its class name as tag, replacing a copy of the same
 * dialog that is still showing, so a double tap does not stack two dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

    /** The tag the dialog is added under. */
    protected String getDialogTag() {
        return getClass().getSimpleName();
    }

    public void show(FragmentManager manager) {
        String tag = getDialogTag();
        FragmentTransaction ft = manager.beginTransaction();
        androidx.fragment.app.Fragment old = manager.findFragmentByTag(tag);
        if (old != null) {
            ft.remove(old);
        }
        ft.add(this, tag);
        // Allowing state loss: a dialog asked for while the host is saving its state is shown
        // rather than throwing IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    public void showDialog(FragmentManager manager) {
        show(manager);
    }
}
