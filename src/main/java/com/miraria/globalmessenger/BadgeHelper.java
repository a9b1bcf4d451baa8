/*
 * Sends the launcher badge broadcast; the collection overload reduces its argument to a count, and
 * the int overload turns that count into the broadcast.
 */
package com.miraria.globalmessenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * Shows the number of unread notifications on the app's launcher icon, through the badge
 * broadcast that launchers with badges listen to.
 */
public final class BadgeHelper {
    private BadgeHelper() {
    }

    public static void updateBadge(Context context, Collection<?> notifications) {
        // A null collection is sent as a count of zero.
        updateBadge(context, notifications == null ? 0 : notifications.size());
    }

    public static void updateBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch != null ? launch.getComponent() : null;
        // Without a launch intent there is no activity to name in the broadcast, so nothing is
        // sent.
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Negative counts are clamped, so -3 is sent as 0.
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
