/*
 * A dialog fragment that asks for one line of text and hands it back to the host activity,
 * together with the starting text and three caller tags. newInstance puts the title, initial text
 * and tags into the arguments. onCreateView inflates the layout and wires both buttons, and
 * onActivityCreated then fills the input, so it relies on onCreateView having run first. The host
 * activity must implement OnInputListener, because onAttach casts it; the reference is dropped in
 * onDetach.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;

public class InputTextDialog extends BaseDialogFragment implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    private EditText inputView;
    private OnInputListener listener;

    private static InputTextDialog create(Bundle bundle) {
        InputTextDialog dialog = new InputTextDialog();
        // Style 0 is DialogFragment.STYLE_NORMAL, so the theme alone sets the dialog's look.
        dialog.setStyle(0, R.style.GlobalMessengerTheme_MyDialog);
        if (bundle != null) {
            dialog.setArguments(bundle);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String initText = "";
        if (getArguments() != null) {
            // Arguments are set only through newInstance; without them the input starts empty.
            initText = getArguments().getString("k_b_init_text");
        }
        inputView.setText(initText);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnInputListener)activity;
    }

    @Override
    public void onClick(View view) {
        // Any click not on cancel is taken as OK. It reports only when both a listener and
        // arguments exist, and every path hides the keyboard before dismissing.
        if(view.equals(cancelButton)){
            KeyboardUtil.hideKeyboard(getActivity(), inputView);
            dismiss();
        } else if (listener != null) {
            if (getArguments() != null) {
                String result = inputView.getText().toString();
                String initText = getArguments().getString("k_b_init_text");
                String tag1 = getArguments().getString("k_b_tag1");
                String tag2 = getArguments().getString("k_b_tag2");
                String tag3 = getArguments().getString("k_b_tag3");
                // whoInited receives the original text, so the host can compare it with the edited
                // result.
                listener.onInput(initText, result, tag1, tag2, tag3);
            }
            KeyboardUtil.hideKeyboard(getActivity(), inputView);
            dismiss();
        } else {
            KeyboardUtil.hideKeyboard(getActivity(), inputView);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        String title = null;
        if (getArguments() != null) {
            title = getArguments().getString("k_b_title");
        }
        dialog.setTitle(TextUtils.isEmpty(title) ? "" : title);
        // A stray touch outside the dialog cannot dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_input_text, container, false);
        okButton = (Button)v.findViewById(R.id.bt_ok);
        cancelButton = (Button)v.findViewById(R.id.bt_cancel);
        inputView  = (EditText)v.findViewById(R.id.ed_input);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnInputListener {
        void onInput(final String whoInited, final String input, final String tag1, final String tag2, final String tag3);
    }

    /**
     * The tags are not read by the dialog itself; they come back as given in onInput.
     */
    public static InputTextDialog newInstance(String title, String initText, String tag1, String tag2, String tag3) {
        Bundle args = new Bundle();
        args.putString("k_b_tag1", tag1);
        args.putString("k_b_tag2", tag2);
        args.putString("k_b_tag3", tag3);
        args.putString("k_b_title", title);
        args.putString("k_b_init_text", initText);
        InputTextDialog dialog = create(args);
        return dialog;
    }
}
