/*
 * Dialog fragment listing actions for one chat message. newInstance packs the message and three
 * flags into arguments, and onCreateView reads them to show the title and text and to hide options
 * by server support, download permission, cloud-disk support, file state and sender. onClick maps
 * the tapped option to an action number and hands it to the host activity, which onAttach casts to
 * OnQuickActionListener, and then the dialog closes. Copy is the only action handled here, putting
 * the text on the clipboard.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.util.TimeUtils;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.SessionUtil;

public class QuickActionDialog extends BaseDialogFragment implements View.OnClickListener {

    private TextView copyView;
    private TextView forwardView;
    private TextView cloudDiskView;
    private TextView quoteView;
    private TextView importantView;
    private TextView openInView;
    private TextView saveCloudDiskView;
    private TextView cancelMessageView;
    private Button cancelButton;
    private ViewGroup contentContainer;
    private TextView titleView;
    private TextView messageView;

    /**
     * Each flag reads false when the fragment has no arguments.
     */
    private boolean shouldRemoveImportant() {
        if (getArguments() != null) {
            return getArguments().getBoolean("REMOVE_IMPORTANT_MESSAGE", false);
        }
        return false;
    }

    private boolean isOnlyForFile() {
        if (getArguments() != null) {
            return getArguments().getBoolean("ONLY_FOR_FILE", false);
        }
        return false;
    }

    private boolean isQuoteDisabled() {
        if (getArguments() != null) {
            return getArguments().getBoolean("DISABLE_QUOTE", false);
        }
        return false;
    }

    /**
     * Null when there are no arguments or MESSAGE_PARCEL is absent, and both callers check for
     * that.
     */
    private RoomInfo getMessage() {
        if (getArguments() != null) {
            return getArguments().getParcelable("MESSAGE_PARCEL");
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnQuickActionListener, otherwise this cast throws
        // ClassCastException when the dialog attaches.
        listener = (OnQuickActionListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored unless the fragment is resumed, so taps that arrive while it is being
        // torn down do nothing.
        if (!isResumed()) {
            return;
        }
        // Cancel closes the dialog before the message is even read.
        if (v.equals(cancelButton)) {
            dismiss();
            return;
        }
        RoomInfo message = getMessage();
        // Without a message no action runs and the dialog stays open.
        if (message == null) {
            return;
        }

        if (v == copyView) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
            String body = message.getTitle();
            // Copies the title, or the thumbnail URL when the title is empty; a null clipboard
            // service skips the copy, but the dialog still dismisses.
            String element = TextUtils.isEmpty(body) ? message.getThumbnailUrl() : body;
            ClipData clip = ClipData.newPlainText(getString(R.string.empty_string), element);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } else if (v == quoteView) {
            // Each listener call is skipped once onDetach has cleared the listener, and the dialog
            // still dismisses.
            if (listener != null) {
                listener.onQuickAction(message, 4);
            }
        } else if (v == forwardView) {
            if (listener != null) {
                listener.onQuickAction(message, 2);
            }
        } else if (v == cloudDiskView) {
            if (listener != null) {
                listener.onQuickAction(message, 3);
            }
        } else if (v == importantView) {
            if (listener != null) {
                // Sends 8 when the dialog was opened to remove the important mark, otherwise 5.
                listener.onQuickAction(message, shouldRemoveImportant() ? 8 : 5);
            }
        } else if (v == openInView) {
            if (listener != null) {
                listener.onQuickAction(message, 6);
            }
        } else if (v == saveCloudDiskView) {
            if (listener != null) {
                listener.onQuickAction(message, 7);
            }
        } else if (v == cancelMessageView) {
            if (listener != null) {
                listener.onQuickAction(message, 9);
            }
        }
        // Every path past the message check reaches this dismiss, including taps on views matched
        // by no branch.
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, so it is done while the
        // dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside touches don't dismiss it, so the user must pick the cancel button or an action.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned root itself.
        View root = inflater.inflate(R.layout.fragment_dialog_quick_action_message, container, false);

        contentContainer = (ViewGroup) root.findViewById(R.id.vg_content);
        cancelButton = (Button) root.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);

        titleView = (TextView) root.findViewById(R.id.tv_title);
        messageView = (TextView) root.findViewById(R.id.tv_msg);
        copyView = (TextView) root.findViewById(R.id.tv_copy);
        forwardView = (TextView) root.findViewById(R.id.tv_forward);
        cloudDiskView = (TextView) root.findViewById(R.id.tv_transfer_clouddisk);
        quoteView = (TextView) root.findViewById(R.id.tv_quote_message);
        importantView = (TextView) root.findViewById(R.id.tv_important_message);
        openInView = (TextView) root.findViewById(R.id.tv_open_in);
        saveCloudDiskView = (TextView) root.findViewById(R.id.tv_save_clouddisk);
        cancelMessageView = (TextView) root.findViewById(R.id.tv_cancel_message);

        RoomInfo message = getMessage();
        if (message != null) {
            boolean isComplete = message.isComplete();
            titleView.setText(message.getKey());
            messageView.setText(message.getTitle());

            // Important shows only when the server supports BOOKMARK and the message has no
            // thumbnail URL, and its label switches to the remove text when
            // REMOVE_IMPORTANT_MESSAGE is set.
            importantView.setVisibility(SessionUtil.hasSupportApi(getActivity(), "BOOKMARK")
                    && TextUtils.isEmpty(message.getThumbnailUrl()) ? View.VISIBLE : View.GONE);
            importantView.setText(shouldRemoveImportant() ? R.string.chat_option_remove_important_message
                    : R.string.chat_option_important_message);

            // Without download permission all three file options are hidden whatever the message
            // state; otherwise open-in needs a complete message, and the two cloud-disk options
            // need cloud-disk support plus isEnabled or isComplete respectively.
            if (!FeatureUtils.isFileDownloadAllowed(getActivity())) {
                cloudDiskView.setVisibility(View.GONE);
                openInView.setVisibility(View.GONE);
                saveCloudDiskView.setVisibility(View.GONE);
            } else {
                boolean isCloudDiskEnabled = SessionUtil.isCloudDiskSupported(getContext());
                cloudDiskView.setVisibility(isCloudDiskEnabled && message.isEnabled() ? View.VISIBLE : View.GONE);
                openInView.setVisibility(isComplete ? View.VISIBLE : View.GONE);
                saveCloudDiskView.setVisibility(isCloudDiskEnabled && isComplete ? View.VISIBLE : View.GONE);
            }
            // Forward depends only on completion or download, not on the download permission
            // above.
            forwardView.setVisibility((isComplete || message.isDownloaded()) ? View.VISIBLE : View.GONE);

            // Only the sender may cancel, and only shortly after sending
            Account account = AccountStore.getAccount(getContext());
            // Compares the account's user key with the message extra, and a missing account counts
            // as not the sender; the option also needs CANCELMSG support and a timestamp that
            // passes the 5-minute check.
            boolean isMine = account != null ? account.getUserKey().equals(message.getExtra()) : false;
            cancelMessageView.setVisibility(isMine && SessionUtil.hasSupportApi(getContext(), "CANCELMSG")
                    && TimeUtils.isWithinMinutes(message.getTimestamp(), 5) ? View.VISIBLE : View.GONE);

        } else {
            // Without a message the title and text area and the cancel-message option are hidden,
            // while the other options keep their layout defaults.
            contentContainer.setVisibility(View.GONE);
            cancelMessageView.setVisibility(View.GONE);
        }

        // File-only mode hides copy and quote; DISABLE_QUOTE then hides quote in any mode,
        // overriding the VISIBLE set here.
        if (isOnlyForFile()) {
            copyView.setVisibility(View.GONE);
            quoteView.setVisibility(View.GONE);
        } else {
            quoteView.setVisibility(View.VISIBLE);
        }
        if (isQuoteDisabled()) {
            quoteView.setVisibility(View.GONE);
        }

        // Every option gets the listener, hidden ones included; onClick matches views by identity,
        // so each field must be assigned before clicks arrive.
        copyView.setOnClickListener(this);
        forwardView.setOnClickListener(this);
        cloudDiskView.setOnClickListener(this);
        quoteView.setOnClickListener(this);
        importantView.setOnClickListener(this);
        openInView.setOnClickListener(this);
        saveCloudDiskView.setOnClickListener(this);
        cancelMessageView.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached dialog holds no reference to the old activity; onClick checks for
        // null before calling it.
        listener = null;
    }

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnQuickActionListener listener;

    /**
     * Receives the message and an action number: 2 forward, 3 cloud-disk transfer, 4 quote, 5 or 8
     * important, 6 open in, 7 save to cloud disk, 9 cancel message.
     */
    public interface OnQuickActionListener {
        void onQuickAction(RoomInfo message, int action);
    }

    /**
     * Delegates with isOnlyFile false, so copy stays visible and quote shows unless it is
     * disabled.
     */
    public static QuickActionDialog newInstance(RoomInfo message, boolean removeImportant, boolean disableQuote) {
        return newInstance(message, false, removeImportant, disableQuote);
    }

    /**
     * Every flag is written explicitly, so for dialogs built here the getters never fall back to
     * their defaults.
     */
    public static QuickActionDialog newInstance(RoomInfo message, boolean isOnlyFile, boolean removeImportant, boolean disableQuote) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("MESSAGE_PARCEL", message);
        arguments.putBoolean("ONLY_FOR_FILE", isOnlyFile);
        arguments.putBoolean("REMOVE_IMPORTANT_MESSAGE", removeImportant);
        arguments.putBoolean("DISABLE_QUOTE", disableQuote);
        return newInstance(arguments);
    }

    private static QuickActionDialog newInstance(Bundle arguments) {
        QuickActionDialog dialogFragment = new QuickActionDialog();
        // The style is set before the dialog is shown so the custom dialog theme applies; a null
        // bundle leaves the fragment without arguments, and the getters then return their
        // defaults.
        dialogFragment.setStyle(STYLE_NORMAL, R.style.GlobalMessengerTheme_MyDialog);
        if (arguments != null) {
            dialogFragment.setArguments(arguments);
        }
        return dialogFragment;
    }

}
