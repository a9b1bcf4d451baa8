/*
 * Builds a one-line search EditText with a borderless clear button to its right and forwards its
 * events to one delegate. Every text change, whether typed, set by setSearchText or cleared,
 * passes through afterTextChanged, which toggles the button and reports the new text. A tap on the
 * clear button therefore reports an empty onTextChanged before onTextCleared gets the old text.
 * The keyboard helpers do nothing when InputMethodManager is unavailable.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Search field with a clear button: an EditText that reports each change and the search key to
 * its delegate, and a button (shown while there is text) that empties it.
 */
public class EditTextClearView extends LinearLayout {

    /**
     * Only onTextChanged must be implemented; the other two do nothing by default.
     */
    public interface EditTextClearDelegate {
        void onTextChanged(String text);

        /** The search key was pressed. */
        default void onSearch(String query) {
        }

        /** The clear button emptied the field, which held previousText. */
        default void onTextCleared(String previousText) {
        }
    }

    private final EditText editText;
    private final ImageButton clearButton;
    /**
     * May be null; every callback checks it, so events before setDelegate are dropped.
     */
    private EditTextClearDelegate delegate;

    public EditTextClearView(Context context) {
        this(context, null);
    }

    public EditTextClearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        clearButton = new ImageButton(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setBackground(null);
        // Hidden at first because the field starts empty.
        clearButton.setVisibility(GONE);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText("") from clearText also lands here, hiding the button and reporting an
                // empty string.
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (delegate != null) delegate.onTextChanged(s.toString());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed, and only when a delegate exists; returning
                // false leaves the IME's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && delegate != null) {
                    delegate.onSearch(getSearchText());
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before clearing, since clearText empties the field and fires onTextChanged
                // with an empty string.
                String previous = getSearchText();
                clearText();
                if (delegate != null) delegate.onTextCleared(previous);
            }
        });
    }

    public void setDelegate(EditTextClearDelegate delegate) {
        this.delegate = delegate;
    }

    public String getSearchText() {
        return editText.getText().toString();
    }

    public void setSearchText(String text) {
        editText.setText(text);
        // Puts the cursor after the text; skipped for null or empty text.
        if (!TextUtils.isEmpty(text)) editText.setSelection(text.length());
    }

    public void setHintText(String hint) {
        editText.setHint(hint);
    }

    public void clearText() {
        editText.setText("");
    }

    public void clearSearchText() {
        clearText();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void showKeyboard() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the soft input is shown for the focused editor.
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void focusAndShowKeyboard() {
        showKeyboard();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so it acts only while the view is attached to a window.
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
