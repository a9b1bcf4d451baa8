/*
 * Shows a number, a status line and an elapsed-time Chronometer for a call, and is refreshed by
 * calling updateCallState whenever the call changes. The numeric state code decides whether the
 * timer runs, stops or is hidden, and CallStateChecker decides which status text appears. The
 * timer base is the connect time supplied by the caller, on the SystemClock.elapsedRealtime clock
 * that Chronometer counts from; getDuration reads that same base.
 */
package com.miraria.lib.pjsipclient.toolbox;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.lib.pjsipclient.CallStateChecker;

import java.util.Locale;

public class LCDView extends RelativeLayout {
    private TextView numberText;
    private TextView statusText;
    private Chronometer elapsedTimer;

    public LCDView(Context context) {
        this(context, null);
    }

    public LCDView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public LCDView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr);
        LayoutInflater.from(context).inflate(R.layout.widget_incall_lcd_view, this, true);
        numberText = (TextView) findViewById(R.id.tv_number);
        statusText = (TextView) findViewById(R.id.tv_status);
        elapsedTimer = (Chronometer) findViewById(R.id.elapsedTime);
    }

    public void updateCallState(String number, int callId, int callState, long connectTime, boolean isLocalSideHeld,
            boolean isRedirected, boolean isIncoming, boolean isVideo) {
        // The base is set before branching on the state, so it stays current even while the timer
        // is hidden; getDuration depends on it.
        elapsedTimer.setBase(connectTime);
        // Codes 102 to 105 only hide the timer, without stopping it; code 107 below both stops and
        // hides it.
        if (callState == 104 || callState == 103
                || callState == 102 || callState == 105) {
            elapsedTimer.setVisibility(View.GONE);
        } else if (callState == 106) {
            // Under code 106 the timer runs only while the call is not held locally. A local hold
            // stops and hides it, and a later update without the hold restarts it from the same
            // base, so time spent on hold is still counted.
            if (isLocalSideHeld) {
                elapsedTimer.stop();
                elapsedTimer.setVisibility(View.GONE);
            } else {
                // For video calls the number row is hidden, and nothing in this view makes it
                // visible again.
                if (isVideo) numberText.setVisibility(View.GONE);

                elapsedTimer.start();
                elapsedTimer.setVisibility(View.VISIBLE);
            }
        } else if (callState == 107) {
            elapsedTimer.stop();
            elapsedTimer.setVisibility(View.GONE);
        } else {
            elapsedTimer.setVisibility(View.GONE);
        }

        if (CallStateChecker.isInProgress(callState)) {
            // The status is two strings joined by a space: the incoming or calling string first,
            // then the voice or face string chosen by isVideo.
            String connectMode = super.getContext().getString(R.string.call_state_voice_talk);
            if (isVideo) connectMode = super.getContext().getString(R.string.call_state_face_talk);

            if (isIncoming) {
                statusText.setText(String.format(Locale.ENGLISH, "%s %s",
                        super.getContext().getString(R.string.call_state_incoming), connectMode));
            } else {
                statusText.setText(String.format(Locale.ENGLISH, "%s %s",
                        super.getContext().getString(R.string.call_state_calling), connectMode));
            }
        } else if (CallStateChecker.isEnded(callState)) {
            statusText.setText(R.string.call_ended);
        } else {
            // States that are neither in progress nor ended clear the status line.
            statusText.setText("");
        }
    }

    public long getDuration() {
        // Reads the clock rather than the timer, so the count runs from the base even while the
        // timer is stopped. Integer division drops the fraction: a base of 10000 ms and a current
        // time of 75500 ms give 65500 / 1000 = 65 seconds.
        return (SystemClock.elapsedRealtime() - elapsedTimer.getBase()) / 1000;
    }

    public void setNumber(String number) {
        numberText.setText(number);
    }

}
