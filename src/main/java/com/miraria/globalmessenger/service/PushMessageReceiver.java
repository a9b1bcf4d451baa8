/*
 * Turns each push delivery into a notification by passing the broadcast's extras unchanged to
 * NotificationHelper; broadcasts with any other action are ignored.
 */
package com.miraria.globalmessenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;

/**
 * Takes the push messages the messenger server sends through the push service (the RECEIVE
 * broadcast, its data as extras: type, roomkey, msg, sender, time, count...) and shows them as
 * notifications.
 */
public class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            // getExtras returns null when the broadcast carries no extras.
            NotificationHelper.showMessageNotification(context, intent.getExtras());
        }
    }
}
