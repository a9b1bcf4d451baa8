/*
 * Shows a confirm alert and reports the choice to the hosting activity through ConfirmListener,
 * together with a caller-chosen id and an optional Parcelable holder. The text comes either from
 * strings or from resource ids stored in the arguments. onCreateDialog resolves the text and also
 * restores the holder, so onClick can pass it back.
 */
package app.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

public class ConfirmDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private ConfirmListener listener;
    private Parcelable holder;

    /**
     * The id comes back in onResult, so one listener can tell several dialogs apart.
     */
    public static ConfirmDialogFragment newInstance(String title, String msg, int id) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("title", title);
        bundle.putInt("ID", id);
        ConfirmDialogFragment instance = new ConfirmDialogFragment();
        instance.setArguments(bundle);
        return instance;
    }

    public static ConfirmDialogFragment newInstanceWithHolder(int titleId, int msgId, int id, Parcelable holder) {
        Bundle bundle = new Bundle();
        bundle.putInt("msgID", msgId);
        bundle.putInt("titleID", titleId);
        bundle.putInt("ID", id);
        bundle.putParcelable("holder", holder);
        ConfirmDialogFragment instance = new ConfirmDialogFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (ConfirmListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 when no ID argument was stored.
        int id = getArguments().getInt("ID", -1);
        // which uses the platform's button codes: -2 is the negative button and -1 the positive.
        // Other values, such as the neutral button, are ignored.
        switch (which) {
            case -2:
                if (this.listener != null) {
                    this.listener.onResult(false, id, this.holder);
                    break;
                }
                break;
            case -1:
                if (this.listener != null) {
                    this.listener.onResult(true, id, this.holder);
                    break;
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String msg = arguments.getString("msg");
        String title = arguments.getString("title");
        // Resource ids are used only when neither string was given. -1 marks an id that was not
        // stored, so that text stays null.
        if (msg == null && title == null) {
            int titleId = arguments.getInt("titleID", -1);
            int msgId = arguments.getInt("msgID", -1);
            if (msgId != -1) {
                msg = getString(msgId);
            }
            if (titleId != -1) {
                title = getString(titleId);
            }
        }
        // The holder is read here rather than in onClick, so onClick relies on onCreateDialog
        // having run.
        this.holder = arguments.getParcelable("holder");
        // Because the dialog is cancelable, dismissing it without pressing a button goes to cancel
        // handling rather than onClick, and nothing is reported.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setPositiveButton(17039370, this).setNegativeButton(17039360, this).setCancelable(true).create();
    }

    public interface ConfirmListener {
        void onResult(boolean confirmed, int id, Object holder);
    }
}
