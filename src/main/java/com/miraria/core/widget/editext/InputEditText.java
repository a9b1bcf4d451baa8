/*
 * Adds two behaviours to the app's edit text. When emoticons are enabled, a text watcher passes
 * the whole text through EmoticonUnicodeManager.addEmotion and writes the result back only when it
 * differs. When a callback is set, onCreateInputConnection offers image MIME types to the keyboard
 * and wraps the connection, so committed content reaches that callback after any read permission
 * is granted.
 */
package com.miraria.core.widget.editext;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.garteno.lib.widget.popupmenuchat.emoj.EmoticonUnicodeManager;

/**
 * The chat's message input. It accepts images committed by the keyboard (stickers, GIFs) and hands
 * them to its callback, and with emoticons enabled turns typed shortcuts such as (smile) into the
 * emoji character.
 */
public class InputEditText extends AppCompatEditText {

    /** Receives content the keyboard commits instead of text. */
    public interface KeyBoardInputCallback {
        void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);
    }

    /**
     * The content types offered to the keyboard through EditorInfo.
     */
    private static final String[] MIME_TYPES = {"image/png", "image/gif", "image/jpeg", "image/webp"};

    private KeyBoardInputCallback keyBoardInputCallback;
    private boolean enableEmojicon;
    /**
     * Set while the watcher rewrites the text, because that rewrite fires afterTextChanged again.
     */
    private boolean replacing;

    public InputEditText(Context context) {
        super(context);
        init();
    }

    public InputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!enableEmojicon || replacing) {
                    return;
                }
                // Works on a copy so the editable changes only when a replacement actually
                // happened.
                SpannableStringBuilder text = new SpannableStringBuilder(s);
                EmoticonUnicodeManager.getInstance(getContext()).addEmotion(text);
                // Comparing the strings avoids a rewrite on every keystroke when nothing was
                // replaced.
                if (!text.toString().equals(s.toString())) {
                    replacing = true;
                    // The replacing flag guards this call: replacing the text re-enters
                    // afterTextChanged, which would otherwise convert again.
                    s.replace(0, s.length(), text);
                    replacing = false;
                }
            }
        });
    }

    public void setEnableEmojicon(boolean enable) {
        this.enableEmojicon = enable;
    }

    public boolean isEnableEmojicon() {
        return enableEmojicon;
    }

    /**
     * The callback is read when the keyboard opens an input connection, so setting it after a
     * connection exists takes effect only for the next one.
     */
    public void setKeyBoardInputCallbackListener(KeyBoardInputCallback callback) {
        this.keyBoardInputCallback = callback;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // Without a callback, the plain connection is returned and no image types are offered.
        if (connection == null || keyBoardInputCallback == null) {
            return connection;
        }
        EditorInfoCompat.setContentMimeTypes(editorInfo, MIME_TYPES);
        return InputConnectionCompat.createWrapper(connection, editorInfo, new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat info, int flags, Bundle opts) {
                // The keyboard asks for a temporary read grant; if requesting it throws, returning
                // false tells the keyboard the content was refused.
                if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    try {
                        info.requestPermission();
                    } catch (Exception e) {
                        return false;
                    }
                }
                if (keyBoardInputCallback != null) {
                    keyBoardInputCallback.onCommitContent(info, flags, opts);
                }
                // true marks the content as handled even when no callback is left to receive it.
                return true;
            }
        });
    }
}
