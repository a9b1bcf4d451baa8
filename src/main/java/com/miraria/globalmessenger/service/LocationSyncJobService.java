/*
 * Uploads the device's locally stored location records to the server as a JobScheduler job, then
 * deletes the records once the server accepts them. schedule queues a single job, onStartJob hands
 * off to syncLocations, which groups records by room into one JSON body and sends it on the
 * service's own Volley queue. The queue is built in onCreate and cancelled in onStopJob or stopped
 * in onDestroy. Each response or error path calls jobFinished, because syncLocations returns true
 * to keep the job open while the request is in flight.
 */
package com.miraria.globalmessenger.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.miraria.globalmessenger.client.fire119.map.Location119Model;
import com.miraria.globalmessenger.client.fire119.map.WriteNewLocationRequest;
import com.miraria.globalmessenger.client.fire119.map.WriteNewLocationResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.LocationRecord;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Vector;

import app.messenger.AccountStore;
import com.android.volley.VolleyError;
import app.messenger.LocationHelper;
import com.android.volley.Response;
import app.messenger.ServerAddress;

@TargetApi(Build.VERSION_CODES.O)
public class LocationSyncJobService extends JobService {

    /**
     * Created in onCreate, so it exists before any job callback uses it; every request added here
     * carries the tag "LocationSyncService" so onStopJob can cancel it.
     */
    private RequestQueue requestQueue;

    /**
     * Always uses job id 1, so any pending sync is replaced rather than run twice.
     */
    public static void schedule(Context context) {
        // Clears earlier jobs before the new one is built.
        cancelSync(context);
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, LocationSyncJobService.class));
        builder.setMinimumLatency(0L);
        // Lets the job run within 10000 ms even if the network constraint has not been met by
        // then.
        builder.setOverrideDeadline(10000L);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler systemService = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (systemService!=null) {
            systemService.schedule(builder.build());
        }
    }

    /**
     * JobScheduler.cancelAll removes every job this app has scheduled, not only job id 1.
     */
    public static void cancelSync(Context context) {
        JobScheduler systemService = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (systemService != null) {
            systemService.cancelAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context ties the queue to the process rather than to this service
        // instance.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Stops the dispatcher threads of the queue created in onCreate.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // True tells JobScheduler the work continues asynchronously and ends with jobFinished;
        // false ends the job at once.
        return syncLocations(params);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops the upload still in the queue, so neither listener runs and no records are
        // deleted.
        requestQueue.cancelAll("LocationSyncService");
        // False asks JobScheduler not to reschedule the stopped job.
        return false;
    }

    /**
     * Returns false when there is nothing to send or no account or server is known, and true once
     * the upload has been queued; a true result obliges a later jobFinished from a listener.
     */
    public boolean syncLocations(final JobParameters params) {
        String sessionKey = SessionUtil.getSessionKey(this);
        final Account account = AccountStore.findActive(this);
        if (account == null) {
            return false;
        }

        final ServerAddress accountInfo = SessionUtil.getServerInfo(this);
        // A missing server or an empty resolved host ends the job without contacting the network.
        if (accountInfo == null || TextUtils.isEmpty(accountInfo.resolveHost())) {
            return false;
        }

        Logger2.logWithCaller(this, "LocationSyncService", "send location to server");

        // Collects every record placed in the request, across all rooms, so exactly those are
        // deleted after a successful upload.
        final Vector<LocationRecord> sentLocations = new Vector<>();

        Vector<String> roomKeys = LocationHelper.getInstance().getAllRoomKeys(this);
        if (roomKeys.size() > 0) {
            // Location119Model is itself a Vector of DataBean, so it serialises as a JSON array
            // with one element per room.
            Vector<Location119Model.DataBean> dataList = new Location119Model();

            // Becomes true as soon as any room contributes at least one record.
            boolean mustBeSend = false;
            for (String roomKey : roomKeys) {
                Location119Model.DataBean dataBean = new Location119Model.DataBean();
                dataBean.setRoom_key(roomKey);
                dataBean.setUser_key(account.getUserKey());

                Vector<LocationRecord> roomLocations = LocationHelper.getInstance().getLocationsByRoomKey(this, roomKey);
                for (LocationRecord record : roomLocations) {
                    dataBean.getLocation().add(new Location119Model.DataBean.LocationBean(
                            record.getLatitude(),
                            record.getLongitude(),
                            record.getTimestamp(),
                            record.getAccuracy()
                    ));
                    mustBeSend = true;
                }

                // A room with no records is still added, with an empty location list. For example,
                // room A with 3 records and room B with none gives 2 beans and 3 entries in
                // sentLocations.
                dataList.add(dataBean);
                sentLocations.addAll(roomLocations);
            }

            Gson gson = new Gson();
            String jsonRequest = gson.toJson(dataList);
            Logger2.logWithCaller(this, "LocationSyncService", "json = " + jsonRequest);

            // When every room is empty, nothing is sent and the job ends through the false result.
            if (!mustBeSend) {
                Logger2.logWithCaller(this, "LocationSyncService", "Location empty, dont send");
                return false;
            }

            try {

                // The request carries the whole JSON array and the session key to the resolved
                // host.
                Request<WriteNewLocationResponse> request = new WriteNewLocationRequest(
                        accountInfo.resolveHost(),
                        sessionKey, jsonRequest, new Response.Listener<WriteNewLocationResponse>() {

                    @Override
                    public void onResponse(WriteNewLocationResponse response) {
                        if (response == null) {
                            Logger2.logWithCaller(LocationSyncJobService.this, "LocationSyncService", "response is null");
                        } else {
                            Logger2.logWithCaller(LocationSyncJobService.this, "LocationSyncService", "response: success = "
                                    + response.isSuccess() + " message = " + response.getMsg());
                        }

                        // Only a non-null success response updates the GPS interval from the
                        // server and deletes the sent records; on failure they stay stored for the
                        // next sync.
                        if (response != null && response.isSuccess()) {

                            // update gps intervalMinutes
                            SessionUtil.setGpsIntervalMinutes(LocationSyncJobService.this, response.getGPSInterval());

                            // delete
                            LocationHelper.getInstance().deleteLocations(LocationSyncJobService.this, sentLocations);
                        }
                        // Ends the job without a retry whatever the response held.
                        jobFinished(params, false);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.logError("LocationSyncService", error.getMessage());
                        jobFinished(params, false);
                    }
                });

                request.setTag("LocationSyncService");
                requestQueue.add(request);

            } catch (Exception e) {
                Logger2.logWithCaller(LocationSyncJobService.this,
                        "LocationSyncService", e.getMessage());
                e.printStackTrace();

                // Ends the job when building or queueing the request throws.
                jobFinished(params,false);
            }
        } else {
            Logger2.logError("LocationSyncService", "Do not have location .");
            // job can be finished
            return false;
        }

        // The request is now in flight, so the job stays open until a listener calls jobFinished.
        return true;
    }


}
