/*
 * Runs an Android service that collects fused location fixes, keeps only accurate ones that moved
 * far enough, stores each accepted fix as one record per chat room, and uploads stored records to
 * the server. The static start and stop helpers send intents that reach onStartCommand and
 * handleIntent. From there startTracking connects the Google API client, whose onConnected
 * callback checks location settings and only then requests updates. onLocationChanged filters each
 * fix, persists it and inserts records. A separate loop on a HandlerThread posts LocationSendTask,
 * which uploads stored records in batches and reschedules itself from the request callbacks using
 * the interval the server returns. Tracking status goes out to the app through
 * LocalBroadcastManager.
 */
package com.miraria.globalmessenger.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.Gson;
import com.miraria.globalmessenger.client.fire119.map.Location119Model;
import com.miraria.globalmessenger.client.fire119.map.WriteNewLocationRequest;
import com.miraria.globalmessenger.client.fire119.map.WriteNewLocationResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.LocationRecord;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.PreferenceStore;
import com.miraria.globalmessenger.util.SessionUtil;

import java.lang.ref.WeakReference;
import java.util.Vector;

import app.messenger.AccountStore;
import com.android.volley.VolleyError;
import app.messenger.ChatDataAccess;
import app.messenger.LocationHelper;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import app.messenger.ServerAddress;

