/*
 * Keeps, in static fields, the single running SipClient and the name and id of the call whose
 * screen is showing. start swaps in a client and stops any different one that was running.
 * makeCall needs a client from start and puts the audio in call mode before dialling. stopCall
 * tears the client down, resets the audio and removes the ongoing-call notification. Methods that
 * read or write the client or the shown call are synchronized on the class, while the audio and
 * notification helpers are not.
 */
package com.miraria.lib.pjsipclient;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.miraria.bravotalk.R;

import common.SipAudioManager;

/**
 * What the call screens ask of the SIP client: start it, place and end calls, route the audio
 * and keep the ongoing-call notification. One client runs at a time.
 */
public final class CallActionHandler {
    static final int CALL_NOTIFICATION_ID = 0x5150;
    private static final String CALL_CHANNEL_ID = "BRAVO_TALK_CHANNEL_KEEP_ID";
    private static final String ACTION_INCALL = "com.miraria.lib.pjsipclient.INCALL";

    private static SipClient client;
    private static String shownCallName;
    private static int shownCallId = -1;

    private CallActionHandler() {
    }

    public static synchronized void start(Context context, SipClient sipClient) {
        // Starting the same client again skips the stop, and its own start then returns early
        // because its endpoint already exists.
        if (client != null && client != sipClient) {
            client.stop();
        }
        client = sipClient;
        client.start(context);
    }

    public static synchronized SipClient getClient() {
        return client;
    }

    public static synchronized void applySession(Context context, String session, boolean video) {
        if (client != null) {
            client.setSession(session, video);
        }
    }

    public static synchronized int makeCall(Context context, String server, String number, boolean video) {
        if (client == null) {
            // Without a client the failure is posted as a call event with id -1, and -1 is
            // returned, matching the failure result of SipClient.makeCall.
            SipEventListener.postCallEvent(context, "No SIP client", -1, null);
            return -1;
        }
        // The audio enters call mode before dialling, even when the call then fails.
        init(context);
        return client.makeCall(server, number, video);
    }

    /** Ends every call and stops the client; the audio goes back to normal. */
    public static synchronized void stopCall(Context context, boolean trustedClose) {
        if (client != null) {
            client.stop();
            // Once cleared, makeCall reports "No SIP client" until start is called again.
            client = null;
        }
        SipAudioManager.getInstance(context).release();
        SipAudioManager.getInstance(context).endCallMode();
        clearNotification(context);
    }

    /** With toggle the speaker switches over; without it the speaker goes off. */
    public static void toggleSpeaker(Context context, boolean toggle) {
        SipAudioManager audio = SipAudioManager.getInstance(context);
        // With toggle true and the speaker on, this sets it off; with toggle false, the speaker is
        // always set off.
        audio.setSpeakerOn(toggle && !audio.isSpeakerOn());
    }

    /** Puts the audio in call mode. */
    public static void init(Context context) {
        SipAudioManager.getInstance(context).startCallMode();
    }

    /** The call whose screen is showing. */
    public static synchronized void register(Context context, String name, int id) {
        shownCallName = name;
        shownCallId = id;
    }

    public static synchronized boolean isRegistered(String name, int id) {
        // Both name and id must match. A null name never matches, and the initial state (id -1,
        // name null) matches nothing.
        return id == shownCallId && name != null && name.equals(shownCallName);
    }

    /** Shows, or updates, the ongoing-call notification, which opens the call screen again. */
    public static void refresh(Context context, String name, int id) {
        Intent intent = new Intent(ACTION_INCALL);
        // The explicit package keeps the INCALL action inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.miraria.lib.pjsipclient.bundle.callInfo", new CallInfo(name, id, null));
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The request code and notification id stay the same, so each refresh replaces the extras
        // and the single notification instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, CALL_NOTIFICATION_ID, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify_sip_voice_call_gray)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(id >= 0 ? name : "")
                .setOngoing(true)
                .setContentIntent(contentIntent);
        // The notification is ongoing, so it stays until clearNotification, which stopCall calls.
        NotificationManagerCompat.from(context).notify(CALL_NOTIFICATION_ID, builder.build());
    }

    public static void clearNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(CALL_NOTIFICATION_ID);
    }
}
