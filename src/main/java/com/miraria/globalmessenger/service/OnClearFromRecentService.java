/*
 * Started service whose only job is to notice when the user removes the app's task from the
 * recent-apps list; it then trims cached files and stops itself. It cannot be bound and is not
 * recreated by the system after being killed.
 */
package com.miraria.globalmessenger.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.lib.pjsipclient.util.DeviceUtils;

public class OnClearFromRecentService extends Service {

    public static void start(Activity activity) {
        // Any failure to start the service is printed and ignored, so callers never see an
        // exception.
        try {
            Intent intent = new Intent(activity.getBaseContext(), OnClearFromRecentService.class);
            activity.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.logDebug("ClearFromRecentService", "Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logDebug("ClearFromRecentService", "Service Started");
        // START_NOT_STICKY stops the system from restarting the service after it kills the
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Logger2.logInfo("ClearFromRecentService", "END");
        // Cache trimming only runs when DeviceUtils reports at least API level 14.
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            FileStorage.trimCaches(this);
        }
        // The service has nothing left to do once the task is gone.
        stopSelf();
    }
}
