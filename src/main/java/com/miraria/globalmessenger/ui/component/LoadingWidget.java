/*
 * A reusable loading overlay that is bound to a container view inside an inflated layout and
 * switches it between three states: a progress display, a text message, or hidden. bindViews must
 * run first; it looks up the child views, hides the container and stores the layout's initial
 * message text. Every later call null-checks each view, so calls made before binding, or made when
 * a child is missing, change only the touch flag. The shared touchBlocked flag is read by the
 * container's touch listener, so touches are swallowed only while loading is shown.
 */
package com.miraria.globalmessenger.ui.component;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public final class LoadingWidget {
    private ViewGroup horizontalGroup;
    private ProgressBar horizontalProgress;
    private TextView messageView;
    private View container;
    /**
     * Read by the container's touch listener: true consumes touch events so views under the
     * overlay get none. It is set by showLoading and cleared by hide and showMessage.
     */
    private boolean touchBlocked;
    private ProgressBar circularProgress;

    /**
     * Captured from the message view's layout text during bindViews. It stays null if no message
     * view exists, in which case showDefaultMessage sets no text.
     */
    private String defaultMessage;

    public void showDefaultMessage() {
        showMessage(defaultMessage);
    }

    public void showDefaultLoading() {
        showLoading(false);
    }

    /**
     * If widgetId is not found, every other field stays null and the widget does nothing visible.
     * Binding hides the container, so the widget starts in the hidden state.
     */
    public void bindViews(View root, int widgetId) {
        container = root.findViewById(widgetId);

        if (container == null) {
            return;
        }

        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchBlocked;
            }
        });

        container.setVisibility(View.GONE);
        horizontalGroup = container.findViewById(R.id.vg_hor);
        horizontalProgress = container.findViewById(R.id.widget_loading_process_bar_hor);
        circularProgress = container.findViewById(R.id.widget_loading_process_bar);
        messageView = container.findViewById(R.id.widget_message);

        if (messageView != null) {
            defaultMessage = messageView.getText().toString();
        }
    }

    public void setProgress(int progress) {
        if(horizontalProgress != null) {
            horizontalProgress.setProgress(progress);
        }
    }

    /**
     * True shows the horizontal bar group with its progress reset to 0 for attachment uploads, and
     * hides the spinner; false shows only the circular spinner. In both modes the message is
     * hidden and touches are blocked until hide or showMessage.
     */
    public void showLoading(boolean loadAttachment) {
        if (this.container != null) {
            this.container.setVisibility(View.VISIBLE);
        }

        if (this.circularProgress != null) {
            this.circularProgress.setVisibility(loadAttachment ? View.GONE : View.VISIBLE);
        }

        if (this.horizontalGroup != null) {
            this.horizontalGroup.setVisibility(loadAttachment ? View.VISIBLE : View.GONE);
        }

        // Resetting here means a new attachment load starts from an empty bar instead of the last
        // value passed to setProgress.
        if (this.horizontalProgress != null) {
            this.horizontalProgress.setProgress(0);
        }

        if (this.messageView != null) {
            this.messageView.setVisibility(View.GONE);
        }

        this.touchBlocked = true;
    }

    public void hide() {
        if (this.container != null) {
            this.container.setVisibility(View.GONE);
        }

        this.touchBlocked = false;
    }

    /**
     * Both progress indicators are hidden so only the text shows. Touches are unblocked, so the
     * message does not stop interaction with the views under it.
     */
    public void showMessage(String messageText) {
        if (this.container != null) {
            this.container.setVisibility(View.VISIBLE);
        }

        if (this.circularProgress != null) {
            this.circularProgress.setVisibility(View.GONE);
        }

        if (this.horizontalGroup != null) {
            this.horizontalGroup.setVisibility(View.GONE);
        }

        if (this.messageView != null) {
            this.messageView.setText(messageText);
            this.messageView.setVisibility(View.VISIBLE);
        }

        this.touchBlocked = false;
    }
}
