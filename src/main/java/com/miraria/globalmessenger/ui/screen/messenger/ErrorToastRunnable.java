package com.miraria.globalmessenger.ui.screen.messenger;

import android.widget.Toast;

import com.miraria.bravotalk.R;

/**
 * Shows the generic network error, then hides the invited-list fragment's loading view,
 * as SettingResultRunnable does.
 */
class ErrorToastRunnable implements Runnable {

    final ChatSettingCallback callback;

    ErrorToastRunnable(ChatSettingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
        // The fragment may be null or already removed by the time this runs.
        if (callback.activity.invitedListFragment != null && callback.activity.invitedListFragment.isAdded()) {
            callback.activity.invitedListFragment.progressHelper.hide();
        }
    }
}
