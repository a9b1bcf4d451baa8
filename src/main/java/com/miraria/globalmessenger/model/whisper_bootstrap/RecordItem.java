/*
 * Pairs an Android ImageView with a flag telling whether the rendered record belongs to the
 * current user; the constructor sets both values and the setters can replace them later.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

import android.widget.ImageView;

/**
 * <pre>
 * record dummy util for rendering chat on whisperdetail
 * </pre>
 */


public class RecordItem {

    public RecordItem(ImageView view, boolean isMe) {
        this.view = view;
        this.isMe = isMe;
    }

    private ImageView view;
    private boolean isMe;

    public ImageView getView() {
        return view;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        isMe = me;
    }

    public void setView(ImageView view) {
        this.view = view;
    }
}
