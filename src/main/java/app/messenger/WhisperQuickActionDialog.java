/*
 * Dialog fragment offering actions on one whisper item. The item and two flags travel in the
 * fragment arguments set by newInstance and are read back when the view is built, to choose which
 * actions are visible. A tapped action reports an integer code to the host activity, which must
 * implement WhisperActionListener, and then closes the dialog. The listener is held only between
 * attach and detach.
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
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.SessionUtil;

public class WhisperQuickActionDialog extends BaseDialogFragment implements View.OnClickListener {
    //layout

    private ViewGroup contentGroup;
    private TextView titleText;
    private TextView messageText;
    private TextView copyText;
    private TextView forwardText;
    private TextView transferText;
    private TextView quoteText;
    private TextView importantText;
    private TextView openInText;
    private TextView saveText;
    private TextView deleteText;
    private Button cancelButton;
    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private WhisperActionListener listener;

    /**
     * Returns null when no arguments were set, and callers treat that as no item.
     */
    private WhisperDetailItem getWhisperParcel() {
        if (getArguments() != null) {
            return getArguments().getParcelable("WHISPER_PARCEL");
        }
        return null;
    }

    /**
     * Both flags default to false when the arguments or the key are missing, which hides forward,
     * open in and save.
     */
    private boolean isOnlyForFile() {
        if (getArguments() != null) {
            return getArguments().getBoolean("ONLY_FOR_FILE", false);
        }
        return false;
    }

    private boolean isLocalExist() {
        if (getArguments() != null) {
            return getArguments().getBoolean("LOCAL_EXIST", false);
        }
        return false;
    }

    /**
     * Stores the item and flags in a Bundle, so they are restored with the fragment instead of
     * being held in fields.
     */
    public static WhisperQuickActionDialog newInstance(WhisperDetailItem whisperParcel, boolean isOnlyForFile, boolean localExist) {
        Bundle args = new Bundle();
        args.putParcelable("WHISPER_PARCEL", whisperParcel);
        args.putBoolean("ONLY_FOR_FILE", isOnlyForFile);
        args.putBoolean("LOCAL_EXIST", localExist);
        return newInstance(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // WhisperActionListener.
        listener = (WhisperActionListener) activity;
    }

    @Override
    public void onClick(View view) {
        // Cancel closes the dialog without reading the item or notifying the listener.
        if (view.equals(cancelButton)) {
            dismiss();
            return;
        }
        WhisperDetailItem parcel = getWhisperParcel();
        WhisperDetailItem item = parcel;
        // Without an item the dialog stays open and nothing is reported.
        if (item == null) {
            return;
        }
        // Codes sent: forward 0, quote 1, copy 2, open in 3, save 4, delete 5.
        if (view == copyText) {
            if (listener != null) {
                listener.onMenuItemClick(item, 2);
            }
        } else if (view == quoteText) {
            if (listener != null) {
                listener.onMenuItemClick(item, 1);
            }
        } else if (view == forwardText) {
            if (listener != null) {
                listener.onMenuItemClick(item, 0);
            }
        } else if (view == saveText) {
            if (listener != null) {
                listener.onMenuItemClick(item, 4);
            }
        } else if (view == openInText) {
            if (listener != null) {
                listener.onMenuItemClick(item, 3);
            }
        } else if (view == deleteText) {
            if (listener != null) {
                listener.onMenuItemClick(item, 5);
            }
        }
        // Reached after any handled action and also for views not matched above.
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set, which is why it is called
        // while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false); //prevent touch outside to close dialog
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_quick_action_whisper, container, false);
        //bind view
        contentGroup = view.findViewById(R.id.vg_content);
        cancelButton = view.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);
        titleText = view.findViewById(R.id.tv_title);
        messageText = view.findViewById(R.id.tv_msg);
        copyText = view.findViewById(R.id.tv_copy);
        forwardText = view.findViewById(R.id.tv_forward);
        transferText = view.findViewById(R.id.tv_transfer_clouddisk);
        quoteText = view.findViewById(R.id.tv_quote_message);
        importantText = view.findViewById(R.id.tv_important_message);
        openInText = view.findViewById(R.id.tv_open_in);
        saveText = view.findViewById(R.id.tv_save_clouddisk);
        deleteText = view.findViewById(R.id.tv_delete_message);
        WhisperDetailItem parcel = getWhisperParcel();
        if (parcel != null) {
            final boolean fileEntity = parcel.getFile() != null;
            titleText.setText(parcel.getName());
            // A session setting picks the HTML memo or the plain-text memo; for a file item the
            // file name is shown instead.
            String contentShown = SessionUtil.isShowWhisperHtmlContent(getContext()) ? parcel.getMemo() : parcel.getPlainTextMemo();
            messageText.setText(fileEntity? parcel.getFile().getFilename() : contentShown);
            // The important and transfer actions are always hidden and get no click listener.
            importantText.setVisibility(View.GONE);
            transferText.setVisibility(View.GONE);
            // Example: with a local copy present and only-for-file set, forward shows; if either
            // flag is false, forward, open in and save all stay hidden.
            boolean showForward = isLocalExist() && isOnlyForFile();
            forwardText.setVisibility(showForward ? View.VISIBLE:View.GONE);
            // When downloads are not allowed, open in and save are hidden whatever showForward is.
            if (!FeatureUtils.isFileDownloadAllowed(getActivity())) {
                openInText.setVisibility(View.GONE);
                saveText.setVisibility(View.GONE);
            } else {
                openInText.setVisibility(showForward ? View.VISIBLE : View.GONE);
                // Save also needs cloud disk support: with downloads allowed, showForward true and
                // no cloud disk, open in shows and save stays hidden.
                saveText.setVisibility( !SessionUtil.isCloudDiskSupported(getContext()) ? View.GONE : (showForward ? View.VISIBLE : View.GONE));
            }
        } else {
            // With no item the content area is hidden, leaving only the cancel button.
            contentGroup.setVisibility(View.GONE);
        }

        //bind click
        copyText.setOnClickListener(this);
        // Listeners are attached to hidden views as well; a hidden view receives no taps.
        forwardText.setOnClickListener(this);
        quoteText.setOnClickListener(this);
        saveText.setOnClickListener(this);
        openInText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here stops onClick from calling into a detached activity, since
        // onClick checks for null.
        listener = null;
    }

    private static WhisperQuickActionDialog newInstance(Bundle args) {
        WhisperQuickActionDialog f = new WhisperQuickActionDialog();
        // A null args leaves the arguments unset, so the getters return their defaults.
        f.setStyle(STYLE_NORMAL, R.style.GlobalMessengerTheme_MyDialog);
        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }

    public interface WhisperActionListener {
        /**
         * action is one of the integer codes sent by onClick.
         */
        void onMenuItemClick(WhisperDetailItem item, int action);
    }
}
