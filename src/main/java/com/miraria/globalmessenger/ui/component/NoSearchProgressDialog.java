/*
 * A progress dialog that swallows search requests: onSearchRequested returns false, so the search
 * key does not start a search while the dialog is showing.
 */
package com.miraria.globalmessenger.ui.component;

import android.app.ProgressDialog;
import android.content.Context;

import com.miraria.bravotalk.R;

public class NoSearchProgressDialog extends ProgressDialog {
    public NoSearchProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public NoSearchProgressDialog(Context context) {
        // The one-argument form always applies the app's alert dialog theme.
        super(context, R.style.GlobalMessengerThemeAlertDialogStyle);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
