/*
 * Runs on the save fragment's handler when a save request fails: hides that fragment's loading
 * indicator and shows a short network-error toast.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import android.widget.Toast;

import com.miraria.bravotalk.R;

class NetworkErrorRunnable implements Runnable {
    final SaveResultCallback src;

    NetworkErrorRunnable(SaveResultCallback src) {
        this.src = src;
    }

    @Override
    public void run() {
        src.owner.loadingView.hide();
        Toast.makeText(src.owner.getContext(), R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
    }
}
