/*
 * Coordinates SIP call state. Instance methods forward to CallActionHandler, CallStateStore and
 * SipAudioManager to ring, stop calls and clear call notifications. Static members keep per-room
 * call start and end times and the current room key, and report call outcomes to the server.
 * recordStartTime and recordEndTime write only when neither cache holds the key, so the first
 * event recorded for a room stays until clearRecords, clearStartTime or clearSession removes it.
 * sendCallStatus and sendSipStatus build a sipcheck.php request, post it asynchronously and log
 * the response body.
 */
package com.miraria.globalmessenger.ui.screen.sip;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.lib.pjsipclient.CallActionHandler;
import com.miraria.lib.pjsipclient.util.CallStateStore;
import com.miraria.lib.pjsipclient.util.CallStateUtil;

import java.io.IOException;
import java.util.Locale;

import app.messenger.AccountStore;
import app.messenger.Client;
import app.messenger.HttpCall;
import app.messenger.HttpCallback;
import app.messenger.HttpClientProvider;
import app.messenger.Node;
import app.messenger.Request2;
import app.messenger.SipRequestData;
import common.SipAudioManager;

public class SipController {
    /**
     * Keyed by room key, with times stored as decimal strings; beyond 20 entries the least
     * recently used one is evicted, after which that key reads as having no time.
     */
    private static final LruCache<String, String> startTimes = new LruCache<>(20);
    private static final LruCache<String, String> callEndTimes = new LruCache<>(20);
    /**
     * Created lazily by getInstance; it holds no state of its own, since all shared state is
     * static.
     */
    private static SipController instance = null;
    private static String currentRoomKey;

    private SipController() {


    }

    public static SipController getInstance() {
        if (instance == null) {
            instance = new SipController();
        }

        return instance;
    }

    public static void setCurrentRoomKey(String currentRoomKey) {
        SipController.currentRoomKey = currentRoomKey;
    }

    public void stopSipService(Context context) {
        this.stopSipService(context, false);
    }

    /**
     * Stops the ring of an incoming call, for a call that was ended or answered elsewhere.
     */
    public void stopRinging(Context context) {
        SipAudioManager.getInstance(context).stop();
    }

    /**
     * Readies the device for a call the server announced: the audio goes into call mode before
     * the call screen starts.
     */
    public void prepareCall(Context context) {
        CallActionHandler.init(context);
    }

    public void clearSipNotification(Context context) {
        // Zeroing the stored active call number is what lets isSipAvailable report free once no
        // call is in progress.
        CallStateStore.setActiveCallNumber(context, 0);
        CallActionHandler.clearNotification(context);
    }

    public boolean isSipAvailable(Context context) {
        // A new call is possible only when no call number is stored and CallStateUtil reports no
        // ongoing call.
        return CallStateStore.getActiveCallNumber(context) <= 0 && !CallStateUtil.isInCall(context);
    }

    public static void clearRecords(String roomKey) {
        startTimes.remove(roomKey);
        callEndTimes.remove(roomKey);
    }

    public static String getCurrentRoomKey() {
        return currentRoomKey;
    }


