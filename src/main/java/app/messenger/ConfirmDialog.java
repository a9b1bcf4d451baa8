/*
 * OK/Cancel confirmation dialog whose title and message come from string resources stored in its
 * arguments. The host activity is cast to PaintingCallbacks when attached. It then gets
 * onStateChanged with true for OK or false for Cancel, plus the caller's ID, so one activity can
 * tell several dialogs apart. Showing commits the fragment transaction while allowing state loss.
 */
package app.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private PaintingCallbacks listener;

    public static ConfirmDialog newInstance(int strTitleID, int strMsgID, int uniqueID) {
        Bundle bundle = new Bundle();
        bundle.putInt("msgID", strMsgID);
        bundle.putInt("titleID", strTitleID);
        bundle.putInt("ID", uniqueID);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement PaintingCallbacks.
        listener = (PaintingCallbacks) activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Gives -1 when no ID was stored. Cancelling the dialog without pressing a button does not
        // reach this handler, so the listener is not told.
        int id = getArguments().getInt("ID", -1);
        switch (which) {
            case Dialog.BUTTON_NEGATIVE:
                if (listener != null)
                    listener.onStateChanged(false, id);
                break;
            case Dialog.BUTTON_POSITIVE:
                if (listener != null)
                    listener.onStateChanged(true, id);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg;
        String title;
        Bundle bundle = getArguments();
        msg = bundle.getString("msg");
        title = bundle.getString("title");

        // Plain-text msg and title arguments win. Resource IDs are read only when both are
        // missing, and -1 marks an absent ID, which leaves that part null so it is not shown.
        if (msg == null && title == null) {
            int titleID = bundle.getInt("titleID", -1);
            int msgID = bundle.getInt("msgID", -1);

            if (msgID != -1)
                msg = getString(msgID);
            if (titleID != -1)
                title = getString(titleID);

        }


        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setCancelable(true)
                .create();
    }


    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return showDialog(transaction, tag, true);
    }

    public int showDialog(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);

        // Returns the commit identifier. With state loss allowed, the commit goes through even
        // after the activity saved its state, but the dialog may then be lost on restore.
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
