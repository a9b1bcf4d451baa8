/*
 * Reacts to a chat notification being swiped away: it cancels any reply request still queued under
 * that notification's tag, deletes the stored notification and, on Android O and later, resets the
 * launcher badge to the number of notifications still stored for the active account.
 */
package com.miraria.globalmessenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.miraria.globalmessenger.BadgeHelper;
import com.miraria.globalmessenger.provider.Account;

import app.messenger.AccountStore;
import app.messenger.NotificationStore;
import app.messenger.RequestManager;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.miraria.globalmessenger.action.notification.dismissed".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getInt yields 0 when the extra is absent, so a missing id acts on
                // notification 0.
                int notificationId = bundle.getInt("com.miraria.globalmessenger.action.notification.notification_keep_id");
                // Uses the same "NOTIFY_" tag that NotificationActionReceiver puts on its reply
                // request.
                RequestManager.getInstance(context).getRequestQueue().cancelAll("NOTIFY_"+notificationId);
                NotificationStore.getInstance().deleteById(context, notificationId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Account account = AccountStore.getActiveAccount(context);
                    if (account !=null) {
                        // The count is read after the delete, so the badge no longer includes the
                        // dismissed notification.
                        BadgeHelper.updateBadge(context, NotificationStore.getInstance().countByAccountId(context, "" + account.getId()));
                    }
                }
            }
        }
    }
}
