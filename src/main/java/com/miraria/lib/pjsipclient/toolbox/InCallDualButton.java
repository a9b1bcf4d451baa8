/*
 * Inflates a two-button row, with each icon inside its own container and a spacer between them,
 * and reports icon taps to one listener as code 1 or 2. The containers and the spacer let the row
 * collapse to a single button; showEndCallState does this while also switching the first icon to
 * the end-call drawable. Icons are set as view backgrounds from resource IDs, and the enabled
 * setters act on the containers.
 */
package com.miraria.lib.pjsipclient.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miraria.bravotalk.R;

public class InCallDualButton extends LinearLayout implements View.OnClickListener {
    public interface InCallDualListener {
        public void onDualButtonClicked(InCallDualButton v, int buttonType);
    }

    /**
     * The containers are hidden as whole units together with spaceView, so the first button can
     * occupy the row alone.
     */
    private ViewGroup firstContainer;
    private ViewGroup secondContainer;
    private View spaceView;

    private ImageView firstIcon;
    private ImageView secondIcon;
    private InCallDualListener listener;

    public InCallDualButton(Context context) {
        this(context, null);
    }

    public InCallDualButton(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public InCallDualButton(Context context, AttributeSet attr, int defStyle) {
        super(context, attr);
        LayoutInflater.from(context).inflate(R.layout.widget_incall_dual_button_view, this, true);

        firstContainer = (ViewGroup) findViewById(R.id.vg_first);
        secondContainer = (ViewGroup) findViewById(R.id.vg_second);

        spaceView = findViewById(R.id.v_space);
        firstIcon = (ImageView) findViewById(R.id.imv_first);
        secondIcon = (ImageView) findViewById(R.id.imv_second);
        // The click listeners sit on the icons, not on the containers, so only a tap on an icon
        // reaches onClick.
        firstIcon.setOnClickListener(this);
        secondIcon.setOnClickListener(this);
    }

    public void showEndCallState() {
        firstIcon.setBackgroundResource(R.drawable.ic_call_decline_end_drawable);
        secondContainer.setVisibility(View.GONE);
        // The spacer is hidden along with the second container so no gap is left beside the first
        // button.
        spaceView.setVisibility(View.GONE);
    }

    /**
     * Leaves only the first button: the second container and the spacer are hidden.
     */
    public void hideIcons() {
        secondContainer.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while no listener is set.
        if (listener == null) return;
        // button types: 1 = first, 2 = second
        if (v == firstIcon) {
            listener.onDualButtonClicked(this, 1);
        } else if (v == secondIcon) {
            listener.onDualButtonClicked(this, 2);
        }
    }

    public void setButtonOneEnabled(boolean enabled) {
        // Sets the enabled state of the container only; the icon inside it, which carries the
        // click listener, is not changed here.
        firstContainer.setEnabled(enabled);
    }

    public void setButtonSecondEnabled(boolean enabled) {
        secondContainer.setEnabled(enabled);
    }

    public void setIconFirst(int resID) {
        // resID is applied as the background rather than the image source, the same way
        // showEndCallState sets the first icon.
        firstIcon.setBackgroundResource(resID);
    }

    public void setIconSecond(int resID) {
        secondIcon.setBackgroundResource(resID);
    }

    public void setListener(InCallDualListener listener) {
        this.listener = listener;
    }

    public void setTitleColorFirst(int color) {
    }

    public void setTitleColorSecond(int color) {
    }

    public void setTitleFirst(int resID) {
    }

    public void setTitleFirst(String text) {
    }

    public void setTitleSecond(int resID) {
    }

    public void setTitleSecond(String text) {
    }
}
