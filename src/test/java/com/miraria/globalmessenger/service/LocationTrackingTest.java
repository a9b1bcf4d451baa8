package com.miraria.globalmessenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.miraria.globalmessenger.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.LocationHelper;
import stub.server.CallsRoutes;
import stub.server.Fire119Routes;
import stub.server.MessengerServer;

/**
 * calls-location: location tracking from the app's start. Alice agreed to tracking (the login
 * answer says so) and is in a fire room; the room list starts the tracking service, the fused location
 * provider (Play services is not on the test device) hands it fixes, the service stores the best
 * one per room and uploads it; an upload that fails leaves it to the sync job.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void trackingStoresAPositionAndTheSyncJobUploadsItAfterAFailedUpload() throws Exception {
        CallsRoutes routes = CallsRoutes.of(AppDriver.server());
        LocationTrackingService tracking = loginAndTrack();

        // With uploads failing, the stored row stays and the sync job must be scheduled instead.
        routes.uploadsDown = true;
        for (int i = 0; i < 3; i++) {
            // Three fixes with accuracy 20, 19 and 18 and latitude 37.5665, 37.5666 and 37.5667;
            // the most accurate, the last, is the one later expected on the server.
            tracking.onLocationChanged(fix(37.5665 + i * 0.0001, 126.9780, 20 - i));
        }
        Context app = RuntimeEnvironment.getApplication();
        // One room key for the three fixes: the service keeps one row per room, not one per fix.
        assertEquals(1, LocationHelper.getInstance().getAllRoomKeys(app).size());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue("a failed upload schedules the sync job", AppDriver.idleUntil(
                () -> !scheduler.getAllPendingJobs().isEmpty(), 20000));
        // Only the first pending job is checked; it must target `LocationSyncJobService`.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(LocationSyncJobService.class.getName(), job.getService().getClassName());
        assertTrue(routes.getPositions().isEmpty());

        // the network is back: the system runs the job
        routes.uploadsDown = false;
        // The job service is created directly rather than by the scheduler, so `onStartJob` gets
        // null parameters.
        LocationSyncJobService sync = Robolectric.buildService(LocationSyncJobService.class).create().get();
        // True means the job goes on working after returning, so the upload is awaited by idling
        // below.
        assertTrue(sync.onStartJob(null));
        assertTrue(AppDriver.idleUntil(() -> !routes.getPositions().isEmpty(), 20000));
        CallsRoutes.Position p = routes.getPositions().get(0);
        assertEquals(AppDriver.ALICE_KEY, p.userKey);
        // 37.5667 with tolerance 1e-6 proves the accuracy-18 fix was kept, not the first or a
        // mean.
        assertEquals(37.5667, p.lat, 1e-6);
        // The stored row must be removed once sent, which empties the room keys.
        assertTrue("sent records are deleted", AppDriver.idleUntil(
                () -> LocationHelper.getInstance().getAllRoomKeys(app).isEmpty(), 5000));
    }

    @Test
    public void inaccurateFixesAreNotStored() {
        LocationTrackingService tracking = loginAndTrack();
        for (int i = 0; i < 3; i++) {
            // Accuracy 80 on every fix must be rejected, so nothing reaches the store or the
            // server.
            tracking.onLocationChanged(fix(37.5665, 126.9780, 80));
        }
        // A short idle gives any stray storage or upload the chance to run before the empty
        // checks.
        AppDriver.idle(300);
        assertTrue(LocationHelper.getInstance().getAllRoomKeys(RuntimeEnvironment.getApplication()).isEmpty());
        assertTrue(CallsRoutes.of(AppDriver.server()).getPositions().isEmpty());
    }

    /** Alice (tracking agreed, in a fire room, GPS on) logs in; returns the tracking service the room list started. */
    private static LocationTrackingService loginAndTrack() {
        MessengerServer server = AppDriver.server();
        // Tracking depends on this agreement flag in the login answer and on the fire room below.
        server.getUser(AppDriver.ALICE).gpsAgreed = true;
        Fire119Routes.addFireRoom(server, "F1", "Fire 1", "119-1", new String[]{AppDriver.ALICE_KEY, AppDriver.BOB_KEY});
        // The GPS provider is switched on in Robolectric's `LocationManager` shadow before login.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppDriver.loginToHome(AppDriver.ALICE);
        // Waits up to 20 s for the room list to start the service, so tests can call it directly.
        assertTrue("the room list starts tracking", AppDriver.idleUntil(
                () -> AppDriver.service(LocationTrackingService.class) != null, 20000));
        return AppDriver.service(LocationTrackingService.class);
    }

    /**
     * Each fix is stamped with the current time, so none is older than the login that precedes it.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

}