public class LocationTrackingService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Delegates to startTrackingService and drops its boolean result, so nothing starts when the
     * GPS preference is off.
     */
    public static void prepare(Context context) {
        startTrackingService(context);
    }

    /**
     * Runs one upload cycle of the send loop on the handler thread. It holds the service only
     * weakly, so a task still waiting in the handler queue does not keep the service reachable.
     */
    private static class LocationSendTask implements Runnable {
        private WeakReference<LocationTrackingService> serviceRef;

        public LocationSendTask(LocationTrackingService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void run() {
            Logger2.debug(LOG_TAG, "thread name " + Thread.currentThread().getName());
            LocationTrackingService service = serviceRef.get();
            // Once the service has been collected, the cycle ends without rescheduling, which ends
            // the loop.
            if (service == null) return;
            try {
                sendLocations(service, SessionUtil.getUniqueDeviceId(service), true);
            } catch (Exception e) {
                long gpsInterval = service.getGpsInterval();
                service.scheduleLoop(gpsInterval);
            }
        }

        /**
         * doReschedule is true for loop cycles and false for the immediate first-fix upload from
         * onLocationChanged, so that one-off upload never starts, stops or reschedules the loop.
         * With no account or no server host the loop stops. When rooms exist but hold no records,
         * it reschedules. After a request is queued, the request callback reschedules.
         */
        void sendLocations(LocationTrackingService service, String deviceId, boolean doReschedule) {
            Account account = AccountStore.getCurrentAccount(service);
            // The loop stops instead of retrying without an account. startTracking restarts it
            // later because it sees loopStopped set.
            if (account == null) {
                if (doReschedule) {
                    service.stopLoop();
                }
                return;
            }
            ServerAddress serverAddress = SessionUtil.getServerInfo(service);
            if (serverAddress == null || TextUtils.isEmpty(serverAddress.resolveHost())) {
                if (doReschedule) {
                    service.stopLoop();
                }
                return;
            }
            Logger2.logWithCaller(service, LOG_TAG, "send location to server follow schedule");
            Vector<LocationRecord> locations = null;
            boolean gotLocation = false;

            // Builds one DataBean per room key returned by LocationHelper. For example, keys r1
            // with two records and r2 with none give two DataBeans, r2 with an empty location
            // list, and locations holds r1's two records with gotLocation true.
            Vector<String> roomKeys = LocationHelper.getInstance().getAllRoomKeys(service);
            if (roomKeys.size() > 0) {
                Location119Model locationModel = new Location119Model();
                locations = new Vector<>();
                for (String roomKey : roomKeys) {
                    Location119Model.DataBean dataBean = new Location119Model.DataBean();
                    dataBean.setRoom_key(roomKey);
                    dataBean.setUser_key(account.getUserKey());

                    Vector<LocationRecord> locationRecords = LocationHelper.getInstance().getLocationsByRoomKey(service, roomKey);
                    for (LocationRecord record : locationRecords) {
                        Location119Model.DataBean.LocationBean location = new Location119Model.DataBean.LocationBean(record.getLatitude(), record.getLongitude(), record.getTimestamp(), record.getAccuracy());
                        dataBean.getLocation().add(location);
                        gotLocation = true;
                    }
                    locationModel.add(dataBean);
                    // Every record put into the payload is also collected here, so a successful
                    // response deletes exactly the records that were sent.
                    locations.addAll(locationRecords);
                }

                String json = new Gson().toJson(locationModel);
                Logger2.logWithCaller(service, LOG_TAG, "size = " + json.length() + " json = " + json);
                // gotLocation stays false when every room's record list is empty. No request is
                // made then, but a loop cycle is still rescheduled.
                if (!gotLocation) {
                    Logger2.logWithCaller(service, LOG_TAG, "Location empty, dont send");
                    if (doReschedule) {
                        long gpsInterval = service.getGpsInterval();
                        service.scheduleLoop(gpsInterval);
                    }
                    return;
                }

                // A final reference so the anonymous response listener can delete these records.
                final Vector<LocationRecord> locationArrayList = locations;
                try {
                    WriteNewLocationRequest request = new WriteNewLocationRequest(serverAddress.resolveHost(), deviceId, json,
                            new Response.Listener<WriteNewLocationResponse>() {
                                @Override
                                public void onResponse(WriteNewLocationResponse response) {
                                    if (response == null) {
                                        Logger2.logWithCaller(service, LOG_TAG, "response is null");
                                    } else {
                                        Logger2.logWithCaller(service, LOG_TAG, "response: success = " + response.isSuccess() + " message = " + response.getMsg());
                                    }
                                    if (response != null && response.isSuccess()) {
                                        // The reply carries the next GPS interval. It is stored
                                        // before the reschedule below, so the next cycle already
                                        // uses it. Records are deleted only on success; a null or
                                        // failed reply leaves them for the next cycle.
                                        SessionUtil.setGpsIntervalMinutes(service, response.getGPSInterval());
                                        //On location sending successfully, update to database
                                        LocationHelper.getInstance().deleteLocations(service, locationArrayList);
                                    }
                                    // Rescheduling happens here in the callback rather than right
                                    // after queuing. The next loop cycle therefore starts only
                                    // after this request has finished, so loop uploads never
                                    // overlap.
                                    if (doReschedule) {
                                        long gpsInterval = service.getGpsInterval();
                                        service.scheduleLoop(gpsInterval);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    Logger2.logWithCaller(service, LOG_TAG, e.getMessage());
                                    // The records stay stored; the sync job uploads them once a
                                    // network is there.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        LocationSyncJobService.schedule(service);
                                    }
                                    if (doReschedule) {
                                        long gpsInterval = service.getGpsInterval();
                                        service.scheduleLoop(gpsInterval);
                                    }
                                }
                            });
                    request.setTag(LOG_TAG);
                    service.requestQueue.add(request);
                } catch (Exception e) {
                    Logger2.logWithCaller(service, LOG_TAG, e.getMessage());
                    if (doReschedule) {
                        long gpsInterval = service.getGpsInterval();
                        service.scheduleLoop(gpsInterval);
                    }
                }
                // Returning here keeps the room check below limited to the case where
                // LocationHelper returned no room keys at all.
                return;
            }
            Logger2.logWithCaller(service, LOG_TAG, "Do not have location .");
            // noRooms is refreshed from the chat rooms. The loop goes on only while at least one
            // chat room exists and the GPS provider is on; otherwise it stops until startTracking
            // sees loopStopped and restarts it.
            service.updateNoRooms();
            if (doReschedule) {
                if (!service.noRooms && service.isGpsEnabled()) {
                    long gpsInterval = service.getGpsInterval();
                    service.scheduleLoop(gpsInterval);
                } else {
                    service.stopLoop();
                }
            }

        }
    }

    /**
     * Collects fixes and hands out the most accurate one after three fixes or 30 seconds,
     * dropping inaccurate fixes and ones too close to the previous location.
     */
    private static class AccuracyLocationFilter extends LocationFilter {
        /**
         * Number of fixes received since the last time a fix was handed on or the filter was
         * reset.
         */
        private int count;
        /**
         * Best fix seen in the current window. It is cleared every time the window closes.
         */
        private Location candidate;

        private AccuracyLocationFilter() {
        }

        @Override
        @Nullable
        Location filterLocation(Context context, @Nullable Location location, Location lastLocation) {
            if (location == null) {
                return null;
            }
            this.count++;
            // The first fix of a window is taken as it is. A later fix replaces it only when it
            // has an accuracy whose radius is no larger, so a tie goes to the newer fix.
            if (this.candidate == null) {
                this.candidate = location;
            } else if (location.hasAccuracy() && this.candidate.getAccuracy() >= location.getAccuracy()) {
                this.candidate = location;
            }
            Location lo;
            // The third fix closes the window. For example, fixes with radii 30, 12 and 20 m hand
            // on the 12 m fix, and count and candidate start over.
            if (((float) this.count) >= 3.0f) {
                lo = this.candidate;
                this.candidate = null;
                this.count = 0;
            } else if (this.candidate == null || location.getTime() - this.candidate.getTime() < 30000) {
                return null;
            } else {
                lo = this.candidate;
                this.candidate = null;
                this.count = 0;
            }
            // The handed-on fix is kept only if it has an accuracy of at most 50 m and lies at
            // least 10 m from the previous accepted location. A fix 8 m away is dropped. The
            // window has already been reset, so a dropped fix is not carried into the next window.
            if (lo != null && lo.hasAccuracy() && lo.getAccuracy() <= 50.0f) {
                if (lastLocation != null) {
                    float distance = distanceBetween(lastLocation, lo);
                    if (distance < 10.0f) {
                        Logger2.logWithCaller(context, LOG_TAG, "distance too small ignore it " + distance + " prev_location = " + lastLocation.toString() + " new_location = " + lo.toString());
                        return null;
                    }
                }
                return lo;
            } else if (lo != null) {
                Logger2.logWithCaller(context, LOG_TAG, "Accuracy is small, ignore it " + lo.toString());
                return null;
            } else {
                Logger2.logWithCaller(context, LOG_TAG, "Accuracy is small or null location, ignore it");
                return null;
            }
        }

        /**
         * Called each time location updates are requested again, so fixes counted in an earlier
         * session do not close a window in the new one.
         */
        @Override
        void reset() {
            this.count = 0;
            this.candidate = null;
        }
    }

    /**
     * A filter returns the fix to accept, or null to skip this call. lastLocation may be null when
     * no location has been accepted or restored yet.
     */
    private static abstract class LocationFilter {
        abstract Location filterLocation(Context context, Location location, Location lastLocation);

        abstract void reset();

        LocationFilter() {
        }

        float distanceBetween(Location location, Location lastLocation) {
            // distanceTo returns meters, and the distance is the same in both directions, so the
            // order of the arguments passed in does not matter.
            return Math.abs(location.distanceTo(lastLocation));
        }
    }

    /**
     * Intent actions that handleIntent dispatches on.
     */
    public static final String ACTION_START_TRACK_GPS = "ACTION_START_TRACK_GPS";
    public static final String ACTION_STOP_TRACK_GPS = "ACTION_STOP_TRACK_GPS";
    public static final String ACTION_SEND_LOCATION_NOW_WITH_ROOM_KEY = "ACTION_SEND_LOCATION_NOW_WITH_ROOM_KEY";
    public static final String ACTION_SEND_LOCATION_NOW_ALL_ROOM_KEY = "ACTION_SEND_LOCATION_NOW_ALL_ROOM_KEY";
    /**
     * Local broadcasts the service sends to report the tracking state to the app.
     */
    public static final String ACTION_LOCATION_TRACKING_OK = "ACTION_LOCATION_TRACKING_OK";
    public static final String ACTION_LOCATION_TRACKING_RESOLUTION_REQUIRED = "ACTION_LOCATION_TRACKING_RESOLUTION_REQUIRED";
    public static final String ACTION_LOCATION_TRACKING_ERROR_UNKNOW = "ACTION_LOCATION_TRACKING_ERROR_UNKNOW";
    public static final String ACTION_LOCATION_TRACKING_DISABLE = "ACTION_LOCATION_TRACKING_DISABLE";
    /**
     * Carries a Status from the settings check or a ConnectionResult from a failed connection, so
     * a receiver can start the resolution.
     */
    public static final String BUNDLE_KEY_ERROR_STATUS = "BUNDLE_KEY_ERROR_STATUS";
    /**
     * Room key extra read only for ACTION_SEND_LOCATION_NOW_WITH_ROOM_KEY.
     */
    public static final String BUNDLE_KEY_ROOM_KEY = "BUNDLE_KEY_ROOM_KEY";
    private static final String LOG_TAG = "LocationTrackingService";
    /**
     * Every startForeground call uses this id, so they all update the same notification.
     */
    private static final int FOREGROUND_SERVICE_NOTIFY_ID = 1000;
    /**
     * Preference keys that persist the last accepted fix across service restarts. Latitude and
     * longitude are stored as strings holding the double value.
     */
    private static final String PREF_LOCATION_PROVIDER = "loc_119_provider";
    private static final String PREF_LOCATION_LAT = "loc_119_lat";
    private static final String PREF_LOCATION_LON = "loc_119_lon";
    private static final String PREF_LOCATION_ACCURACY = "loc_119_accuracy";
    private static final String PREF_LOCATION_TIME = "loc_119_time";
    private static final String LOG_REQUESTER = "LocationTrackingService";
    /**
     * Last fix accepted by the filter, or restored from preferences. It is the baseline for the 10
     * m check and the source of a record when a send-now finds nothing stored.
     */
    protected Location lastLocation;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    protected LocationSettingsRequest locationSettingsRequest;
    /**
     * Tracks whether startForeground is in effect, so stopForeground is called only once for each
     * start.
     */
    private boolean foregroundStarted;
    private SharedPreferences prefs;
    private LocationManager locationManager;
    /**
     * True while updates are registered. It keeps a repeated settings check from registering
     * twice. It is cleared on suspension, connection failure, unsatisfied settings, exceptions and
     * completed removal.
     */
    private boolean requestingUpdates;
    /**
     * Set by stopLoop and cleared by scheduleLoop. startTracking restarts the loop only while it
     * is set.
     */
    private boolean loopStopped;
    /**
     * True when no chat rooms exist. onLocationChanged and startTracking then stop tracking.
     */
    private boolean noRooms;
    /**
     * Cleared whenever updates are requested, so the first accepted fix of each session is
     * uploaded at once.
     */
    private boolean firstLocationSent;
    /**
     * Volley queue shared by the loop uploads and the send-now requests. Their response callbacks
     * are delivered on the main thread.
     */
    private RequestQueue requestQueue;
    /**
     * Thread on which loop cycles and their database reads run, off the main thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * The one pending loop task. scheduleLoop and stopLoop remove it before replacing or dropping
     * it.
     */
    private LocationSendTask sendLoopTask;
    /**
     * Keeps state between fixes, so one instance lives as long as the service.
     */
    private final LocationFilter locationFilter = new AccuracyLocationFilter();

    private void updateNoRooms() {
        Vector<ChatRoom> rooms = ChatDataAccess.getInstance().getAllRooms(LocationTrackingService.this);
        // Zero rooms, or fewer, sets noRooms.
        this.noRooms = rooms.size() <= 0;
    }

    /**
     * Removal of updates is asynchronous. Its callback clears requestingUpdates and disconnects
     * the client. Exceptions, such as calling this on a client that is not connected, are
     * swallowed so the foreground stop and the DISABLE broadcast still happen. The send loop keeps
     * running.
     */
    private synchronized void stopTracking() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, LocationTrackingService.this)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            LocationTrackingService.this.requestingUpdates = false;
                            if (apiClient != null) {
                                apiClient.disconnect();
                                Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, "mGoogleApiClient disconnected");
                            }
                            Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, "stopTrackingGPS completed");
                        }
                    });
        } catch (Exception ignore) {
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        Intent broadcastIntent = new Intent(ACTION_LOCATION_TRACKING_DISABLE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }

    /**
     * called on object creation
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later, a service launched with startForegroundService must call
        // startForeground promptly. So it enters the foreground first and leaves again if the GPS
        // provider or the app's GPS preference is off.
        this.prefs = this.getSharedPreferences("location_service_pref", Context.MODE_PRIVATE);
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationHelper.buildGpsNotification(this);
            startForeground(FOREGROUND_SERVICE_NOTIFY_ID, notification);
            foregroundStarted = true;
            if (!isGpsEnabled() || !PreferenceStore.isGpsEnabled(this)) {
                if (foregroundStarted) {
                    stopForeground(true);
                    foregroundStarted = false;
                }
            }
        }
        // The settings request captures locationRequest, so buildLocationRequest must run before
        // buildLocationSettingsRequest.
        buildApiClient();
        buildLocationRequest();
        buildLocationSettingsRequest();
        updateNoRooms();
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // The handler must exist before scheduleLoop posts to it below.
        handlerThread = new HandlerThread("LocationTrackingServiceHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // A delay of 0 runs the first upload cycle as soon as the handler thread is free.
        scheduleLoop(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing updates also broadcasts ACTION_LOCATION_TRACKING_DISABLE. Quitting the thread
        // then drops any loop task still pending.
        stopTracking();
        HandlerThread thread = handlerThread;
        if (thread != null) {
            thread.quit();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationSyncJobService.cancelSync(this);
        }
    }

    private void buildLocationRequest() {
        this.locationRequest = new LocationRequest();
        // Asks for a fix about every 10 s and accepts them as often as every 5 s.
        // AccuracyLocationFilter therefore usually closes a window after three fixes, roughly 30
        // s.
        this.locationRequest.setInterval(10000);
        this.locationRequest.setFastestInterval(5000);
        this.locationRequest.setPriority(100);
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // Makes the resolution dialog always offer to turn location on, with no option to decline
        // for good.
        builder.setAlwaysShow(true);
        this.locationSettingsRequest = builder.build();
    }

    /**
     * Only builds the client. The connection starts in startTracking, and its callbacks come back
     * to this service.
     */
    private synchronized void buildApiClient() {
        Logger2.logWithCaller(this, LOG_REQUESTER, "Building GoogleApiClient");
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        this.apiClient = builder.build();
    }

    /**
     * called when connected to Google API
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        // Each successful connection runs the settings check, which is the only place updates get
        // requested.
        checkLocationSettings();
    }

    private void checkLocationSettings() {
        // The result comes back asynchronously. SUCCESS starts updates, RESOLUTION_REQUIRED
        // forwards the Status, and SETTINGS_CHANGE_UNAVAILABLE reports an unknown error. Any other
        // code changes nothing.
        LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest)
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                        try {
                            final Status status = locationSettingsResult.getStatus();
                            switch (status.getStatusCode()) {
                                case LocationSettingsStatusCodes.SUCCESS:
                                    Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER,
                                            "All location settings are satisfied." +
                                                    " mRequestingLocationUpdates = " + LocationTrackingService.this.requestingUpdates);
                                    // startTracking may run this check again while updates are
                                    // already flowing. The flag keeps a second registration from
                                    // happening, and the filter reset and firstLocationSent flag
                                    // apply only to a new session.
                                    if (!requestingUpdates) {
                                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, LocationTrackingService.this);
                                        locationFilter.reset();
                                        requestingUpdates = true;
                                        firstLocationSent = false;
                                        // Below Android O the foreground starts only once updates
                                        // really begin. On O and later, onCreate and handleIntent
                                        // handle it.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            foregroundStarted = true;
                                            Notification notification = NotificationHelper.buildGpsNotification(LocationTrackingService.this);
                                            startForeground(FOREGROUND_SERVICE_NOTIFY_ID, notification);
                                        }
                                    }
                                    // Sent even when updates were already running, so each check
                                    // reports success.
                                    Intent successIntent = new Intent(ACTION_LOCATION_TRACKING_OK);
                                    LocalBroadcastManager.getInstance(LocationTrackingService.this).sendBroadcast(successIntent);
                                    break;
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER,
                                            "Location settings are not satisfied. Attempting to upgrade location settings ");
                                    Intent resOlutionIntent = new Intent(ACTION_LOCATION_TRACKING_RESOLUTION_REQUIRED);
                                    resOlutionIntent.putExtra(LocationTrackingService.BUNDLE_KEY_ERROR_STATUS, status);
                                    LocalBroadcastManager.getInstance(LocationTrackingService.this).sendBroadcast(resOlutionIntent);
                                    requestingUpdates = false;
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER,
                                            "Location settings are inadequate, and cannot be fixed here." +
                                                    " Fix in Settings.");
                                    Intent changerErrorIntent = new Intent(ACTION_LOCATION_TRACKING_ERROR_UNKNOW);
                                    LocalBroadcastManager.getInstance(LocationTrackingService.this).sendBroadcast(changerErrorIntent);
                                    requestingUpdates = false;
                            }
                        } catch (Exception e) {
                            requestingUpdates = false;
                        }
                    }
                });
    }

    /**
     * Restores the last saved location from preferences if none is held in memory.
     */
    private void loadLastLocation() {
        try {
            if (lastLocation != null) {
                return;
            }
            // The defaults of "0" mean nothing was saved. A latitude or longitude of exactly 0 is
            // treated the same way and nothing is restored.
            String provider = prefs.getString(PREF_LOCATION_PROVIDER, "");
            String latString = prefs.getString(PREF_LOCATION_LAT, "0");
            String lonString = prefs.getString(PREF_LOCATION_LON, "0");
            float accuracy = prefs.getFloat(PREF_LOCATION_ACCURACY, 0);
            long timestamp = prefs.getLong(PREF_LOCATION_TIME, 0);
            // A stored value that is not a number throws here and is caught below, which leaves
            // lastLocation null.
            double lat = Double.valueOf(latString);
            double lon = Double.valueOf(lonString);
            if (lat == 0 || lon == 0) {
                return;
            }
            lastLocation = new Location(provider);
            lastLocation.setLatitude(lat);
            lastLocation.setLongitude(lon);
            lastLocation.setAccuracy(accuracy);
            lastLocation.setTime(timestamp);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    private void saveLocation(Location location) {
        if (location == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_LOCATION_PROVIDER, location.getProvider());
        editor.putString(PREF_LOCATION_LAT, "" + location.getLatitude());
        editor.putString(PREF_LOCATION_LON, "" + location.getLongitude());
        editor.putFloat(PREF_LOCATION_ACCURACY, location.getAccuracy());
        editor.putLong(PREF_LOCATION_TIME, location.getTime());
        // commit writes synchronously, so the fix is persisted before onLocationChanged goes on to
        // insert records.
        editor.commit();
    }

    /**
     * called after connection to Google API is suspended (with reconnection attempted)
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Logger2.logWithCaller(this, LOG_REQUESTER, "Location services suspended. Please reconnect. " + cause);
        // Only the flag is cleared. When the client reconnects, onConnected runs the settings
        // check again and requests updates again.
        this.requestingUpdates = false;
    }

    /**
     * called when connection to Google API has failed
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        this.requestingUpdates = false;
        // When a resolution exists, the ConnectionResult goes to the app in the broadcast.
        // Otherwise an unknown-error broadcast is sent and the code is logged.
        if (connectionResult.hasResolution()) {
            Intent resolutionIntent = new Intent(ACTION_LOCATION_TRACKING_RESOLUTION_REQUIRED);
            resolutionIntent.putExtra(BUNDLE_KEY_ERROR_STATUS, connectionResult);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resolutionIntent);
            return;
        }
        Intent errorIntent = new Intent(ACTION_LOCATION_TRACKING_ERROR_UNKNOW);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        Logger2.logWithCaller(this, LOG_REQUESTER, "Location services connection failed with code " + connectionResult.getErrorCode());
    }

    /**
     * called when Location has changed
     */
    @Override
    public void onLocationChanged(Location location) {
        Account currentAccount = AccountStore.getCurrentAccount(this);
        // Updates are stopped as soon as there are no rooms or no signed-in account.
        if (this.noRooms || currentAccount == null) {
            stopTracking();
            return;
        }
        // Restores the persisted fix before filtering, so the 10 m distance check has a baseline
        // right after a restart.
        loadLastLocation();
        //Make sure only receive good location data.
        Location bestLocation = this.locationFilter.filterLocation(this, location, this.lastLocation);
        if (bestLocation == null) {
            return;
        }
        this.lastLocation = bestLocation;
        Logger2.logWithCaller(this, LOG_REQUESTER, "Best Location = " + bestLocation.toString());
        saveLocation(bestLocation);

        insertLocationsForAllRooms(this.lastLocation);

        if (!this.firstLocationSent) {
            Logger2.logWithCaller(this, LOG_REQUESTER, "Received first current location , send now");
            // Uploads at once with doReschedule false, so the first fix of a session reaches the
            // server without waiting for the loop or changing its schedule.
            new LocationSendTask(this).sendLocations(this, SessionUtil.getUniqueDeviceId(this), false);
            this.firstLocationSent = true;
        }
    }

    /**
     * Stores the same fix once for each chat room in a single bulk insert, so the loop later sends
     * it under every room key. With zero rooms the array is empty.
     */
    private void insertLocationsForAllRooms(Location location) {
        Vector<ChatRoom> chatRooms = ChatDataAccess.getInstance().getAllRooms(this);
        ContentValues[] values = new ContentValues[chatRooms.size()];
        for (int i = 0; i < chatRooms.size(); i++) {
            ChatRoom chatRoom = chatRooms.get(i);
            values[i] = new LocationRecord(chatRoom.getRoomKey(), location, location.getTime(), location.getAccuracy()).toContentValues();
        }
        // The query flag marks the insert as a list insert for the content provider.
        Uri uri = LocationRecord.LOCATIONS_URI.buildUpon().appendQueryParameter("INSERT_LIST_LOCATION", "true").build();
        getContentResolver().bulkInsert(uri, values);
    }

    private boolean isGpsEnabled() {
        // Only the GPS provider is checked; network location is ignored.
        return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The new row id comes from the last path segment of the returned URI. It stays -1 when the
     * insert returns null or the segment is not a number.
     */
    private LocationRecord insertLocation(String roomKey, Location location) {
        LocationRecord locationRecord = new LocationRecord(roomKey, location, location.getTime(), location.getAccuracy());
        Uri result = getContentResolver().insert(LocationRecord.LOCATIONS_URI, locationRecord.toContentValues());
        long id = -1;
        if (result != null) {
            try {
                id = Long.parseLong(result.getLastPathSegment());
            } catch (Exception ignore) {
            }
        }
        locationRecord.setLocationId(id);
        return locationRecord;
    }

    /**
     * Any pending task is removed first, so at most one loop task is ever queued. This is
     * synchronized because the handler thread and Volley callbacks on the main thread both call
     * it.
     */
    private synchronized void scheduleLoop(long delaymillis) {
        Logger2.logWithCaller(this, LOG_REQUESTER, "continue loop send location with delay " + delaymillis);
        if (this.sendLoopTask != null) {
            handler.removeCallbacks(this.sendLoopTask);
            this.sendLoopTask = null;
        }
        this.sendLoopTask = new LocationSendTask(this);
        handler.postDelayed(this.sendLoopTask, delaymillis);
        this.loopStopped = false;
    }

    private synchronized void stopLoop() {
        Logger2.logWithCaller(this, LOG_REQUESTER, "stop loop send location");
        if (this.sendLoopTask != null) {
            handler.removeCallbacks(this.sendLoopTask);
            this.sendLoopTask = null;
        }
        // Lets startTracking know it must restart the loop.
        this.loopStopped = true;
    }

    /**
     * Handles the start, stop and send-now commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logWithCaller(this, LOG_REQUESTER, "LocationTrackingService starting - " + intent);
        handleIntent(intent);
        // START_STICKY lets the system restart the service after it is killed, with a null intent.
        // handleIntent treats that as a restart and resumes tracking if the preference allows.
        return START_STICKY;
    }

    /**
     * On O and later every start command, including stop, enters the foreground first, because
     * startTrackingService and stopTrackingService both use startForegroundService. At the end the
     * service leaves the foreground if the GPS provider or the preference is off.
     */
    private void handleIntent(Intent intent) {
        //Need to call startForeground() immediately, when this Service include startForegroundService()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationHelper.buildGpsNotification(this);
            startForeground(FOREGROUND_SERVICE_NOTIFY_ID, notification);
            foregroundStarted = true;
        }
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_START_TRACK_GPS)) {
                //Just Start
                startTracking();
            } else if (action.equals(ACTION_STOP_TRACK_GPS)) {
                //Stop tracking
                stopTracking();
            } else if (action.equals(ACTION_SEND_LOCATION_NOW_WITH_ROOM_KEY)) {
                String roomKey = intent.getStringExtra(BUNDLE_KEY_ROOM_KEY);
                // An empty or missing room key makes the whole command do nothing.
                if (!TextUtils.isEmpty(roomKey)) {
                    //Resume tracking if enabled, then send location for this room key.
                    if (PreferenceStore.isGpsEnabled(this)) {
                        startTracking();
                    }
                    sendLocationWithRoomKey(roomKey);
                }
            } else if (action.equals(ACTION_SEND_LOCATION_NOW_ALL_ROOM_KEY)) {
                //Send location for all room key
                if (PreferenceStore.isGpsEnabled(this)) {
                    startTracking();
                }
                sendLocationToAllRooms();
            }
        } else {
            if (PreferenceStore.isGpsEnabled(this)) {
                startTracking();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isGpsEnabled() || !PreferenceStore.isGpsEnabled(this)) {
                if (foregroundStarted) {
                    stopForeground(true);
                    foregroundStarted = false;
                }
            }
        }
    }

    /**
     * start/or resume tracking
     */
    private synchronized void startTracking() {
        // Restarts a stopped loop when GPS is on or LocationHelper still returns room keys. Then,
        // if there are no chat rooms, it stops tracking and returns; a loop restarted just before
        // keeps running.
        boolean hasGps = isGpsEnabled();
        if (this.loopStopped && (hasGps || LocationHelper.getInstance().getAllRoomKeys(this).size() > 0)) {
            scheduleLoop(0);
        }
        updateNoRooms();
        if (this.noRooms) {
            stopTracking();
            return;
        }
        if (apiClient != null && !apiClient.isConnected()) {
            // Connecting is asynchronous; onConnected then runs the settings check. A client that
            // is already connected goes straight to the check.
            apiClient.connect();
        } else if (apiClient != null && apiClient.isConnected()) {
            checkLocationSettings();
        }
    }

    /**
     * A one-off upload for one room. It never touches the send loop, and errors are only logged.
     */
    private void sendLocationWithRoomKey(String roomKey) {
        Logger2.logWithCaller(this, LOG_REQUESTER, "Send right now location with roomkey" + roomKey);
        Account account = AccountStore.getCurrentAccount(this);
        if (account == null) {
            return;
        }
        ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        if (serverAddress == null || TextUtils.isEmpty(serverAddress.resolveHost()))
            return;
        sendLocation(serverAddress, account, roomKey, SessionUtil.getUniqueDeviceId(this));
    }

    /**
     * Sends the stored records of one room. If none are stored, it inserts a record built from the
     * last location and sends that one. Only records read from storage go into the delete list, so
     * a record inserted here stays stored after a successful reply.
     */
    private void sendLocation(final ServerAddress serverAddress, Account account, final String roomKey, final String deviceId) {
        Logger2.logWithCaller(this, LOG_REQUESTER, "send location to server with roomkey" + roomKey);
        boolean gotLocation = false;
        final Vector<LocationRecord> locationArrayList = new Vector<LocationRecord>();

        Location119Model locationModel = new Location119Model();
        Location119Model.DataBean dataBean = new Location119Model.DataBean();
        dataBean.setRoom_key(roomKey);
        dataBean.setUser_key(account.getUserKey());

        Vector<LocationRecord> locations = LocationHelper.getInstance().getLocationsByRoomKey(this, roomKey);
        if (locations.size() > 0) {
            for (LocationRecord record : locations) {
                Location119Model.DataBean.LocationBean location = new Location119Model.DataBean.LocationBean(record.getLatitude(), record.getLongitude(), record.getTimestamp(), record.getAccuracy());
                dataBean.getLocation().add(location);
                gotLocation = true;
            }
        } else {
            loadLastLocation();
            if (this.lastLocation != null) {
                LocationRecord locationRecord = insertLocation(roomKey, this.lastLocation);
                Location119Model.DataBean.LocationBean location = new Location119Model.DataBean.LocationBean(locationRecord.getLatitude(), locationRecord.getLongitude(), locationRecord.getTimestamp(), locationRecord.getAccuracy());
                dataBean.getLocation().add(location);
                gotLocation = true;
            }
        }
        locationModel.add(dataBean);
        if (locations != null && locations.size() > 0) {
            locationArrayList.addAll(locations);
        }
        String json = new Gson().toJson(locationModel);
        Logger2.logWithCaller(this, LOG_REQUESTER, "json = " + json);
        // Nothing is sent when the room has no records and no last location is known.
        if (!gotLocation) {
            Logger2.logWithCaller(this, LOG_REQUESTER, "Location empty, dont send");
            return;
        }

        try {
            WriteNewLocationRequest request = new WriteNewLocationRequest(serverAddress.resolveHost(), deviceId, json,
                    new Response.Listener<WriteNewLocationResponse>() {
                        @Override
                        public void onResponse(WriteNewLocationResponse response) {
                            if (response == null) {
                                Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, "response is null");
                            } else {
                                Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, "response: success = " + response.isSuccess() + " message = " + response.getMsg());
                            }
                            if (response != null && response.isSuccess()) {
                                SessionUtil.setGpsIntervalMinutes(LocationTrackingService.this, response.getGPSInterval());
                                //On location sending successfully, update to database
                                LocationHelper.getInstance().deleteLocations(LocationTrackingService.this, locationArrayList);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, e.getMessage());
                        }
                    });
            request.setTag(LOG_REQUESTER);
            this.requestQueue.add(request);
        } catch (Exception e) {
            Logger2.logWithCaller(this, LOG_REQUESTER, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only rooms whose key is missing from LocationHelper's keys get a record built from the last
     * location, and all of them go in one request. For example, rooms A, B and C with keys {A}
     * insert and send records for B and C; A is left to the loop.
     */
    private void sendLocationToAllRooms() {
        Logger2.logWithCaller(this, LOG_REQUESTER, "Send right now  location all room key");
        Account account = AccountStore.getCurrentAccount(this);
        if (account == null) {
            return;
        }
        ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        if (serverAddress == null || TextUtils.isEmpty(serverAddress.resolveHost()))
            return;
        String deviceId = SessionUtil.getUniqueDeviceId(this);

        Vector<ChatRoom> rooms = ChatDataAccess.getInstance().getAllRooms(this);
        Vector<String> locationKeys = LocationHelper.getInstance().getAllRoomKeys(this);
        Vector<String> roomKeyToSend = new Vector<>();
        for (ChatRoom room : rooms) {
            if (!locationKeys.contains(room.getRoomKey())) {
                roomKeyToSend.add(room.getRoomKey());
            }
        }
        // If every room already appears among LocationHelper's keys, nothing is inserted or sent.
        if (roomKeyToSend.size() <= 0) {
            return;
        }
        loadLastLocation();
        // Without a current or persisted fix no records are created.
        if (this.lastLocation == null)
            return;
        Vector<LocationRecord> locationRecords = new Vector<>();
        Location119Model locationModel = new Location119Model();
        for (String roomkey : roomKeyToSend) {
            Location119Model.DataBean dataBean = new Location119Model.DataBean();
            dataBean.setRoom_key(roomkey);
            dataBean.setUser_key(account.getUserKey());

            LocationRecord locationRecord = insertLocation(roomkey, this.lastLocation);
            Location119Model.DataBean.LocationBean location = new Location119Model.DataBean.LocationBean(locationRecord.getLatitude(), locationRecord.getLongitude(), locationRecord.getTimestamp(), locationRecord.getAccuracy());
            dataBean.getLocation().add(location);
            locationModel.add(dataBean);
            locationRecords.add(locationRecord);
        }

        String json = new Gson().toJson(locationModel);
        Logger2.logWithCaller(this, LOG_REQUESTER, "json = " + json);
        try {
            final Vector<LocationRecord> finalLocationRecords = locationRecords;
            WriteNewLocationRequest request = new WriteNewLocationRequest(serverAddress.resolveHost(), deviceId, json,
                    new Response.Listener<WriteNewLocationResponse>() {
                        @Override
                        public void onResponse(WriteNewLocationResponse response) {
                            if (response == null) {
                                Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, "response is null");
                            } else {
                                Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, "response: success = " + response.isSuccess() + " message = " + response.getMsg());
                            }
                            if (response != null && response.isSuccess()) {
                                SessionUtil.setGpsIntervalMinutes(LocationTrackingService.this, response.getGPSInterval());
                                //On location sending successfully, update to database
                                LocationHelper.getInstance().deleteLocations(LocationTrackingService.this, finalLocationRecords);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            Logger2.logWithCaller(LocationTrackingService.this, LOG_REQUESTER, e.getMessage());
                        }
                    });
            request.setTag(LOG_REQUESTER);
            this.requestQueue.add(request);
        } catch (Exception e) {
            Logger2.logWithCaller(this, LOG_REQUESTER, e.getMessage());
            e.printStackTrace();
        }
    }

    private long getGpsInterval() {
        // The value goes straight to postDelayed, so it is used as milliseconds.
        return SessionUtil.getGpsInterval(this);
    }

    public static void stopTrackingService(final Context context) {
        // Clears the flags for the GPS prompt and error, so they can be shown again. The service
        // only stops location updates; the service itself and its send loop keep running.
        SessionUtil.setShowedGpsRequire(context, false);
        SessionUtil.setShowedGpsError(context, false);
        Intent stopIntent = new Intent(context, LocationTrackingService.class);
        stopIntent.setAction(LocationTrackingService.ACTION_STOP_TRACK_GPS);
        ContextCompat.startForegroundService(context, stopIntent);
    }

    public static boolean startTrackingService(Context context) {
        // Returns false without sending any intent when the app's GPS preference is off; otherwise
        // it asks the service to start tracking.
        if (!PreferenceStore.isGpsEnabled(context)) {
            return false;
        }
        Intent startTracking = new Intent(context, LocationTrackingService.class);
        startTracking.setAction(LocationTrackingService.ACTION_START_TRACK_GPS);
        ContextCompat.startForegroundService(context, startTracking);
        return true;
    }
}
