/*
 * Dialog fragment for entering a room name, with a clear button and a public or private choice.
 * newInstance stores the item id, room key, initial name and privacy flags as arguments;
 * onCreateView applies the privacy flags and onActivityCreated fills the text field. On OK, the
 * host activity, which must implement NameListener, receives the id, key, public flag and typed
 * name, while cancel skips that. Both buttons hide the keyboard and dismiss the dialog 200 ms
 * later through a weakly held runnable.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;

import java.lang.ref.WeakReference;

public class RoomNameDialog extends BaseDialogFragment implements View.OnClickListener {
    private Button okButton, cancelButton;
    private ViewGroup clearButton;
    private RadioGroup privacyGroup;

    private EditText inputField;
    /**
     * Set from the host activity in onAttach and cleared in onDetach; clicks on OK or cancel do
     * nothing while it is null.
     */
    private NameListener listener;

    public RoomNameDialog() {
    }

    /**
     * Dismisses 200 ms later on the current thread's looper; the runnable holds the dialog weakly,
     * so a pending post does not keep the dialog reachable.
     */
    private void dismissDelayed() {
        new Handler().postDelayed(new DismissRunnable(this), 200);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays empty when there are no arguments; newInstance stores an empty string in place of
        // a null name.
        String currentName = "";
        if (getArguments() != null) {
            currentName = getArguments().getString("k_b_dt_name");
        }

        if (!TextUtils.isEmpty(currentName)) {
            clearButton.setVisibility(View.VISIBLE);
        }

        inputField.setText(currentName);
        // Places the cursor after the initial text.
        inputField.setSelection(inputField.getText().length());

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while the field has text, so it hides again after
                // clearing.
                clearButton.setVisibility(inputField.getText().length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // NameListener.
        listener = (NameListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Clearing works even without a listener and leaves the dialog open.
        if (v.equals(clearButton)) {
            inputField.setText("");
            return;
        }

        if (listener == null) {
            return;
        }

        if (v.equals(cancelButton)) {
            KeyboardUtil.hideKeyboard(getContext(), inputField);
            dismissDelayed();
            return;
        }

        // Any click other than clear or cancel counts as OK. The public flag is true when the
        // dialog was opened as public-only, whatever the hidden radio group shows, or when the
        // public button is checked.
        if (getArguments() != null) {
            String name = inputField.getText().toString();
            String key = getArguments().getString("k_b_dt_key");
            long itemId = getArguments().getLong("k_b_dt_id");

            listener.onNameConfirmed(itemId, key,
                    getArguments().getBoolean("k_b_dt_alias_public_only")
                    || privacyGroup.getCheckedRadioButtonId() == R.id.rad_public,
                    name);
        }

        KeyboardUtil.hideKeyboard(getContext(), inputField);
        dismissDelayed();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title bar and keeps the dialog open on touches outside it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_input_room_name_menu, container, false);
        okButton = (Button) v.findViewById(R.id.bt_ok);
        cancelButton = (Button) v.findViewById(R.id.bt_cancel);
        clearButton = (ViewGroup) v.findViewById(R.id.imv_clear);
        inputField = (EditText) v.findViewById(R.id.ed_input);
        privacyGroup = (RadioGroup) v.findViewById(R.id.rad_group_private_public);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // Arguments must be set, as newInstance does, or this throws; public-only hides the radio
        // group, and the default-public flag picks the button that starts checked.
        boolean isPublicOnly = getArguments().getBoolean("k_b_dt_alias_public_only");
        privacyGroup.setVisibility(isPublicOnly ? View.GONE : View.VISIBLE);
        boolean isPublic = getArguments().getBoolean("k_b_dt_def_public");
        privacyGroup.check(isPublic ? R.id.rad_public : R.id.rad_private);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard request is posted to the field so it runs after the view's queued work;
        // nothing happens before onCreateView has set the field.
        if(inputField != null) {
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) inputField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }

    /**
     * Applies the dialog style and packs every value the lifecycle methods read into the arguments
     * under the k_b_dt_ keys.
     */
    public static RoomNameDialog newInstance(long itemId, String roomKey, boolean aliasPublicOnly, String defText, boolean def_public) {
        RoomNameDialog fragment = new RoomNameDialog();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.GlobalMessengerTheme_MyDialog);

        Bundle args = new Bundle();
        args.putLong("k_b_dt_id", itemId);
        args.putString("k_b_dt_key", roomKey);
        args.putBoolean("k_b_dt_alias_public_only", aliasPublicOnly);
        args.putBoolean("k_b_dt_def_public", def_public);
        args.putString("k_b_dt_name", defText == null ? "" : defText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host activity; receives the confirmed alias together with the id and key
     * from the arguments and the public choice.
     */
    public interface NameListener {
        void onNameConfirmed(long itemId, String key, boolean isPublic, String alias);
    }

    static class DismissRunnable implements Runnable {
        WeakReference<RoomNameDialog> ref;

        public DismissRunnable(RoomNameDialog dialog) {
            this.ref = new WeakReference<>(dialog);
        }

        @Override
        public void run() {
            // Does nothing once the dialog has been garbage-collected.
            RoomNameDialog dialog = ref.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
