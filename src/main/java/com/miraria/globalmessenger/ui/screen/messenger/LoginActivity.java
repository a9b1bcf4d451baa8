/*
 * Runs the login screen. One fragment container switches between the login form, an OTP prompt, a
 * forgot-password screen and a password-change screen, while the activity itself drives sign-in. A
 * manual or stored-credential login goes through performLogin. It wipes local chat and contact
 * data when the domain or account differs from the saved session, saves the new credentials, shows
 * a progress dialog and registers for push. The push callback then asks MessengerCenterService to
 * log in. Results come back as local broadcasts to loginReceiver, which is registered only between
 * onResume and onStop. A device-authentication path through AuthSession can rerun performLogin
 * with a stored digital password.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.bravotalk.R;
import com.miraria.core.widget.treeview.TreeState;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.NoSearchProgressDialog;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.digital_authentication.provider.DigitalLogin;

import app.messenger.AccountStore;
import app.messenger.AuthSession;
import app.messenger.AutoLoginFactory;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.MessengerBaseActivity;
import app.messenger.PushProvider;
import app.messenger.PushProviderFactory;
import app.messenger.Priority;
import app.messenger.ServerAddress;
import app.messenger.StateListenerHost;
import app.messenger.StorageInfo;

/**
 * <b>Description</b>: Display a Fragments to handle login mechanism with remote server for the Messenger Application<br>
 * <b>Activity chain</b>:
 * <ul>
 * <li> Here -> Home </li>
 * </ul>
 */

