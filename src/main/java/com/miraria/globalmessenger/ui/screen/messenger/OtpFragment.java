/*
 * A fragment that collects a one-time code and hands it to its host activity, which onAttach
 * requires to implement OtpFragmentListener. Typing enables the next button once at least 4
 * characters are entered. The button or the keyboard's Done action then shows the progress bar,
 * hides the keyboard and passes the raw text on. The input gets focus through synthetic taps
 * posted 200 ms after view creation and after each resume. onStop clears the input and notifies
 * the host.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;

import app.messenger.WarningOverlayBase;

public class OtpFragment extends WarningOverlayBase {

    /**
     * Implemented by the host activity; submitOtp gets the text as typed, and onOtpCleared follows
     * the clearing done in onStop.
     */
    public interface OtpFragmentListener {
        void submitOtp(String otp);

        void onOtpCleared();
    }

    private EditText otpInput;
    private Button nextButton;
    private ProgressBar progressBar;

    private OtpFragmentListener listener;

    /**
     * Checks no length itself: the button path relies on the button being enabled only at 4 or
     * more characters, and the Done path checks the length before calling. Without an attached
     * listener, nothing happens.
     */
    private void submitOtp() {
        if (listener != null) {
            progressBar.setVisibility(View.VISIBLE);
            KeyboardUtil.hideKeyboard(getContext(), otpInput);
            listener.submitOtp(otpInput.getText().toString());
        }
    }

    public static OtpFragment newInstance(){
        OtpFragment f = new OtpFragment();
        return f;
    }

    /**
     * Needs onCreateView to have run, since it uses the inflated views.
     */
    public void resetInput() {
        progressBar.setVisibility(View.GONE);
        otpInput.setText("");
        // A tap at the right edge (x = width - 1, y = 0) focuses the field with the caret at the
        // end; clearing the text has already disabled the next button through the watcher.
        otpInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, otpInput.getWidth() - 1, 0f, 0));
        otpInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, otpInput.getWidth() - 1, 0f, 0));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
         if (!(activity instanceof OtpFragmentListener)) {
            throw new ClassCastException(activity.toString()
                    + "must implement LoginOTPFragmentDelegate");
        } else {
            // Held until onDetach, which sets it back to null.
            this.listener = (OtpFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otp_login, container, false);
        otpInput = view.findViewById(R.id.ed_otp);
        nextButton = view.findViewById(R.id.bt_next);
        progressBar = view.findViewById(R.id.progress_bar);

        // Disabled from the start, because the watcher only fires when the text changes.
        nextButton.setEnabled(false);

        // Delayed 200 ms so the field is laid out before the tap at (0, 0). On first display this
        // runs alongside the right-edge tap queued by onResume.
        otpInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                otpInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                otpInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
            }
        }, 200);

        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // No upper bound: "123" leaves the button disabled, while "1234" and longer enable
                // it.
                nextButton.setEnabled(s.length() >= 4);
            }
        });

        otpInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only with 4 or more characters; any other case returns false so the
                // default editor action handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE && otpInput.getText().length() >= 4) {
                    submitOtp();
                    return true;
                }

                return false;
            }
        });



        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOtp();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the listener is null, submitOtp and the clearing in onStop no longer do anything.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen refocuses the field with the caret at
        // the end.
        otpInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                otpInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, otpInput.getWidth() - 1, 0f, 0));
                otpInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, otpInput.getWidth() - 1, 0f, 0));
            }
        }, 200);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only while attached: progress is hidden and the input emptied before the host is told,
        // so the host sees a cleared field.
        if (listener != null) {
            progressBar.setVisibility(View.GONE);
            otpInput.setText("");
            listener.onOtpCleared();
        }
    }
}
