/*
 * Login form that collects a domain, user id and password, prefills them from the last saved
 * session, and reports user actions to its host activity through LoginListener. The host must
 * implement LoginListener, or attaching throws ClassCastException. Edits to the domain or id box
 * copy the text into the domain and userId fields and reschedule one shared AutoLoginUpdater 300
 * ms later, so a burst of typing leads to a single availability check. onCreateView must run
 * before loadSavedValues, which onActivityCreated calls, because loadSavedValues writes into the
 * views found there.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import java.lang.ref.WeakReference;

import app.messenger.AuthSession;
import app.messenger.WarningOverlayBase;

public class LoginFragment extends WarningOverlayBase {


    /**
     * Callbacks to the host; onLogin gets the domain and id with spaces removed, the password as
     * typed, and the checkbox state.
     */
    public interface LoginListener{
        void onLogin(String domain, String username, String password, boolean autoLogin);
        void onForgotPassword(String domain);
        void onFingerprintClick();
        void onLoginDestroyed();
    }
    private LoginListener loginListener;
    private EditText domainInput;
    private EditText userIdInput;
    private EditText passwordInput;
    private TextView autoLoginLabel;

    // Shows the fingerprint option instead of the auto-login box when it is available for the entered domain and id.
    private static class AutoLoginUpdater implements Runnable{

        /**
         * Held weakly, so a queued run does not keep the fragment reachable; run() does nothing
         * once the fragment has been collected.
         */
        private WeakReference<LoginFragment> activityRef;

        public AutoLoginUpdater(LoginFragment fragment){
            this.activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            LoginFragment loginFragment = this.activityRef.get();
            if(loginFragment == null){
                return;
            }
            // Uses the domain and userId last stored by the text watchers or by loadSavedValues,
            // not a fresh read of the boxes.
            boolean enabled = AuthSession.getInstance(loginFragment.getActivity()).isAutoLoginAvailable(loginFragment.domain, loginFragment.userId);

            // The two controls are exclusive: when auto-login is available the fingerprint area
            // shows and the checkbox hides, otherwise the reverse.
            loginFragment.fingerprintContainer.setVisibility(enabled? View.VISIBLE:View.GONE);
            loginFragment.autoLoginCheckBox.setVisibility(enabled? View.GONE:View.VISIBLE);
        }

    }

    private Handler handler = new Handler();
    private ViewGroup fingerprintContainer;
    private Button loginButton;
    private TextView forgotPasswordView;

    private CheckBox autoLoginCheckBox;
    private SwitchCompat autoLoginSwitch;

    private String domain;
    private String userId;

    /**
     * One task instance is shared by both watchers, so a removeCallbacks in either one also
     * cancels a check queued by the other.
     */
    private AutoLoginUpdater updateTask = new AutoLoginUpdater(this);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every view that loadSavedValues touches already exists. Its
        // setText calls also fire the text watchers, which queue an availability check.
        loadSavedValues(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time if the host cannot receive the login callbacks.
        if(activity instanceof LoginListener){
            this.loginListener = (LoginListener) activity;
        }else{
            throw new ClassCastException(activity.toString() + "must implement LoginFragmentDelegate");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        fingerprintContainer = view.findViewById(R.id.vg_finger_print);
        domainInput = view.findViewById(R.id.ed_domain);
        userIdInput = view.findViewById(R.id.ed_id);
        passwordInput = view.findViewById(R.id.ed_password);
        autoLoginCheckBox = view.findViewById(R.id.check_box_auto_login);
        autoLoginSwitch = view.findViewById(R.id.cb_auto_login);
        autoLoginLabel = view.findViewById(R.id.tv_auto_login);
        // When the layout has both the switch and its label and the device supports fingerprints,
        // the checkbox starts hidden. The delayed updater can show it again later.
        if(autoLoginSwitch != null && autoLoginLabel != null){
            AuthSession authSession = AuthSession.getInstance(this.getContext());
            if(authSession.isFingerprintSupported()){
                autoLoginCheckBox.setVisibility(View.GONE);
            }
        }
        forgotPasswordView = view.findViewById(R.id.tv_forgot_password);
        if(this.forgotPasswordView != null){
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        if(loginListener != null){
                            loginListener.onForgotPassword(domainInput.getText().toString());
                        }
                }
            });
        }
        domainInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each change cancels the pending check and queues a new one 300 ms out.
                // Typing "abc" quickly therefore yields one check, made after the last letter.
                domain = s.toString();
                handler.removeCallbacks(updateTask);
                handler.postDelayed(updateTask, 300);
            }
        });

        userIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userId = s.toString();
                handler.removeCallbacks(updateTask);
                handler.postDelayed(updateTask, 300);
            }
        });

        // Initial visibility depends only on device support. The delayed update later refines it
        // for the entered domain and id.
        boolean showFingerprint = AuthSession.getInstance(getActivity()).isFingerprintSupported();
        fingerprintContainer.setVisibility(showFingerprint? View.VISIBLE:View.GONE);
        fingerprintContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loginListener != null){
                    loginListener.onFingerprintClick();
                }
            }
        });

        loginButton  = view.findViewById(R.id.bt_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard from whichever box has focus; if none has focus, the
                // keyboard is left as it is.
                if(domainInput.isFocused()){
                    hideKeyboard(domainInput);
                }else if(userIdInput.isFocused()){
                    hideKeyboard(userIdInput);
                }else if(passwordInput.isFocused()){
                    hideKeyboard(passwordInput);
                }
                
                // Only space characters are stripped from domain and id, so " my id " becomes
                // "myid". The password is passed unchanged.
                String domain = domainInput.getText().toString().replaceAll(" ", "");
                String userId = userIdInput.getText().toString().replaceAll(" ", "");
                String password = passwordInput.getText().toString();

                // The checkbox state is sent even when the checkbox is hidden in favour of the
                // fingerprint option.
                LoginFragment.this.loginListener.onLogin(domain, userId, password, isAutoLoginChecked());
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // In the fragment lifecycle onDestroy runs before onDetach, so the host still receives
        // onLoginDestroyed before this clears the listener.
        this.loginListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the host the login screen is gone, so an unfinished login can be stopped.
        if (loginListener != null) {
            loginListener.onLoginDestroyed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reflects only the checkbox; autoLoginSwitch is not read here.
     */
    private boolean isAutoLoginChecked(){
        if(autoLoginCheckBox.isChecked()){
            return true;
        }else{
            return false;
        }
    }

    public static LoginFragment newInstance(){
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    private void hideKeyboard(EditText editText) {

        // Needs an attached activity, because getActivity() is used directly.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

    }

    /**
     * Prefills the form from values that SessionUtil kept from the last login and hides the
     * forgot-password link. The domain box gets the fixed domain literal when it is non-empty, and
     * the last saved domain otherwise.
     */
    public void loadSavedValues(Context applicationContext){
        forgotPasswordView.setVisibility(View.GONE);
        if(TextUtils.isEmpty("messenger.example")) {
            domainInput.setText(SessionUtil.getLastDomain(applicationContext));
        }else{
            domainInput.setText("messenger.example");
        }

        boolean isLastAutoLogin = SessionUtil.isLastAutoLogin(applicationContext);
        autoLoginCheckBox.setChecked(isLastAutoLogin);
        userIdInput.setText(SessionUtil.getLastUsername(applicationContext));
        passwordInput.setText(SessionUtil.getLastPassword(applicationContext));

        // These assignments run after the setText calls, whose watchers already stored the box
        // text. The fields therefore end up holding the saved domain and id, and the queued
        // availability check uses those values.
        this.domain = SessionUtil.getLastDomain(applicationContext);
        this.userId = SessionUtil.getLastUsername(applicationContext);

    }

}
