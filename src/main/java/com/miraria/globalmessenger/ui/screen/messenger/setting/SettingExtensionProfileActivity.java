/*
 * Hosts the profile settings screen and carries out its actions through fragment callbacks.
 * ProfileSettingFragment reports nickname and status changes, which go to MessengerCenterService
 * for the active account, and a password row that stacks ChangePasswordFragment on top. A danger
 * action opens a confirm dialog with id 91. A positive answer runs DeleteAccountTask, which shows
 * the progress bar, wipes local stores and user data on a background thread, then opens
 * HomeActivity if the wipe ran.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.treeview.TreeState;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.LocationRecord;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.util.SessionUtil;

import java.lang.ref.WeakReference;

import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.ConfirmDialogFragment;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactProviderHelper;
import app.messenger.NotificationStore;

public class SettingExtensionProfileActivity extends ConnectionAwareActivity implements ProfileSettingFragment.SettingCallback, ChangePasswordFragment.ChangePasswordHost, ConfirmDialogFragment.ConfirmListener {

    private ProfileSettingFragment profileFragment;
    /**
     * Shown only while DeleteAccountTask is running.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(getString(R.string.setting_extension_title_profile));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileFragment != null) {
                    // The keyboard is hidden before leaving so it does not stay on screen after
                    // the activity closes.
                    profileFragment.hideKeyboard();
                }
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Same restore pattern as the other settings screens: add on a fresh start, re-find by tag
        // after recreation.
        if (savedInstanceState == null) {
            profileFragment = ProfileSettingFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_status, profileFragment, "fragment_profile_tag").commit();
        } else {
            profileFragment = (ProfileSettingFragment) getSupportFragmentManager().findFragmentByTag("fragment_profile_tag");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses add, not replace, so the new fragment sits over the profile fragment in the same
        // container; with addToBackStack, back removes it and shows the profile again.
        transaction.add(R.id.frame_status, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public static void launch(Context context) {
        launch(context, null);
    }

    public static void launch(Context context, Bundle args) {
        Intent intent = new Intent(context, SettingExtensionProfileActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    public void onNicknameSaved(String nickname) {
        Account account = AccountStore.getActiveAccount(this);
        // Without an active account the new nickname is dropped silently.
        if (account != null) {
            MessengerCenterService.startChangeNickName(this, account.getUserKey(), nickname);
        }
    }

    @Override
    public void onStatusSelected(int statusMessageId) {
        Account account = AccountStore.getActiveAccount(this);
        if (account != null) {
            // The fragment is updated before the service call so the screen shows the new status
            // at once; both steps are skipped when there is no active account.
            profileFragment.setStatus(statusMessageId);
            MessengerCenterService.changeUserStatus(this, account.getUserKey(), statusMessageId);
        }
    }

    @Override
    public void onPasswordRowClicked() {
        ChangePasswordFragment sendFragment = ChangePasswordFragment.newInstance(null);
        addFragment(sendFragment, "fragment_profile_password_tag", true, true);
    }

    @Override
    public void onDangerActionClicked() {
        // Id 91 tags this dialog so onResult can tell it apart from other confirmations.
        ConfirmDialogFragment.newInstance(getString(R.string.alert_confirm_title), getString(R.string.common_delete_account_confirm_desc), 91)
                .show(getSupportFragmentManager());
    }

    @Override
    public void onResult(boolean confirmed, int confirmId, Object data) {
        // Deletion starts only for a confirmed dialog with id 91; cancels and other ids do
        // nothing.
        if (confirmed) {
            if (confirmId == 91) {
                new DeleteAccountTask(this).execute();
            }
        }
    }

    private static class DeleteAccountTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * A weak reference lets the activity be collected while the task is pending; each callback
         * re-reads it and skips its work if the activity is gone.
         */
        WeakReference<SettingExtensionProfileActivity> activityRef;

        public DeleteAccountTask(SettingExtensionProfileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SettingExtensionProfileActivity activity = activityRef.get();
            // If the activity is already gone when the background step runs, nothing is deleted
            // and false is returned, so onPostExecute does not navigate.
            if (activity != null) {
                //Clear local database
                TreeState.clearSavedState(activity);
                NotificationStore.getInstance().clearAll(activity);
                // A null selection with no arguments deletes every location row through the
                // content resolver.
                activity.getContentResolver().delete(LocationRecord.LOCATIONS_URI, null, null);
                AccountStore.deleteAll(activity);
                ContactProviderHelper.getInstance().deleteAllRecords(activity);
                ChatDataAccess.getInstance().deleteAllTables(activity);
                SessionUtil.clearUserData(activity);
                return true;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingExtensionProfileActivity activity = activityRef.get();
            if (activity != null) {
                // onPreExecute runs on the UI thread before the background step, so the progress
                // bar is visible during the whole wipe.
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            SettingExtensionProfileActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressBar.setVisibility(View.GONE);
                // Only a completed wipe leads to HomeActivity; on false the progress bar is hidden
                // and the user stays on this screen.
                if (aBoolean) {
                    HomeActivity.launch(activity);
                }
            }
        }
    }
}
