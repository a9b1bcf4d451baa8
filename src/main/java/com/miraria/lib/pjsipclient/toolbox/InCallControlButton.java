/*
 * Inflates three image buttons (mute, hide, speaker) into this layout and turns their clicks into
 * integer codes for a single registered listener. Mute and speaker act as toggles through the
 * view's selected state, which is flipped on click before the listener runs; hide only reports the
 * click. The owning screen drives everything else through setters: enabling or disabling buttons,
 * swapping their background drawables, and setting selected states from outside without triggering
 * a callback.
 */
package com.miraria.lib.pjsipclient.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miraria.bravotalk.R;

public class InCallControlButton extends LinearLayout implements View.OnClickListener {

	/**
	 * Receives this view together with the code chosen in onClick, so one listener can serve more
	 * than one control row.
	 */
	public interface InCallControlListener {
		public void onControlClicked(InCallControlButton v, int buttonType);
	}

	private ImageView muteButton;
	private ImageView hideButton;
	private ImageView speakerButton;

	private InCallControlListener listener;

	public InCallControlButton(Context context) {
		this(context, null);
	}

	public InCallControlButton(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public InCallControlButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr);

		// attachToRoot is true, so the inflated children are added to this layout; the
		// findViewById calls below only find the buttons because of that.
		LayoutInflater.from(context).inflate(R.layout.widget_incall_control_view, this, true);

		muteButton = (ImageView) findViewById(R.id.bt_mute);
		hideButton = (ImageView) findViewById(R.id.bt_hide);
		speakerButton = (ImageView) findViewById(R.id.bt_speaker);

		muteButton.setOnClickListener(this);
		hideButton.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, the click is dropped before any toggle, so mute and speaker keep
		// their selected state until a listener exists.
		if (listener == null) return;

		// button types: 1 = mute, 2 = hide, 3 = speaker
		if (v == muteButton) {
			// The state is flipped before the callback so the listener can read isSelected() for
			// the new value; for example, false becomes true and the listener sees true.
			muteButton.setSelected(!muteButton.isSelected());
			listener.onControlClicked(this, 1);
		} else if (v == speakerButton) {
			speakerButton.setSelected(!speakerButton.isSelected());
			listener.onControlClicked(this, 3);
		} else if (v == hideButton) {
			// Hide keeps no selected state; only the click is reported.
			listener.onControlClicked(this, 2);
		}

	}

	public void setEnableHideControl(boolean enabled) {
		hideButton.setEnabled(enabled);
		if (enabled)
			hideButton.setBackgroundResource(R.drawable.ic_call_hide_drawable);
		else
			hideButton.setBackgroundResource(R.drawable.ic_call_hide_disable);
	}

	public void setEnableMuteControl(boolean enabled) {
		muteButton.setEnabled(enabled);
		if (enabled)
			muteButton.setBackgroundResource(R.drawable.ic_call_mute_drawable);
		else
			muteButton.setBackgroundResource(R.drawable.ic_call_mute_disable);
	}

	/**
	 * Applies the same enabled flag, and the matching normal or disabled drawable, to all three
	 * buttons in one call.
	 */
	public void setEnabledButton(boolean enabled) {
		muteButton.setEnabled(enabled);
		speakerButton.setEnabled(enabled);
		hideButton.setEnabled(enabled);
		if (enabled) {
			muteButton.setBackgroundResource(R.drawable.ic_call_mute_drawable);
			speakerButton.setBackgroundResource(R.drawable.ic_call_speaker_drawable);
			hideButton.setBackgroundResource(R.drawable.ic_call_hide_drawable);
		} else {
			muteButton.setBackgroundResource(R.drawable.ic_call_mute_disable);
			speakerButton.setBackgroundResource(R.drawable.ic_call_speaker_disable);
			hideButton.setBackgroundResource(R.drawable.ic_call_hide_disable);
		}
	}

	public void setHaveSupportSpeakerControl(boolean enabled) {
		speakerButton.setBackgroundResource(R.drawable.ic_call_speaker_drawable);
	}

	public void setListener(InCallControlListener listener) {
		this.listener = listener;
	}

	/**
	 * Changes only the selected state and never calls the listener, so it can mirror a speaker
	 * change made elsewhere without causing an echo callback.
	 */
	public void setSpeakerOnOff(boolean onOff) {
		speakerButton.setSelected(onOff);
	}

	/**
	 * Same pattern as setSpeakerOnOff, applied to the mute button.
	 */
	public void setVoiceMuteOnOff(boolean onOff) {
		muteButton.setSelected(onOff);
	}
}
