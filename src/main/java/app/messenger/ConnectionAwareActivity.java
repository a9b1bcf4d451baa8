/*
 * Keeps a subclass informed of the messenger service's connection state and reacts to session and
 * location events delivered through LocalBroadcastManager. connectionReceiver lives from onCreate
 * to onDestroy and updates the connected flag before it calls the onConnected, onDisconnected and
 * onConnecting hooks. Session-ending actions send the user to HomeActivity with a numeric reason
 * extra, and LOGIN_SUCCESS may open the password-reset or upgrade screens. locationReceiver lives
 * only between onStart and onStop, and it shows its resolution dialog and warning toast only while
 * the matching SessionUtil flag is unset.
 */
package app.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.RequireResetPasswordActivity;
import com.miraria.globalmessenger.ui.screen.messenger.UpgradeVersionActivity;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

/**
 *
 * Base activity that listens for connection, session and location events
 * broadcast by the messenger service.
 *
 */
public abstract class ConnectionAwareActivity extends MessengerBaseActivity {
    /**
     * Set to true only by the CONNECTED broadcast. It is cleared by DISCONNECTED, by every session
     * action, and by onResume when the service isn't running; connectIfNeeded reads it through
     * isConnected.
     */
    private boolean connected;
    /**
     * True from onResume or onRestoreInstanceState until onSaveInstanceState or onStop;
     * isActivityVisible exposes it, and it is protected so subclasses can read it directly.
     */
    protected boolean visible;
    /**
     * Holds the result of the first successful lookup in setOverlayWarningVisible; it stays null
     * while the layout has no such view.
     */
    private View overlayWarningContainer;

    public String getTrackingName() {
        return "";
    }

    /**
     * Only the actions added in registerConnectionReceiver reach this receiver, so the action
     * always matches one of the branches below.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.miraria.globalmessenger.action.CONNECTED")) {
                connected = true;
                onConnected();
            } else if (action.equals("com.miraria.globalmessenger.action.DISCONNECTED")) {
                // connected is cleared on every DISCONNECTED. The onDisconnected hook fires only
                // when the application says disconnects should be handled and the broadcast
                // carries disconnect_network set to true; a missing extra counts as false.
                connected = false;
                GlobalMessenger app = (GlobalMessenger) context.getApplicationContext();
                if (app.shouldHandleDisconnect()) {
                    boolean disconnectNetwork = intent.getBooleanExtra("com.miraria.globalmessenger.extra.app.disconnect_network", false);
                    if (disconnectNetwork) {
                        onDisconnected();
                    }
                }
            } else if (action.equals("com.miraria.globalmessenger.action.CONNECTING")) {
                onConnecting();
            } else if (action.equals("com.miraria.globalmessenger.action.SESSION_EXPIRED")) {
                // All four session actions clear connected and open HomeActivity with the same
                // flags, differing only in extra.value.param: 2 here, 1 for SESSION_DUPLICATE, 4
                // for SESSION_RESTART and 3 for SESSION_VALID_SERVER_ERROR.
                connected = false;
                Intent homeIntent = new Intent(ConnectionAwareActivity.this, HomeActivity.class);
                // Combined with CLEAR_TOP, SINGLE_TOP hands the intent to an existing HomeActivity
                // through onNewIntent instead of creating a new instance.
                homeIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP // bring an existing home screen to the front
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                homeIntent.putExtra("extra.value.param", 2);
                startActivity(homeIntent);
            } else if (action.equals("com.miraria.globalmessenger.action.SESSION_DUPLICATE")) {
                connected = false;
                Intent homeIntent = new Intent(ConnectionAwareActivity.this, HomeActivity.class);
                homeIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP // bring an existing home screen to the front
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                homeIntent.putExtra("extra.value.param", 1);
                startActivity(homeIntent);
            } else if (action.equals("com.miraria.globalmessenger.action.SESSION_RESTART")) {
                connected = false;
                Intent homeIntent = new Intent(ConnectionAwareActivity.this, HomeActivity.class);
                homeIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP // bring an existing home screen to the front
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                homeIntent.putExtra("extra.value.param", 4);
                startActivity(homeIntent);
            } else if (action.equals("com.miraria.globalmessenger.action.SESSION_VALID_SERVER_ERROR")) {
                connected = false;
                Intent homeIntent = new Intent(ConnectionAwareActivity.this, HomeActivity.class);
                homeIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP // bring an existing home screen to the front
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                homeIntent.putExtra("extra.value.param", 3);
                startActivity(homeIntent);
            } else if (action.equals("com.miraria.globalmessenger.action.LOGIN_SUCCESS")) {
                updateReceivedAction(context, intent);
            }
        }
    };

    /**
     * Reads two string extras from a LOGIN_SUCCESS broadcast, and each non-empty one opens its
     * screen with that string. When both are present, the password-reset screen is started first
     * and the upgrade screen second.
     */
    private void updateReceivedAction(Context context, Intent intent) {
        String requiredNewVersion = intent.getStringExtra("com.miraria.globalmessenger.action.LOGIN_SUCCESS_BUT_REQUIRE_NEW_VERSION");
        String requireNewPassword = intent.getStringExtra("com.miraria.globalmessenger.action.LOGIN_SUCCESS_BUT_RESET_PASSWORD");
        if (!TextUtils.isEmpty(requireNewPassword)) {
            RequireResetPasswordActivity.start(context, requireNewPassword);
        }
        if (!TextUtils.isEmpty(requiredNewVersion)) {
            UpgradeVersionActivity.start(context, requiredNewVersion);
        }
    }

    protected boolean isConnected() {
        return connected;
    }

