/*
 * Dialog for entering or picking a room tag: the user types a tag or taps one from the suggested
 * list, then OK passes the stored id, user keys and entered text to the host activity. Arguments
 * set by the factory methods supply the initial tag, suggestions, id and keys. Views are found in
 * onCreateView before onActivityCreated fills them, and the host activity must implement
 * OnTagsConfirmedListener.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;

import java.util.ArrayList;

public class RoomTagDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button cancelButton;
    private ViewGroup clearButton;
    private EditText inputField;
    /**
     * Set in onAttach and cleared in onDetach; while it is null, OK and Cancel clicks do nothing.
     */
    private OnTagsConfirmedListener listener;
    private Button okButton;
    /**
     * Suggested tags from the arguments; null when none were passed, in which case list taps are
     * ignored.
     */
    private ArrayList<String> tags;
    private ListView tagListView;

    public interface OnTagsConfirmedListener {
        void onTagsConfirmed(long id, ArrayList<String> keys, String tag);
    }

    /**
     * Single-user form: wraps the one user key in a list and delegates to newInstanceWithTags.
     */
    public static RoomTagDialog newInstance(long customTagID, String userKey, String tag, ArrayList<String> ckeys) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(userKey);
        return newInstanceWithTags(customTagID, keys, tag, ckeys);
    }

    public static RoomTagDialog newInstanceWithTags(long customTagID, ArrayList<String> userKeys, String tag, ArrayList<String> ckeys) {
        RoomTagDialog dialog = new RoomTagDialog();
        dialog.setStyle(0, R.style.GlobalMessengerTheme_MyDialog);
        Bundle args = new Bundle();
        args.putLong("k_b_dt_id", customTagID);
        args.putStringArrayList("k_b_dt_key", userKeys);
        args.putString("k_b_dt_tag_name", tag);
        args.putStringArrayList("k_b_dt_tag_list", ckeys);
        dialog.setArguments(args);
        return dialog;
    }

    private void dismissDelayed() {
        // Dismissal waits 200 ms, giving the keyboard time to close first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RoomTagDialog.this.dismiss();
            }
        }, 200L);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        String tag;
        super.onActivityCreated(savedInstanceState);
        // Without arguments the tag starts empty and no suggestion list is shown.
        if (getArguments() != null) {
            tag = getArguments().getString("k_b_dt_tag_name");
            this.tags = getArguments().getStringArrayList("k_b_dt_tag_list");
        } else {
            tag = "";
        }
        if (this.tags != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, this.tags);
            this.tagListView.setAdapter(adapter);
            this.tagListView.setOnItemClickListener(this);
        }
        if (!TextUtils.isEmpty(tag)) {
            // The clear button is shown only when there is initial text; later edits toggle it
            // through the text watcher.
            this.clearButton.setVisibility(View.VISIBLE);
        }
        this.inputField.setText(tag);
        // Places the cursor at the end of the initial text.
        this.inputField.setSelection(this.inputField.getText().length());
        this.inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RoomTagDialog.this.clearButton.setVisibility(RoomTagDialog.this.inputField.getText().length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OnTagsConfirmedListener.
        this.listener = (OnTagsConfirmedListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Clear works even without a listener; it only empties the field, and the watcher hides
        // the clear button.
        if (v.equals(this.clearButton)) {
            this.inputField.setText("");
        } else if (this.listener != null) {
            if (v.equals(this.cancelButton)) {
                KeyboardUtil.hideKeyboard(getContext(), this.inputField);
                dismissDelayed();
                return;
            }
            // Any click other than Clear or Cancel, which in this layout is OK, confirms the text
            // as typed, even when empty.
            if (getArguments() != null) {
                this.listener.onTagsConfirmed(getArguments().getLong("k_b_dt_id"), getArguments().getStringArrayList("k_b_dt_key"), this.inputField.getText().toString());
            }
            KeyboardUtil.hideKeyboard(getContext(), this.inputField);
            dismissDelayed();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before the dialog's content
        // is set.
        dialog.getWindow().requestFeature(1);
        // Outside touches cannot close the dialog, so it ends only through OK or Cancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_input_room_tag_menu, container, false);
        this.okButton = (Button) v.findViewById(R.id.bt_ok);
        this.cancelButton = (Button) v.findViewById(R.id.bt_cancel);
        this.clearButton = (ViewGroup) v.findViewById(R.id.imv_clear);
        this.inputField = (EditText) v.findViewById(R.id.ed_input);
        this.tagListView = (ListView) v.findViewById(R.id.tag_list_view);
        this.okButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.tags == null) {
            return;
        }
        // The tapped suggestion replaces the input text and the cursor moves to its end.
        String tag = this.tags.get(position);
        this.inputField.setText(tag);
        this.inputField.setSelection(this.inputField.getText().length());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.inputField != null) {
            // Posting defers showing the keyboard until the field is attached and laid out; flag 1
            // is InputMethodManager.SHOW_IMPLICIT.
            this.inputField.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) RoomTagDialog.this.inputField.getContext().getSystemService("input_method");
                    if (imm != null) {
                        imm.showSoftInput(RoomTagDialog.this.inputField, 1);
                    }
                }
            });
        }
    }
}
