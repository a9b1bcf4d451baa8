/*
 * Dialog fragment that shows an image attachment's format, file size and pixel dimensions.
 * newInstance stores the attachment in the arguments under BUNDLE_BOARD_PARCEL, and onCreateView
 * reads it back through getAttachment for each field, so the fragment must be created through
 * newInstance. onCreateDialog removes the title bar, and onCreateView makes the window background
 * transparent before filling the three text views.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.garteno.android.clouddiskexplorer.CloudDiskAdapter;

import java.util.Locale;

public class PhotoDetailsDialog extends BaseDialogFragment {

    private TextView sizeView;
    private TextView fileSizeView;
    private TextView resolutionView;

    /**
     * Create the dialog showing the details of an image attachment
     *
     * @param attachment      The attachment in the dialog
     * @return The dialog
     */
    public static PhotoDetailsDialog newInstance(BoardAttachment attachment) {
        Bundle args = new Bundle();
        args.putParcelable("BUNDLE_BOARD_PARCEL", attachment);
        return newInstanceFromBundle(args);
    }

    /**
     * The dialog theme is set before arguments are attached, and null arguments are simply not
     * set.
     */
    private static PhotoDetailsDialog newInstanceFromBundle(Bundle args) {
        PhotoDetailsDialog fragment = new PhotoDetailsDialog();
        fragment.setStyle(0, R.style.GlobalMessengerTheme_MyDialog);
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private String getFileExtension() {
        // The extension is upper-cased with an English locale so that the result does not depend
        // on the device language.
        return FileUtils.getExtension(getAttachment().getFileName()).toUpperCase(Locale.ENGLISH);
    }

    private BoardAttachment getAttachment() {
        // Returns null without arguments. The view code dereferences the result directly, so it
        // assumes the attachment was supplied.
        if (getArguments() != null) {
            return getArguments().getParcelable("BUNDLE_BOARD_PARCEL");
        } else {
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        // The no-title feature must be requested before the dialog's content is set, which is why
        // it is done here in onCreateDialog.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setStyle(1, R.style.MyDialog);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //set content
        View rootView = inflater.inflate(R.layout.fragment_dialog_board_photo_details, container, false);
        //transparent dialog background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Despite its name, this view receives the file format (tv_format).
        sizeView = (TextView) rootView.findViewById(R.id.tv_format);
        fileSizeView = (TextView) rootView.findViewById(R.id.tv_size);
        resolutionView = (TextView) rootView.findViewById(R.id.tv_resulution);

        sizeView.setText(getFileExtension());
        fileSizeView.setText(CloudDiskAdapter.formatFileSize(getAttachment().getFileSize()));
        // Formats the dimensions as width x height, for example 1920 and 1080 give "1920x1080".
        resolutionView.setText(String.format(Locale.ENGLISH, "%sx%s", getAttachment().getWidth(), getAttachment().getHeight()));
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