    /**
     * Called from connectionReceiver right after connected has been set to true.
     */
    protected abstract void onConnected();

    /**
     * Empty by default. It is called after connected is already false, from connectionReceiver
     * under the conditions above and from onResume when the service isn't running.
     */
    protected void onDisconnected() {
    }

    /**
     * Empty hook for the CONNECTING action, which leaves connected unchanged.
     */
    protected void onConnecting() {
    }

    /**
     * Restarts MessengerCenterService only while connected is false; synchronized on this
     * activity, so two callers cannot run the check and the restart at the same time.
     */
    protected synchronized void connectIfNeeded() {
        if (!isConnected()) {
            MessengerCenterService.restartService(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before MessengerCenterService.sendConnected runs, so a
        // broadcast triggered by that call finds it in place. It stays registered until onDestroy,
        // so it also gets events while the activity is stopped.
        registerConnectionReceiver();
        MessengerCenterService.sendConnected(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterConnectionReceiver();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        visible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;

        MessengerCenterService.sendConnected1(this);
        // The running check overrides the broadcast state: if the service isn't running, connected
        // is cleared and onDisconnected is called directly, without the shouldHandleDisconnect and
        // disconnect_network checks that apply to broadcasts.
        boolean actuallyConnected = MessengerCenterService.isServiceRunning(this);
        if (actuallyConnected == false) {
            connected = false;
            onDisconnected();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        visible = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location events are only handled while the activity is started, because onStop
        // unregisters this receiver.
        registerLocationReceiver();
        // The overlay warning is hidden again each time the activity starts.
        setOverlayWarningVisible(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        unregisterLocationReceiver();
    }

    private void unregisterConnectionReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    private void unregisterLocationReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    private void registerConnectionReceiver() {
        // register callback
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miraria.globalmessenger.action.CONNECTED");
        filter.addAction("com.miraria.globalmessenger.action.CONNECTING");
        filter.addAction("com.miraria.globalmessenger.action.DISCONNECTED");
        filter.addAction("com.miraria.globalmessenger.action.SESSION_EXPIRED");
        filter.addAction("com.miraria.globalmessenger.action.SESSION_VALID_SERVER_ERROR");
        filter.addAction("com.miraria.globalmessenger.action.SESSION_DUPLICATE");
        filter.addAction("com.miraria.globalmessenger.action.SESSION_RESTART");
        filter.addAction("com.miraria.globalmessenger.action.LOGIN_SUCCESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter);
    }

    private void registerLocationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOCATION_TRACKING_OK");
        filter.addAction("ACTION_LOCATION_TRACKING_DISABLE");
        filter.addAction("ACTION_LOCATION_TRACKING_ERROR_UNKNOW");
        filter.addAction("ACTION_LOCATION_TRACKING_RESOLUTION_REQUIRED");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);
    }

    /**
     * RESOLUTION_REQUIRED first tries the system resolution dialog and later falls back to a
     * toast, and ERROR_UNKNOW goes straight to the toast. OK and DISABLE reach the final branch.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_LOCATION_TRACKING_RESOLUTION_REQUIRED".equals(action)) {
                // While the GPS-error flag is unset, the type of the status parcelable decides. A
                // ConnectionResult or Status opens its resolution dialog with request code 9000
                // and then sets the flag. Any other value, a missing one, or a SendIntentException
                // leaves the flag unset, so the next broadcast tries again.
                if (!SessionUtil.isShowedGpsError(context)) {
                    Parcelable e = intent.getParcelableExtra("BUNDLE_KEY_ERROR_STATUS");
                    try {
                        if (e instanceof ConnectionResult) {
                            ConnectionResult status = (ConnectionResult) e;
                            status.startResolutionForResult(ConnectionAwareActivity.this, 9000);
                            SessionUtil.setShowedGpsError(context, true);
                        } else if (e instanceof Status) {
                            Status status = (Status) e;
                            status.startResolutionForResult(ConnectionAwareActivity.this, 9000);
                            SessionUtil.setShowedGpsError(context, true);
                        }
                    } catch (IntentSender.SendIntentException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // Once the dialog flag is set, later resolution-required events show a single
                    // toast, guarded by a second flag that ERROR_UNKNOW shares.
                    if (!SessionUtil.isShowedGpsRequire(context)) {
                        toggleLocationWarning(true);
                        SessionUtil.setShowedGpsRequire(context, true);
                    }
                }
            } else if ("ACTION_LOCATION_TRACKING_ERROR_UNKNOW".equals(action)) {
                Logger2.log("DKM", "Why error???");
                if (!SessionUtil.isShowedGpsRequire(context)) {
                    toggleLocationWarning(true);
                    SessionUtil.setShowedGpsRequire(context, true);
                }
            } else {
                // toggleLocationWarning(false) shows nothing, so OK and DISABLE produce no visible
                // change.
                toggleLocationWarning(false);
            }
        }
    };

    /**
     * Only show set to true has an effect: it posts a short toast with the GPS-required text and
     * leaves the overlay container untouched.
     */
    private void toggleLocationWarning(boolean show) {
        if (show) {
            Toast.makeText(this, R.string.map_track_location_gps_require, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The parameter shadows the visible field, which stays unchanged here. If the layout has no
     * vg_overlay_warning_container, the lookup is repeated on every call and nothing happens.
     * Hiding uses GONE, so the container takes no layout space.
     */
    public void setOverlayWarningVisible(boolean visible) {
        if (overlayWarningContainer == null) {
            overlayWarningContainer = findViewById(R.id.vg_overlay_warning_container);
        }

        if (overlayWarningContainer != null) {
            overlayWarningContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isActivityVisible() {
        return visible;
    }
}