public class LoginActivity extends MessengerBaseActivity implements LoginFragment.LoginListener, 
                                                                    OtpFragment.OtpFragmentListener, 
                                                                    PasswordChangeFragment.PasswordChangeDelegate {
    /**
     * Tags for fragments placed in R.id.fragment_login. The OTP and reset-password tags are looked
     * up with findFragmentByTag so that an existing instance is reused instead of being added
     * again.
     */
    private static final String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT_TAG";
    
    private static final String LOGIN_OTP_FRAGMENT_TAG = "LOGIN_OTP_FRAGMENT_TAG";
    private static final String LOGIN_FORGOT_PASSWORD_FRAGMENT_TAG = "LOGIN_FORGOT_PASSWORD_FRAGMENT_TAG";
    private static final String LOGIN_RESET_PASSWORD_FRAGMENT_TAG = "LOGIN_RESET_PASSWORD_FRAGMENT_TAG";
    
    /**
     * Created lazily by showProgress and reused across calls. resetLoginState dismisses it and
     * sets it to null, so the next showProgress builds a fresh dialog with the current message.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the LOGIN_SUCCESS broadcast and cleared at the start of every performLogin.
     * onLoginDestroyed reads it to decide whether the service must be stopped.
     */
    private boolean loginSucceeded = false;

    /**
     * Credentials of the server login in progress. performLogin fills them only when a real server
     * login is needed; pushCallback and submitOtp reuse them to call MessengerCenterService.login.
     */
    private String siteUrl;
    private String userId;
    private String password;
    /**
     * Read from the internal extra in onCreate, and every static starter below sets it to true.
     * Only when it is true does LOGIN_SUCCESS verify the auth session and start HomeActivity.
     */
    private boolean internalLogin;
    /**
     * Last code submitted from OtpFragment. It is cleared when a new login starts, when the OTP
     * screen is left and on each refreshSession pass.
     */
    private String otpCode;
    
    /**
     * Set from an extra in onCreate. While true, the next call to onFingerprintClick or
     * refreshSession clears it and returns early without prompting.
     */
    private boolean showResetPassword;
    
    /**
     * Device-authentication prompt. refreshSession starts authentication only while this prompt is
     * showing.
     */
    private AutoLoginFactory.AutoLoginHelper autoLoginHelper;
    
    private static final String TAG = "LoginActivity";
    
    /**
     * True from onResume or onRestoreInstanceState until onSaveInstanceState or onStop. The OTP
     * branch checks it because committing a fragment transaction after state is saved throws
     * IllegalStateException.
     */
    protected boolean resumed;
    
    /**
     * Holds the server-not-supported dialog so onDestroy can dismiss it and avoid leaking its
     * window.
     */
    private AlertDialog errorDialog;
    
    /*
     * Handle login messages from the Messenger system (@see MessengerCenterService)
     * Intent contain action of the operation and error message 
     * */
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.miraria.globalmessenger.action.LOGIN_UNKNOWN_ERROR")) {
                String errorMessage = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.error");
                setKeepScreenOn(false);

                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                // Dismisses the progress dialog, releases the push provider and stops the service,
                // so the next attempt starts from scratch.
                resetLoginState(true);
                
            } else if (action.equals("com.miraria.globalmessenger.action.LOGIN_FAILED_ERROR")) {
                String errorMessage = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.error");
                
                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                resetLoginState(true);
                
            } else if (action.equals("com.miraria.globalmessenger.action.LOGIN_SERVER_NOT_SUPPORT")) {
                String errorMessage = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.error");
                
                // The dialog's OK button opens the app's store listing; Cancel only closes it.
                showServerError(errorMessage);
                resetLoginState(true);
                
            } else if (action.equals("com.miraria.globalmessenger.action.ACTION_LOGIN_REQUIRE_OTP")) {
                // The pending attempt is torn down before the OTP screen appears. submitOtp later
                // sends a new login with the stored credentials plus the code.
                resetLoginState(true);
                
                /*
                 * In activity running on lifecycle, make sure resume state to be true before running fragment transaction
                 * */
                if (!resumed) return;

                // When the OTP screen is already shown, for example after a second OTP request,
                // its input is cleared instead of stacking another fragment.
                OtpFragment otpFragment = ((OtpFragment)getSupportFragmentManager().findFragmentByTag(LOGIN_OTP_FRAGMENT_TAG));
                if (otpFragment == null) {
                    getSupportFragmentManager().beginTransaction().
                        replace(R.id.fragment_login, OtpFragment.newInstance(), LOGIN_OTP_FRAGMENT_TAG).commit();
                } else {
                    otpFragment.resetInput();
                }
                
            } else if (action.equals("com.miraria.globalmessenger.action.LOGIN_SUCCESS")) {
                // Set before finish() so that onLoginDestroyed, which runs when the login fragment
                // is torn down, does not stop the service.
                loginSucceeded = true;
                
                GlobalMessenger.initPackageManager(LoginActivity.this, true);
                
                if (internalLogin) {
                    // Captured before verify so the listener can compare the saved session
                    // password with the digital login's password.
                    final String tempLastPassword = SessionUtil.getPassword(LoginActivity.this);
                    // The listener receives the verify outcome: failure marks a lock as pending,
                    // and success checks the digital login's stored password.
                    AuthSession.getInstance(context).getStateHost().verify(new StateListenerHost.StateListener() {
                        @Override
                        public void onEvent(boolean success, StorageInfo object, Priority priority) {
                            if (!success) {
                                AuthSession.getInstance(context).setLockPending(true);
                            } else {
                                DigitalLogin digitalLogin = AuthSession.getInstance(context).getDigitalLogin();
                                if (digitalLogin != null) {
                                    String newPassword = digitalLogin.getPassword();
                                    if (!TextUtils.isEmpty(newPassword) && !newPassword.equals(tempLastPassword)) {
                                        // update local password
                                        AuthSession.getInstance(LoginActivity.this).updatePassword(tempLastPassword);
                                    }
                                }
                            }
                        }
                    });
                    AuthSession.getInstance(context).release();
                    Intent intent2 = new Intent(LoginActivity.this, HomeActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task is
                    // reused and the activities above it are cleared.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // These extras carry message text; a non-empty value means the server accepted
                    // the login but asks for a password reset or an upgrade.
                    String newversionMessage = intent.getStringExtra("com.miraria.globalmessenger.action.LOGIN_SUCCESS_BUT_REQUIRE_NEW_VERSION");
                    String resetPasswordMessage = intent.getStringExtra("com.miraria.globalmessenger.action.LOGIN_SUCCESS_BUT_RESET_PASSWORD");

                    boolean requireNewVersion = !TextUtils.isEmpty(newversionMessage);
                    boolean requireResetPassword = !TextUtils.isEmpty(resetPasswordMessage); 
                    
                    // Home is started first, then the reset-password and upgrade screens go on top
                    // of it. When both messages are present, the upgrade screen is started last.
                    startActivity(intent2);

                    if (requireResetPassword) {
                        RequireResetPasswordActivity.start(context, resetPasswordMessage);
                    }
                    
                    if (requireNewVersion) {
                        UpgradeVersionActivity.start(context, newversionMessage);
                    }
                } 
                
                /*
                 * Here, activity received login signal is success, 
                 * just reset login state and do finish action
                 * */
                resetLoginState(false);
                // resetLoginState(false) runs before finish() so the progress dialog and push
                // provider are released while the service keeps running.
                finish();
            }
        }
    };

    /**
     * Called by the push provider after register(). Error codes 3 and 2 abort the attempt with a
     * toast and stop the service; any other value starts the server login.
     */
    PushProvider.PushCallback pushCallback = new PushProvider.PushCallback()
    {
        @Override
        public void onResult(int error, String registrationId)
        {
            if (error == 3) {
                Toast.makeText(getApplicationContext(), R.string.err_login_c2dm_no_account_error, Toast.LENGTH_SHORT)
                    .show();
                resetLoginState(true);
            } else if (error == 2) {
                if (TextUtils.isEmpty(registrationId)) {
                    Toast.makeText(getApplicationContext(), R.string.err_login_c2dm_failed_error, Toast.LENGTH_SHORT).show();
                } else {
                    // For error 2, a non-empty registrationId argument is shown directly as the
                    // toast text.
                    Toast.makeText(getApplicationContext(), registrationId, Toast.LENGTH_LONG).show();
                }
                resetLoginState(true);
            } else {
                // check SIP
                SipController.clearSession();

                // Sends the credentials stored by performLogin with an empty OTP; the server may
                // answer with ACTION_LOGIN_REQUIRE_OTP.
                MessengerCenterService.login(LoginActivity.this, siteUrl, userId, password, "", false);
            }
        }
    };
    /**
     * Created lazily in initPushProvider and released and nulled by resetLoginState, so each
     * attempt after a reset gets a new provider bound to pushCallback.
     */
    PushProvider pushProvider;

    /**
     * Reset login state, clean up component
     * */
    private void resetLoginState(boolean doStopService) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (pushProvider != null) {
            pushProvider.release(this);
            pushProvider = null;
        }

        // Do if explicit flag
        if (doStopService) {
            // Callers pass false only on the success paths, where the service must keep running
            // for HomeActivity.
            MessengerCenterService.stopService(this);
        }
    }

    private void showLoginProgress() {
        showProgress(getString(R.string.progress_dialog_message));
    }
    
    private void initPushProvider() {
        // Check push config resource
        boolean isGcm = getResources().getBoolean(R.bool.push_config_is_gcm);
        boolean isFcm = getResources().getBoolean(R.bool.push_config_is_fcm);

        String providerType;
        if (isFcm) {
            providerType = "provider_fcm";
        } else
            providerType = isGcm ? "provider_gcm" : "provider_c2dm";

        // An existing provider is kept, but register() runs on every call, so repeated attempts
        // re-register on the same provider.
        if (pushProvider == null) {
            pushProvider = PushProviderFactory.createProvider(providerType, this, pushCallback);
        }
        pushProvider.register();
    }

    private void showServerError(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);

        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.openMarket(LoginActivity.this, "com.miraria.globalmessenger");
            }
        });

        // Kept in a field so onDestroy can dismiss it.
        errorDialog = dialogBuilder.create();
        errorDialog.show();
    }

    /*
     * Set and clear keep screen on flag from activity
     * */
    private void setKeepScreenOn(boolean isSet) {
        if (isSet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /*
     * From login fragment
     * */
    @Override
    public void onForgotPassword(String domainAddress) {
        // Added, not replaced, on top of the login form with a back-stack entry, so Back returns
        // to the form with its input intact.
        ForgotPasswordFragment frag = ForgotPasswordFragment.newInstance(domainAddress);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_login, frag, LOGIN_FORGOT_PASSWORD_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    /*
     * From login fragment
     * */
    @Override
    public void onLoginDestroyed() {
        Logger2.debug(TAG, "Destroy current login");
        // Only an unfinished or failed login stops the service; after success the service must
        // stay up.
        if (!loginSucceeded) {
            resetLoginState(true);
        }
    }
    
    @Override
    public void onPasswordChanged() {
        // Pops the reset-password transaction that onCreate added with addToBackStack, revealing
        // the login form beneath it.
        getSupportFragmentManager().popBackStack();
    }
    
    @Override
    public void onFingerprintClick() {
        if (showResetPassword) {
            showResetPassword = false;
            return;
        }
        
        // Prompts only when device authentication is enabled. A prompt that is still showing is
        // dismissed first, so only one is ever visible.
        if (AuthSession.getInstance(this).isEnabled()) {
            if (autoLoginHelper != null && autoLoginHelper.isShowing()) {
                autoLoginHelper.dismiss();
            }

            autoLoginHelper = new AutoLoginFactory.AutoLoginHelper(LoginActivity.this, new AutoLoginFactory.AutoLoginListener() {
                @Override
                public void onCancel() {
                    // Cancelling the prompt clears the pending lock.
                    AuthSession.getInstance(LoginActivity.this).setLockPending(false);
                }
            });
            autoLoginHelper.show();
            // Called right after show(), because refreshSession starts authentication only while
            // the prompt is showing.
            refreshSession();
        }
    }
    
    /**
     * Called from onResume and onFingerprintClick. It authenticates only when AuthSession is
     * enabled and the prompt is showing, so a plain resume without a prompt does nothing beyond
     * clearing otpCode.
     */
    private void refreshSession() {
        
        if (showResetPassword) {
            showResetPassword = false;
            return;
        }
        
        otpCode = "";
        if (AuthSession.getInstance(this).isEnabled()) {
            if (autoLoginHelper != null && autoLoginHelper.isShowing()) {
                AuthSession.getInstance(this).setLockPending(false);

                // On success the prompt closes and performLogin runs with the saved domain and
                // user plus the digital password. The digitalLogin flag is true, so only a changed
                // user id counts as an account change.
                AuthSession.getInstance(this).getStateHost().authenticate(new StateListenerHost.StateListener() {
                    @Override
                    public void onEvent(boolean success, StorageInfo object, Priority priority) {
                        if (success) {
                            if (autoLoginHelper != null) {
                                autoLoginHelper.dismiss();
                            }
                            
                            Context context = LoginActivity.this;
                            String lastDomain = SessionUtil.getDomain(context);
                            String lastEmail = SessionUtil.getUserId(context);
                            String digitalPassword = AuthSession.getInstance(context).getDigitalLogin().getPassword();
                            
                            // When any saved value is empty, no login starts, but the session is
                            // still released.
                            if (!TextUtils.isEmpty(lastDomain) && !TextUtils.isEmpty(lastEmail) && 
                                    !TextUtils.isEmpty(digitalPassword)) {
                                performLogin(lastDomain, lastEmail, digitalPassword, false, true);
                            }
                            AuthSession.getInstance(context).release();
                        } else {
                            // On failure, a message is shown as a toast and a retry is offered
                            // unless the user is locked out. A finished attempt closes the prompt
                            // and clears the pending lock.
                            if (object.hasMessage()) {
                                if (autoLoginHelper != null && !object.isLockedOut()) {
                                    autoLoginHelper.showRetry();
                                }
                                Toast.makeText(LoginActivity.this, object.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            if (object.isFinished()) {
                                if (autoLoginHelper != null && autoLoginHelper.isShowing()) {
                                    autoLoginHelper.dismiss();
                                }
                                AuthSession.getInstance(LoginActivity.this).setLockPending(false);
                            }
                            
                        }
                        
                    }
                });
            }
        }
        
    }
    
    /*
     * Override Activity's life cycle behavior
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        // Every static starter sets this extra to true; a launch without it leaves internalLogin
        // false.
        internalLogin = intent.getBooleanExtra("com.miraria.globalmessenger.extra.internal", false);
        LoginFragment frag = LoginFragment.newInstance();

        // The login form is always placed first. The reset-password screen below replaces it with
        // a back-stack entry, so popping returns to the form.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_login, frag, LOGIN_FRAGMENT_TAG)
                .commit();
        
        // Saved-credential auto-login runs only when four conditions hold: device authentication
        // is off, auto-login was saved, the notautologin extra is absent or false, and domain,
        // user and password are all non-empty.
        if (!AuthSession.getInstance(this).isEnabled()) {
            boolean notAutoLogin = intent.getBooleanExtra("com.miraria.globalmessenger.extra.notautologin", false);
            
            boolean autoLogin = SessionUtil.isAutoLogin(this);
            if (autoLogin) {
                if (!notAutoLogin) {
                    String domain = SessionUtil.getDomain(this);
                    String userId = SessionUtil.getUserId(this);
                    String password = SessionUtil.getPassword(this);

                    if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
                        loginWithCredentials(domain, userId, password, autoLogin);
                    }
                }
            }
        }
        
        showResetPassword = intent.getBooleanExtra("com.miraria.globalmessenger.extra.extra_show_reset_password", false);
        
        if (showResetPassword) {
            PasswordChangeFragment resetPasswordFragment = (PasswordChangeFragment) getSupportFragmentManager().
                    findFragmentByTag(LOGIN_RESET_PASSWORD_FRAGMENT_TAG);
            // Skipped when a fragment with this tag already exists.
            if (resetPasswordFragment == null) {
                getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_login, PasswordChangeFragment.newInstance(SessionUtil.getAccountName(this)), LOGIN_RESET_PASSWORD_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
            }
        }   
        
        // Runs last. It may finish the activity, open Home instead, or show the
        // device-authentication prompt.
        handleErrorIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing dialogs here avoids leaking windows after the activity is gone.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        // The pending lock is cleared only when a prompt was still showing at destruction.
        if (autoLoginHelper != null && autoLoginHelper.isShowing()) {
            autoLoginHelper.dismiss();
            autoLoginHelper = null;
            
            AuthSession.getInstance(this).setLockPending(false);
        }
        Logger2.debug(TAG, "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The starters use SINGLE_TOP, so a relaunch of a running instance lands here. Only the
        // error code is handled again; extras read in onCreate, such as showResetPassword, are not
        // re-read.
        handleErrorIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Marks the activity as able to commit fragment transactions again after restoration.
        resumed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Registered on every resume and unregistered in onStop, so login broadcasts sent while
        // the activity is stopped are not delivered here.
        registerLoginReceiver();
        refreshSession();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super saves state, so the receiver skips fragment commits from this point
        // on.
        resumed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        
        setKeepScreenOn(false);

        if (progressDialog != null) {
            // When finishing, cancel() fires the cancel listener, which resets state and stops the
            // service. Otherwise dismiss() hides the dialog and leaves the login attempt running.
            if(isFinishing()) {
                progressDialog.cancel();
            } else {
                progressDialog.dismiss();
            }
        }
        unregisterLoginReceiver();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        setKeepScreenOn(false);
        // Leaving through Home cancels the dialog, and its listener ends the attempt and stops the
        // service.
        if (progressDialog != null)
            progressDialog.cancel();
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();

        // Lists the same five actions that onReceive handles.
        filter.addAction("com.miraria.globalmessenger.action.ACTION_LOGIN_REQUIRE_OTP");
        filter.addAction("com.miraria.globalmessenger.action.LOGIN_UNKNOWN_ERROR");
        filter.addAction("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
        filter.addAction("com.miraria.globalmessenger.action.LOGIN_FAILED_ERROR");
        filter.addAction("com.miraria.globalmessenger.action.LOGIN_SERVER_NOT_SUPPORT");

        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    /*
     * Interface for submitOtp action
     * @see OtpFragment
     * */
    @Override
    public void submitOtp(String otpCode)
    {
        // The login is resent only if an earlier attempt stored all three credentials; otherwise
        // only the code is kept.
        this.otpCode = otpCode;
        if (!TextUtils.isEmpty(siteUrl) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password))
            MessengerCenterService.login(this, siteUrl, userId, password, this.otpCode, false);
    }

    /*
     * Interface for onOtpCleared action: the OTP screen was left, so its code is dropped
     * @see OtpFragment
     * */
    @Override
    public void onOtpCleared() {
        // Clears the stored code so a later login does not reuse it.
        this.otpCode = "";
    }

    /**
     * Passes digitalLogin as false, so a changed password also counts as an account change.
     */
    private void loginWithCredentials(String domain, String userId, String password, boolean autoLogin) {
        performLogin(domain, userId, password, autoLogin, false);
    }

    /**
     * Opens the password-change screen with auto-login suppressed and internal login set.
     */
    public static void startResetPassword(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.miraria.globalmessenger.extra.extra_show_reset_password", true);
        intent.putExtra("com.miraria.globalmessenger.extra.internal", true);
        intent.putExtra("com.miraria.globalmessenger.extra.notautologin", true);
        context.startActivity(intent);
    }

    /**
     * Leaves notautologin absent, which reads as false, so saved auto-login may run.
     */
    public static void startInternalLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.miraria.globalmessenger.extra.internal", true);
        context.startActivity(intent);
    }

    /*
     * Interface for OnLogin action<br>
     * Start login progress if all fields are valid
     * 
     * @see LoginFragment
     * */
    @Override
    public void onLogin(String domainAddress, String userId, String password, boolean autoLogin) {
        // An empty result means the input passed validation.
        String errorMsg = validateCredentials(domainAddress, userId, password);
        if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            loginWithCredentials(domainAddress, userId, password, autoLogin);
        }
    }

    /**
     * Example: saved a/u/p and a manual login a/u/q give accountChanged true, so local data is
     * wiped and a server login starts. The same input with digitalLogin true gives accountChanged
     * false, so with an existing account it goes straight to Home.
     */
    private void performLogin(String domain, String userId, String password, boolean autoLogin, final boolean digitalLogin) {
        loginSucceeded = false;
        otpCode = "";
        // Cleared before the network check, so an offline attempt leaves the session marked as
        // logged out.
        SessionUtil.setLoggedIn(this, false);
        
        if (!MessengerCenterService.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
            return;
        }

        final Account account = AccountStore.getAccount(LoginActivity.this);

        String oldDomain = SessionUtil.getDomain(this);
        String oldUserId = SessionUtil.getUserId(this);
        String oldPassword = SessionUtil.getPassword(this);
        
        boolean domainChanged = !domain.equals(oldDomain);
        boolean accountChanged = !userId.equals(oldUserId) || !password.equals(oldPassword);
        // digital login only compares the user id
        if (digitalLogin) {
            accountChanged = !userId.equals(oldUserId);
        }
        
        // Only a domain change drops the saved tree state; a user change keeps it.
        if (domainChanged) {
            // reload treenodes data
            TreeState.clearSavedState(this);
        }

        if (domainChanged || accountChanged) {
            // clear chat data
            ChatDataAccess.getInstance().deleteAllTables(this);
            ChatDataAccess.getInstance().deleteAllTables(this);
            ChatDataAccess.getInstance().clearMessageFileList(this);

            // clear contacts
            ContactProviderHelper.getInstance().deleteAllRecords(this);
            // clear folder menu
            ContactProviderHelper.getInstance().clearAllRecords(this);

            // clear favorite list
            SessionUtil.setLastFavouriteUpdate(this, 0);
        }

        // With no stored account, every attempt takes the full server-login path, even when
        // nothing changed.
        if (account == null) {
            SessionUtil.clearLoginInfo(this);

            siteUrl = domain;
            this.userId = userId;
            this.password = password;

            SessionUtil.saveLoginInfo(this, siteUrl, this.userId, this.password, autoLogin);

            showLoginProgress();
            initPushProvider();

        } else if (domainChanged || accountChanged) {
            // An existing account with different credentials is deactivated before the new login
            // starts.
            SessionUtil.clearLoginInfo(this);
            
            AccountStore.clearActive(this);
            
            ChatDataAccess.getInstance().deleteAllTables(this);
            
            siteUrl = domain;
            this.userId = userId;
            this.password = password;

            SessionUtil.saveLoginInfo(this, siteUrl, this.userId, this.password, autoLogin);

            showLoginProgress();
            initPushProvider();

        } else { // no need to login again, because user already logged in
            
            // Same domain, user and password as the stored account, so no server call is made. The
            // service starts if allowed and Home opens without intent flags.
            SessionUtil.setLoggedIn(this, true);
            MessengerCenterService.startIfAllowed(this);

            GlobalMessenger.initPackageManager(LoginActivity.this, true);
            
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));

            resetLoginState(false);
            finish();
        }
    }

    /**
     * Check user entered information
     */
    private String validateCredentials(String siteUrl, String userId, String password) {
        // Emptiness is checked before host format. For example, an empty user id returns
        // login_error_msg even when the host is valid.
        if (siteUrl.length() == 0 || userId.length() == 0 || password.length() == 0) {
            return getString(R.string.login_error_msg);
        } else if (!ServerAddress.isValidHost(siteUrl)) {
            return getString(R.string.login_error_msg_1);
        }
        return "";
    }

    private void showProgress(CharSequence message) {
        if (progressDialog == null) {
            // Before Lollipop the dialog is built with an explicit style.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                progressDialog = new NoSearchProgressDialog(this, R.style.GlobalMessengerThemeProgressDialogStyle);
            } else {
                progressDialog = new NoSearchProgressDialog(this);
            }

            progressDialog.setIndeterminate(true);

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
        }
        
        // The cancel listener is reattached on every call. Cancelling ends the attempt, clears
        // keep-screen-on and stops the service.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setKeepScreenOn(false);
                resetLoginState(true);
            }
        });

        progressDialog.show();
    }

    /**
     * notAutoLogin set to true keeps onCreate from logging in with saved credentials.
     */
    public static void startLogin(Context context, boolean notAutoLogin) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.miraria.globalmessenger.extra.internal", true);
        intent.putExtra("com.miraria.globalmessenger.extra.notautologin", notAutoLogin);
        context.startActivity(intent);
    }

    /**
     * The error code is read by handleErrorIntent on create or on a new intent.
     */
    public static void startLoginWithError(Context context, boolean notAutoLogin, int errorCode) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.miraria.globalmessenger.extra.internal", true);
        intent.putExtra("com.miraria.globalmessenger.extra.notautologin", notAutoLogin);
        intent.putExtra("com.miraria.globalmessenger.extra.error.code", errorCode);
        context.startActivity(intent);
    }

    public static void startLoginAuthFailed(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.miraria.globalmessenger.extra.internal", true);
        intent.putExtra("com.miraria.globalmessenger.extra.notautologin", true);
        // Code 5 makes handleErrorIntent call ImageHelper.handleAuthFailure and finish without
        // showing the prompt.
        intent.putExtra("com.miraria.globalmessenger.extra.error.code", 5);
        context.startActivity(intent);
    }

    private void handleErrorIntent(Intent intent)
    {
        // Without the required permissions, the activity opens HomeActivity and finishes instead
        // of handling the error.
        boolean agreePermission = PermissionUtils.hasRequiredPermissions(this);
        // the fingerprint prompt is shown unless the activity is being closed
        boolean showFingerprint = false;
        if (agreePermission) {
            // A missing extra reads as 0, which falls into the last branch: no toast, but the
            // prompt is still shown. Codes 1, 4, 2 and 3 each show a toast before the prompt.
            int errorCode = intent.getIntExtra("com.miraria.globalmessenger.extra.error.code", 0);
            if (errorCode == 1){
                Toast.makeText(getApplicationContext(), R.string.err_login_auth_error_2, Toast.LENGTH_SHORT).show();
                showFingerprint = true;
            } else if (errorCode == 4) {
                Toast.makeText(getApplicationContext(), R.string.err_login_auth_error_4, Toast.LENGTH_SHORT).show();
                showFingerprint = true;
            } else if (errorCode == 2) {
                Toast.makeText(getApplicationContext(), R.string.err_login_auth_error_3, Toast.LENGTH_SHORT).show();
                showFingerprint = true;
            } else if (errorCode == 3) {
                Toast.makeText(getApplicationContext(), R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
                showFingerprint = true;
            } else if (errorCode == 5) {
                ImageHelper.handleAuthFailure(LoginActivity.this);
                finish();
            } else {
                showFingerprint = true;
            }
        } else {

            HomeActivity.start(this);
            finish();
        }
        if (showFingerprint) {
            onFingerprintClick();
        }
    }
}