    public void stopSipService(Context context, boolean trustedClose) {
        try {
            // Exceptions from stopping the call are printed and swallowed, so callers still carry
            // on with their own cleanup.
            CallActionHandler.stopCall(context, trustedClose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasStartTime(String roomKey) {
        return !TextUtils.isEmpty(startTimes.get(roomKey));
    }

    public void endSession(Context context) {
        // Resets the same stored call number and notification as clearSipNotification.
        CallStateStore.setActiveCallNumber(context, 0);
        CallActionHandler.clearNotification(context);
    }

    public static long getStartTime(String roomKey) {
        String time = startTimes.get(roomKey);

        // Returns 0 when no start time was recorded or it was evicted; the record methods store
        // only a long's decimal form.
        return TextUtils.isEmpty(time) ? 0 : Long.parseLong(time);
    }

    /**
     * Forgets the start time of a call key; its end time, if any, stays.
     */
    public static void clearStartTime(String roomKey) {
        startTimes.remove(roomKey);
    }

    public static boolean hasEndTime(String roomKey) {
        return !TextUtils.isEmpty(callEndTimes.get(roomKey));
    }

    public static void recordStartTime(String roomKey, long time) {
        // A room that already has either time is left unchanged. For example, recordStartTime(k,
        // 1000) followed by recordStartTime(k, 2000) keeps 1000.
        if (!hasStartTime(roomKey) && !hasEndTime(roomKey)) {
            startTimes.put(roomKey, time + "");
        }
    }

    public static void recordEndTime(String roomKey, long time) {
        // The same guard applies here, so a room that already has a start time never gets an end
        // time from this method.
        if (!hasStartTime(roomKey) && !hasEndTime(roomKey)) {
            callEndTimes.put(roomKey, time + "");
        }
    }

    public static void sendCallStatus(Context context, boolean hangup) {
        // The host is the last used domain. The query is appended below only when an account is
        // active; otherwise the bare URL is posted.
        String url = String.format(Locale.ENGLISH,
                "%s%s/winapp/sampleuser/sipcheck.php", "https://",
                SessionUtil.getLastDomain(context));
        Account account = AccountStore.getActiveAccount(context);
        if (account != null) {
            String userKey = CallStateStore.getToUserKey(context);
            // The peer is whichever stored party is not this account: if the stored target is this
            // account, the stored caller is used instead.
            if (account.getUserKey().equals(userKey)) {
                userKey = CallStateStore.getFromUserKey(context);
            }
            String roomKey = CallStateStore.getRoomKey(context);
            String sipKey = CallStateStore.getSipKey(context);
            if (hangup) {
                url += ("?mode=hangup" + "&roomkey=" + roomKey + "&fromkey="
                        + account.getUserKey() + "&tokey=" + userKey + "&loginkey="
                        + SessionUtil.getLoginKey(context) + "&sipkey=" + sipKey
                        + "&mykey=" + account.getUserKey() + "&authkey=" + SessionUtil.getNewAuthKey(context));
            } else {
                long connectTime = CallStateStore.getCallDuration(context);
                // The stored value is taken as the elapsedRealtime at connect, and the millisecond
                // difference divided by 1000 gives whole seconds. For example, connect at 50,000
                // ms and now 125,400 ms give a duration of 75.
                long callTimeMS = (SystemClock.elapsedRealtime() - connectTime) / 1000;
                url += ("?mode=close" + "&loginkey=" + SessionUtil.getLoginKey(context) + "&roomkey=" + roomKey + "&fromkey="
                        + account.getUserKey() + "&tokey=" + userKey + "&sipkey=" + sipKey + "&mykey=" + account.getUserKey() + "&duration=" + callTimeMS
                        + "&authkey=" + SessionUtil.getNewAuthKey(context));
            }
        }

        // credentials are masked before logging
        Logger2.log("SipControllerWrapper", url.replaceAll("(loginkey|authkey)=[^&]*", "$1=***"));
        Client client = HttpClientProvider.getClient();

        Request2.RequestBuilder requestBuilder = new Request2.RequestBuilder();
        requestBuilder.url(url);
        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
        requestBuilder.header("PRODUCT", "exampletalk");
        requestBuilder.header("User-Agent", "Android APP_EXAMPLE_2.0.0.2");
        requestBuilder.header("User_Agent", "Android APP_EXAMPLE_2.0.0.2");
        requestBuilder.header("device", "phone");
        requestBuilder.header("APP_TYPE", "messenger");
        requestBuilder.header("APP-TYPE", "messenger");
        // The request is sent as a POST, although every parameter travels in the query string.
        requestBuilder.post();

        Request2 request = requestBuilder.build();
        try {
            // enqueue is asynchronous: the method returns before the server answers, and a failure
            // only prints a stack trace.
            client.newCall(request).enqueue(new HttpCallback() {
                @Override
                public void onFailure(HttpCall call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(HttpCall call, Node response) {
                    if (response != null && response.isSuccessful() && response.body() != null) {
                        Logger2.log("SipControllerWrapper", response.body().string());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void clearSession() {
        // Drops the current room key and every recorded start and end time.
        currentRoomKey = null;
        callEndTimes.evictAll();
        startTimes.evictAll();
    }

    public static void sendSipStatus(Context context, boolean hangup, SipRequestData data) {
        // Null request data sends nothing.
        if (data == null) {
            return;
        }
        String url = String.format(Locale.ENGLISH,
                "%s%s/winapp/sampleuser/sipcheck.php", "https://",
                SessionUtil.getLastDomain(context));
        Account account = AccountStore.getActiveAccount(context);
        if (account != null) {
            // Unlike sendCallStatus, the room, party and SIP keys and the duration come from the
            // passed data rather than CallStateStore; only this account's key and the session
            // credentials are read here.
            if (hangup) {
                url += ("?mode=hangup" + "&roomkey=" + data.getRoomKey() + "&fromkey="
                        + data.getFromKey() + "&tokey=" + data.getToKey() + "&loginkey="
                        + SessionUtil.getLoginKey(context) + "&sipkey=" + data.getSipKey()
                        + "&mykey=" + account.getUserKey() + "&authkey=" + SessionUtil.getNewAuthKey(context));
            } else {
                url += ("?mode=close" + "&loginkey=" + SessionUtil.getLoginKey(context) + "&roomkey=" + data.getRoomKey() + "&fromkey="
                        + data.getFromKey() + "&tokey=" + data.getToKey() + "&sipkey=" + data.getSipKey()
                        + "&mykey=" + account.getUserKey() + "&duration=" + data.getDuration()
                        + "&authkey=" + SessionUtil.getNewAuthKey(context));
            }
        }

        // credentials are masked before logging
        Logger2.log("SipControllerWrapper", url.replaceAll("(loginkey|authkey)=[^&]*", "$1=***"));
        Client client = HttpClientProvider.getClient();

        Request2.RequestBuilder requestBuilder = new Request2.RequestBuilder();
        requestBuilder.url(url);
        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
        requestBuilder.header("PRODUCT", "exampletalk");
        requestBuilder.header("User-Agent", "Android APP_EXAMPLE_2.0.0.2");
        requestBuilder.header("User_Agent", "Android APP_EXAMPLE_2.0.0.2");
        requestBuilder.header("device", "phone");
        requestBuilder.header("APP_TYPE", "messenger");
        requestBuilder.header("APP-TYPE", "messenger");
        requestBuilder.post();

        Request2 request = requestBuilder.build();
        try {
            client.newCall(request).enqueue(new HttpCallback() {
                @Override
                public void onFailure(HttpCall call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(HttpCall call, Node response) {
                    if (response != null && response.isSuccessful() && response.body() != null) {
                        Logger2.log("SipControllerWrapper", response.body().string());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
