/*
 * Shows a small dialog for one board attachment, with two actions and a cancel button, and passes
 * the chosen action to the host activity. newInstance stores the attachment in the arguments
 * bundle. onAttach takes the activity as the callback and onDetach drops it, while onClick reads
 * the attachment back from the arguments on each click. Clicks that arrive while detached are
 * ignored.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;

public class BoardPhotoInfoDialog extends BaseDialogFragment implements View.OnClickListener {

    private BoardPhotoInfoCallback listener;

    private TextView deleteView;
    private TextView editView;
    private Button cancelButton;

    public static BoardPhotoInfoDialog newInstance(BoardAttachment attachment) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("BUNDLE_BOARD_PARCEL", attachment);
        return create(bundle);
    }

    private static BoardPhotoInfoDialog create(Bundle args) {
        BoardPhotoInfoDialog dialog = new BoardPhotoInfoDialog();
        // Style 0 is DialogFragment.STYLE_NORMAL; the theme sets how the dialog looks.
        dialog.setStyle(0, R.style.GlobalMessengerTheme_MyDialog);
        if (args != null) {
            dialog.setArguments(args);
        }
        return dialog;
    }

    /**
     * Returns null when no arguments were set. create skips setArguments for a null bundle, though
     * newInstance always passes one.
     */
    private BoardAttachment getAttachment() {
        if (getArguments() != null) {
            return (BoardAttachment) getArguments().getParcelable("BUNDLE_BOARD_PARCEL");
        }
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BoardPhotoInfoCallback; otherwise this cast throws
        // ClassCastException on attach.
        listener = (BoardPhotoInfoCallback) activity;
    }

    @Override
    public void onClick(View view) {
        // Returns before dismissing, so a click that arrives after onDetach leaves the dialog
        // open.
        if (listener == null) {
            return;
        }
        
        if (view == editView) {
            listener.openBoardDetail(getAttachment());
        }
        else if (view == deleteView) {
            listener.showPhotoDetails(getAttachment());
        }
        else if (view == cancelButton) {
            dismiss();
        }
        // Every click that gets past the listener check ends here, so the dialog closes after
        // either action.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why this
        // runs right after creation and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The listeners are attached here, and onClick compares the clicked view with these three
        // fields by identity.
        View v = inflater.inflate(R.layout.fragment_dialog_board_photo_info, container, false);
        editView = (TextView) v.findViewById(R.id.tv_edit);
        editView.setOnClickListener(this);
        deleteView = (TextView) v.findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(this);
        cancelButton = (Button) v.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);
        return v;
    }

    public interface BoardPhotoInfoCallback {
        void openBoardDetail(BoardAttachment aAttachment);
        void showPhotoDetails(BoardAttachment aAttachment);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the dialog from calling into an activity it is no longer
        // attached to.
        listener = null;
    }
}
