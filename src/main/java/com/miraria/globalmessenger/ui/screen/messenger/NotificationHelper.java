/*
 * Builds and posts the app's Android notifications and turns incoming push payloads into calls,
 * broadcasts or chat notifications. On API 26 and above, the create*Channel methods register the
 * channel ids that the builders later pass to NotificationCompat.Builder, so each builder path
 * creates its channel first. dispatchMessagePush reads the push Bundle's "type". SIP types open a
 * call screen, post a missed-call notice or broadcast a hangup or answer. Chat types are stored
 * through NotificationStore and shown with history, a reply action, a popup and an optional
 * quick-reply screen. The avatar helpers supply the large icons, and the static pendingRunnable
 * lets delayed chat posts replace one another.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.NotificationMessage;
import com.miraria.globalmessenger.provider.RoomAccount;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.NotificationActionReceiver;
import com.miraria.globalmessenger.service.NotificationDismissedReceiver;
import com.miraria.globalmessenger.ui.screen.messenger.reply_notify.ReplyNotifyActivity;
import com.miraria.globalmessenger.ui.screen.sip.MirariaSipActivity;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.SoundPrefs;
import com.miraria.globalmessenger.util.TimeUtils;
import com.miraria.lib.pjsipclient.util.CallStateStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.NotificationStore;
import app.messenger.PhotoLoader;
import app.messenger.ProviderFactory;
import app.messenger.SipRequestData;

public class NotificationHelper {
    /**
     * Log tag shared by every Logger2 call in this class.
     */
    private static final String TAG = "MessengerNotification";

    /**
     * On API 26 and above, registers the silent, badge-less channel that buildGpsNotification
     * posts to. Below API 26 it does nothing, and the channel id given to the builder is ignored
     * there. Calling it again with the same id is harmless, because Android keeps an existing
     * channel's user-changed settings and only refreshes its name and description.
     */
    public static void createGpsChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = context.getString(R.string.notify_channel_gps_title);
            String description = context.getString(R.string.notify_channel_gps_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("BRAVO_TALK_CHANNEL_KEEP_GPS_ID", name, importance);
            channel.setShowBadge(false);
            channel.setDescription(description);
            channel.enableVibration(false);
            // On API 26 and above the channel, not the builder, decides sound and vibration, so
            // these two settings make every GPS notification silent on those versions.
            channel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Registers the channel with id "BRAVO_TALK_CHANNEL_KEEP_ID". Unlike the GPS and messenger
     * channels, it leaves sound and vibration at the system defaults and only hides the badge.
     */
    public static void createSipChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = context.getString(R.string.notify_channel_sip_title);
            String description = context.getString(R.string.notify_channel_sip_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("BRAVO_TALK_CHANNEL_KEEP_ID", name, importance);
            channel.setShowBadge(false);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Registers the silent, badge-showing channel used by dispatchMessagePush when isPermament is
     * true. On API 26 and above the channel's own silence overrides the sound and vibrate choices
     * that dispatchMessagePush makes on the builder for those messages.
     */
    public static void createMessengerChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("BRAVO_TALK_CHANNEL_KEEP_MESSENGER_ID", name, importance);
            channel.setShowBadge(true);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The group that the app's notification channels are shown under in the system settings.
     */
    public static void initChannelGroup(Context context) {
        // Channel groups exist only from API 26, so older versions skip this entirely.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                        "BRAVO_TALK_CHANNEL_GROUP", context.getString(R.string.app_name)));
            }
        }
    }

    /**
     * Registers the default channel used by call notifications and by non-permanent message
     * notifications. The badge is shown, and sound and vibration are left at the system defaults.
     */
    public static void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = context.getString(R.string.notify_channel_default_title);
            String description = context.getString(R.string.notify_channel_default_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("BRAVO_TALK_CHANNEL_ID", name, importance);
            channel.setShowBadge(true);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds, but does not post, an ongoing notification for the GPS channel; the caller decides
     * how to show it. The channel is created first so that its id exists on API 26 and above
     * before the builder refers to it.
     */
    public static Notification buildGpsNotification(Context context) {
        createGpsChannel(context);
        String title = context.getString(R.string.app_name);
        String description = context.getString(R.string.notify_gps_desc);
        String text_ticker = context.getString(R.string.notify_gps_desc);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "BRAVO_TALK_CHANNEL_KEEP_GPS_ID");
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setTicker(text_ticker);
        // The ticker text doubles as the expanded body, so the expanded view shows the same
        // description as the collapsed one.
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text_ticker));
        builder.setSmallIcon(R.drawable.ic_notify_large);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        // Ongoing together with FLAG_NO_CLEAR below keeps the notification from being swiped away
        // or removed by "clear all" for as long as it is posted.
        builder.setOngoing(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // A pattern of {0} means a zero delay followed by no vibration segment, so devices below
        // API 26 do not vibrate; setSound(null) likewise keeps them silent.
        builder.setVibrate(new long[]{0L});
        builder.setSound(null);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Set after build(), so this replaces the builder's content intent. Tapping opens
        // HomeActivity with the no_action action and an empty extras bundle.
        notification.contentIntent = createNoActionPendingIntent(context, new Bundle());
        return notification;
    }

    /**
     * Only writes a debug line; the context argument is not used.
     */
    public static void logAuthFailure(Context context) {
        Logger2.logDebug(TAG, "Authenticated failed need login again");
    }

    /**
     * Uses the current time and an empty user key, so createAvatarBitmap falls back to the app's
     * large notification icon as the avatar.
     */
    public static void showCallNotification(Context context, int id, String title, String message, boolean videoCall, String roomkey) {
        showCallNotification(context, id, title, message, videoCall, System.currentTimeMillis(), roomkey, "");
    }

    /**
     * Same as the eight-argument form with the current time; the userKey selects the caller's
     * cached photo for the large icon.
     */
    public static void showCallNotification(Context context, int id, String title, String message, boolean videoCall, String roomkey, String userKey) {
        showCallNotification(context, id, title, message, videoCall, System.currentTimeMillis(), roomkey, userKey);
    }

    /**
     * Posts a missed-call style notification on the default channel. Tapping it opens HomeActivity
     * with the message_sip_information action and the room key in the extras. Sound and vibration
     * follow the saved SoundPrefs settings.
     */
    public static void showCallNotification(Context context, int id, String title, String message, boolean videoCall, long time, String roomkey, String userKey) {
        createDefaultChannel(context);
        Bundle extras = new Bundle();
        extras.putString("room_key", roomkey);
        // Ticker and expanded text are "title message", for example "Missed call Ann" when title
        // is the missed-call label and message is the caller name.
        String text_ticker = String.format(Locale.ENGLISH, "%s %s", title, message);
        Bitmap capturedBitmap = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "BRAVO_TALK_CHANNEL_ID");
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(text_ticker);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text_ticker));
        builder.setSmallIcon(videoCall ? R.drawable.ic_notify_sip_video_call_gray : R.drawable.ic_notify_sip_voice_call_gray);
        builder.setColor(ContextCompat.getColor(context, R.color.ht_common_control_color_default));
        capturedBitmap = createAvatarBitmap(context, userKey);
        builder.setLargeIcon(capturedBitmap);
        // A time of 0 means "unknown" and is shown as now.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        builder.setWhen(time);
        builder.setShowWhen(true);
        SoundPrefs.SoundSettings settings = SoundPrefs.loadSoundSettings(context);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Default sound, vibrate and light flags are applied only while the phone has no cellular
        // call ringing or in progress. During a call none of those defaults are set, so the alert
        // stays quiet apart from the explicit sound set below.
        boolean idle = manager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (idle) {
            // System-setting mode uses every platform default; otherwise vibration follows
            // shouldVibrate, and the silent branch sets a {0} pattern so nothing vibrates.
            if (settings.isUsingSystemSetting()) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else if (settings.shouldVibrate(context)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                builder.setVibrate(new long[]{0L});
            }
        }
        // The sound choice is applied whether or not the phone is idle; a disabled sound removes
        // it, and an enabled one plays the chosen ringtone on the notification stream.
        if (!settings.isSoundEnabled()) {
            builder.setSound(null);
        } else {
            builder.setSound(settings.getRingtoneUri(), AudioManager.STREAM_NOTIFICATION);
        }
        Notification notification = builder.build();
        // The id argument is not used. Both the posted notification and the PendingIntent request
        // code take the id returned by SessionUtil.nextMissCallId.
        id = SessionUtil.nextMissCallId(context);
        notification.contentIntent = createActivityPendingIntent(context,
                "com.miraria.globalmessenger.action.notification.message_sip_information",
                extras, id);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, notification);
    }

    /**
     * Entry point for normal message pushes: no Handler, so the notification is posted at once, on
     * the default channel.
     */
    public static void showMessageNotification(Context context, Bundle data) {
        dispatchMessagePush(context, data, null, false);
    }

    /**
     * Same as showMessageNotification but with isPermament set, so the notification goes to the
     * silent messenger channel and the popup, quick reply and main-screen suppression are all
     * skipped.
     */
    public static void showMessageNotificationWithChannel(Context context, Bundle data) {
        dispatchMessagePush(context, data, null, true);
    }

    /**
     * Builds the PendingIntent behind the notification's reply action. From API 24, inline replies
     * are possible, so a broadcast to NotificationActionReceiver carries only the notification id
     * and room key, and the typed text arrives through RemoteInput. Older versions open
     * ReplyNotifyActivity with every detail it needs to show its own reply screen. The request
     * code is the notification id, so each conversation gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing one with that id.
     */
    private static PendingIntent createReplyPendingIntent(Context context, int notificationId, String roomKey, ArrayList<String> userKeyList, String userKey, String title, String msg) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(context, NotificationActionReceiver.class);
            intent.setAction("com.miraria.globalmessenger.action.notification.reply");
            intent.putExtra("com.miraria.globalmessenger.action.notification.notification_keep_id", notificationId);
            intent.putExtra("room_key", roomKey);
            return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            Intent intent = new Intent(context, ReplyNotifyActivity.class);
            intent.setAction("com.miraria.globalmessenger.action.notification.reply");
            intent.putExtra("com.miraria.globalmessenger.action.notification.notification_keep_id", notificationId);
            intent.putExtra("room_key", roomKey);
            intent.putStringArrayListExtra("b_k_user_key_list", userKeyList);
            intent.putExtra("b_k_user_key", userKey);
            intent.putExtra("b_k_content_title", title);
            intent.putExtra("b_k_content_text", msg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Opens ReplyNotifyActivity at once for quick reply, with the same extras as the pre-API 24
     * reply intent. NEW_TASK is needed because the context may not be an Activity, and NO_HISTORY
     * drops the screen from the back stack once the user leaves it.
     */
    private static void startReplyActivity(Context context, int notificationId, String roomKey, ArrayList<String> userKeyList, String userKey, String title, String msg) {
        Intent intent = new Intent(context, ReplyNotifyActivity.class);
        intent.setAction("com.miraria.globalmessenger.action.notification.reply");
        intent.putExtra("com.miraria.globalmessenger.action.notification.notification_keep_id", notificationId);
        intent.putExtra("room_key", roomKey);
        intent.putStringArrayListExtra("b_k_user_key_list", userKeyList);
        intent.putExtra("b_k_user_key", userKey);
        intent.putExtra("b_k_content_title", title);
        intent.putExtra("b_k_content_text", msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * Last delayed chat post scheduled on a caller's Handler, shared by every call. A newer chat
     * push removes it from the handler passed in that call, so pushes that arrive within 500 ms of
     * each other post only once, with the latest content.
     */
    private static Runnable pendingRunnable;
    /**
     * Routes one push Bundle by its "type". SIP types start a call screen, post a missed-call
     * notice or broadcast a hangup or answer. Group-call types send broadcasts or start a group
     * call. Memo and alarm pushes become fixed-id notifications, and every other type is treated
     * as a chat message. A chat message is saved to the rooms provider and NotificationStore
     * before it is shown. When handler is non-null, chat notifications are delayed by 500 ms and
     * replace any still-pending one.
     */
    public static void dispatchMessagePush(Context context, Bundle data, Handler handler, boolean isPermament) {
        Logger2.logDebug(TAG, "SHOW MESSAGE");
        // Channels are created before the null check, so even an empty call leaves them registered
        // on API 26 and above.
        createDefaultChannel(context);
        if (isPermament) {
            createMessengerChannel(context);
        }
        if (data == null) {
            return;
        }
        String type = data.getString("type");
        if ("119DISPATCH".equals(type)) {
            return;
        }
        Bundle extras = new Bundle();
        Logger2.logDebug(TAG, "bundle:" + data.toString());
        Account ac = AccountStore.getActiveAccount(context);
        boolean isVersion = MessengerCenterService.isServerVersionZero(context);
        String countS = data.getString("count");
        // An absent or empty count is treated as 0. A non-numeric count throws
        // NumberFormatException out of this method.
        int badge = !TextUtils.isEmpty(countS) ? Integer.parseInt(countS) : 0;
        // The badge count is forwarded before any type check, so SIP, GPS and ignored types still
        // update it.
        ImageHelper.notifyIfServiceIdleWithCount(context, badge);

        String time = data.getString("time");
        // The push creation time drives the 30 s and 60 s call expiry checks and is stored as the
        // chat message's time.
        long createTime = TimeUtils.parseTimestampMillis(time);
        type = data.getString("type");
        String keep_roomKey = data.getString("roomkey");
        String msg = data.getString("msg");
        // Push values may arrive wrapped in double quotes, for example "\"Hello\"", which becomes
        // Hello here.
        msg = stripQuotes(msg, "\"");
        String sender = stripQuotes(data.getString("sender"), "\"");
        String sipCallerKey = data.getString("sip");
        String dataVideo = data.getString("video");
        boolean videoCall = false;
        // Only "1" or "true" marks a video call; any other value, including null, means voice.
        if ("1".equals(dataVideo) || "true".equals(dataVideo)) {
            videoCall = true;
        }
        String alias = data.getString("alias");
        String usersValue = data.getString("users");
        String dataRoomOne = data.getString("roomone");
        try {
            Integer.parseInt(usersValue);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(type)) {
            Logger2.logDebug(TAG, "What type of push message ???");
            return;
        }
        // SIP call, hangup and answer pushes are dropped entirely when the app lacks the
        // permissions reported by PermissionUtils.hasSipPermissions.
        if ((type.equals("sip") || type.equals("siphangup") || type.equals("sipanswer")) && !PermissionUtils.hasSipPermissions(context)) {
            return;
        }
        int icon;
        String title;
        String message;
        String action;
        String roomTitle;
        ArrayList<NotificationMessage> notifications;
        ArrayList<String> userKeyList;
        // only chat messages get a reply action
        boolean canReply;
        // These locals are assigned only by the memo, alarm and chat branches, which are the only
        // branches that reach the notification code below; every other branch returns.
        int notificationId;
        if (type.equals("memo")) {
            action = "com.miraria.globalmessenger.action.notification.message_memo_whisper";
            title = context.getString(R.string.contact_tab_whisper);
            message = String.format(Locale.ENGLISH, "[%s] %s", title, msg);
            extras.putString("sender", sender);
            icon = R.drawable.ic_notify_whisper_gray;
            roomTitle = null;
            notifications = null;
            userKeyList = null;
            canReply = false;
            // 2147483637 (Integer.MAX_VALUE minus 10) is the shared id for pushes without a
            // per-room id. A new memo, alarm or unstored chat notification with this id replaces
            // the one already shown.
            notificationId = 2147483637;
        } else if (type.equals("alarm")) {
            action = "com.miraria.globalmessenger.action.notification.message_alarm";
            title = context.getString(R.string.notification_alarm_text);
            message = msg;
            icon = R.drawable.ic_notify_alarm_gray;
            roomTitle = null;
            notifications = null;
            userKeyList = null;
            canReply = false;
            notificationId = 2147483637;
        } else if (type.equals("sip")) {
            if (SipController.getInstance().isSipAvailable(context)) {
                long now = Calendar.getInstance().getTimeInMillis();
                // The call push is valid for 30 s after its creation time. For example, created at
                // 10:00:00.000 and handled at 10:00:25.000 gives diff = -5000, and the call
                // proceeds; handled at 10:00:31.000 gives diff = 1000, and it is dropped.
                final long diff = now - (createTime + 30000L);
                Logger2.logInfo(TAG, "DIFF TIME = " + diff);
                if (diff >= 0) {
                    Logger2.logInfo(TAG, "TIME PUSH IS EXPIRED. WE NO NEED SHOW INCOMMING CALL");
                    return;
                }
                final Account activeAccount = ac;
                if (activeAccount == null) {
                    return;
                }
                // When SipController already holds a start time for this call key, no call screen
                // opens. The stored time is cleared, and a missed-call notification with that time
                // is posted on the main thread instead.
                if (SipController.hasStartTime(sipCallerKey)) {
                    final long startTime = SipController.getStartTime(sipCallerKey);
                    SipController.clearStartTime(sipCallerKey);
                    final boolean answerCall = videoCall;

                    final Context ctx = context;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ContactProviderHelper helper = ContactProviderHelper.getInstance();
                            RosterUser ru = helper.queryContactByUserKey(ctx, sender);
                            String title = ctx.getString(R.string.call_state_miss_call);
                            String name = ru == null? "":ru.getName(ctx);
                            // The caller's name and key come from the local contact list; an
                            // unknown sender gives an empty name and the default avatar.
                            showCallNotification(ctx, 1, title, name, answerCall, startTime, keep_roomKey, ru == null ? "" : ru.getUserKey());
                        }
                    });
                    return;
                }
                // An end time already recorded for this key, by a hangup or answer push that
                // arrived first, means the call is over, so no call screen is opened.
                if (SipController.hasEndTime(sipCallerKey)) {
                    SipController.clearStartTime(sipCallerKey);
                    return;
                }

                // The account's SIP credentials and the VoiceIP server address are read here, then
                // MirariaSipActivity is started on the main thread with the caller's key, name and
                // room key. This path passes 2 where the group call path passes 4.
                ContactProviderHelper helper = ContactProviderHelper.getInstance();
                final RosterUser ru = helper.queryContactByUserKey(context, sender);
                final String sipNumber = activeAccount.getSipNumber();
                final String sipPassword = activeAccount.getSipPassword();
                VoiceIPServer voiceIPServer = SessionUtil.getVoiceIPServer(context);
                final String ipSip = voiceIPServer.getSipIP(context);
                final int port = voiceIPServer.getSipPort();
                final boolean isUdp = voiceIPServer.isUDP();
                final boolean answerCall = videoCall;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String callerName = ru == null? "":ru.getName(context);
                        MirariaSipActivity.startSipIntent(context,
                                true,
                                ipSip,
                                port,
                                sender,
                                callerName,
                                isUdp, sipNumber, sipPassword, "", sipCallerKey, 2, answerCall, keep_roomKey);
                    }
                });
            }
            return;
        } else if (type.equals("siphangup")) {
            long now = Calendar.getInstance().getTimeInMillis();
            final long diff = now - (createTime + 30000L);
            Logger2.logInfo(TAG, "DIFF TIME = " + diff);
            if (diff >= 0) {
                Logger2.logInfo(TAG, "TIME PUSH IS EXPIRED. WE NO NEED handle siphangup");
                return;
            }
            Account activeAccount = ac;
            if (activeAccount == null) {
                return;
            }
            SipController.recordEndTime(sipCallerKey, createTime);
            String key = sipCallerKey;
            String callingKey = CallStateStore.getSipKey(context);
            if (callingKey.equals(key)) {
                SipController.getInstance().stopSipService(context);
            }
            String myUserKey = activeAccount.getUserKey();
            // A hangup the user sent from another of their own devices is not rebroadcast. Only
            // the other party's hangup is. It is sent both locally and as a broadcast limited to
            // this app's package so that both in-process and manifest or other-process listeners
            // receive it.
            if (!myUserKey.equals(sender)) {
                Logger2.logInfo(TAG, "Received hangup from another user");
                Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.sip.hangup.call");
                SipRequestData request = new SipRequestData();
                request.setFromPush(true);
                request.setSipKey(sipCallerKey);
                request.setFromUserKey(sender);
                intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
            return;
        } else if (type.equals("sipanswer")) {
            long now = Calendar.getInstance().getTimeInMillis();
            final long diff = now - (createTime + 30000L);
            Logger2.logInfo(TAG, "DIFF TIME = " + diff);
            if (diff >= 0) {
                Logger2.logInfo(TAG, "TIME PUSH IS EXPIRED. WE NO NEED handle sipanswer");
                return;
            }
            Account activeAccount = ac;
            if (activeAccount == null) {
                return;
            }
            SipController.recordEndTime(sipCallerKey, createTime);
            String key = sipCallerKey;
            String callingKey = CallStateStore.getSipKey(context);
            if (callingKey.equals(key)) {
                SipController.getInstance().stopSipService(context);
            }
            String myUserKey = activeAccount.getUserKey();
            if (!myUserKey.equals(sender)) {
                Logger2.logInfo(TAG, "Received answer from another user");
                Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.sip.answer.call");
                SipRequestData request = new SipRequestData();
                request.setFromPush(true);
                request.setSipKey(sipCallerKey);
                request.setFromUserKey(sender);
                intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
            return;
        } else if (type.equals("ingroupsip")) {
            Account activeAccount = AccountStore.getActiveAccount(context);
            if (activeAccount == null) {
                return;
            }
            Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.group.sip.in.out.changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            context.sendBroadcast(intent);
            return;
        } else if (type.equals("outgroupsip")) {
            Account activeAccount = AccountStore.getActiveAccount(context);
            if (activeAccount == null) {
                return;
            }
            Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.group.sip.in.out.changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            context.sendBroadcast(intent);
            return;
        } else if (type.equals("creategroupsip")) {
            final Account activeAccount = AccountStore.getActiveAccount(context);
            if (activeAccount == null) {
                return;
            }
            boolean isSipAvailable = SipController.getInstance().isSipAvailable(context);

            long now = Calendar.getInstance().getTimeInMillis();
            final long diff = now - (createTime + 60000L);
            Logger2.logInfo(TAG, "DIFF TIME = " + diff);
            if (diff >= 0) {
                Logger2.logInfo(TAG, "TIME PUSH IS EXPIRED. WE NO NEED SHOW INCOMMING GROUP CALL");
                if (isSipAvailable) {
                    final Context ctx = context;
                    final String roomKey = keep_roomKey;

                    ChatDataAccess dataAccess = ChatDataAccess.getInstance();
                    final ChatRoom cr = dataAccess.findRoomByRoomKey(ctx, roomKey);
                    if (cr != null) {
                        String displayName = cr.getDisplayName(ctx, new ProviderFactory() {
                                    @Override
                                    public RosterUser createProvider(String argument) {
                                        String userKey = argument;
                                        ContactProviderHelper helper = ContactProviderHelper.getInstance();
                                        return helper.queryContactByUserKey(ctx, userKey);
                                    }
                                });
                        if (!TextUtils.isEmpty(displayName)) {
                            final String finalDisplayName = displayName;
                            final boolean answerCall = videoCall;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    String title = ctx.getString(R.string.call_state_miss_call);
                                    showCallNotification(ctx, 1, title, finalDisplayName, answerCall, roomKey);
                                }
                            });
                        }
                    }
                }
                return;
            }
            final String groupRoomKey = keep_roomKey;

            // Inserts the room for the active account with status 1. The query parameter picks the
            // provider's insert path: insert_new_room when MessengerCenterService reports server
            // version zero, insert_new_room_ver2 otherwise.
            ContentValues values = new ContentValues();
            values.put("rAccID", activeAccount.getId());
            values.put("rRoomKey", groupRoomKey);
            values.put("rCreateDate", TimeUtils.currentTimeMillis());
            values.put("rStatus", 1);
            if (isVersion) {
                Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("insert_new_room", "true").build();
                context.getContentResolver().insert(uri, values);
            } else {
                Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("insert_new_room_ver2", "true").build();
                context.getContentResolver().insert(uri, values);
            }

            if (isSipAvailable) {
                final Context ctx = context;
                final String sipNumber = ac.getSipNumber();
                final String sipPassword = ac.getSipPassword();
                VoiceIPServer voiceIPServer = SessionUtil.getVoiceIPServer(context);
                final String ipSip = voiceIPServer.getSipIP(context);
                final int port = voiceIPServer.getSipPort();
                final boolean isUdp = voiceIPServer.isUDP();

                ChatDataAccess dataAccess = ChatDataAccess.getInstance();
                final ChatRoom cr = dataAccess.findRoomByRoomKey(ctx, groupRoomKey);

                // The call title comes from the stored room's display name, then the push "alias",
                // then the names of the users listed in "roomone", in that order of preference.
                String displayName = "";
                if (cr != null) {
                    displayName = cr.getDisplayName(ctx, new ProviderFactory() {
                        @Override
                        public RosterUser createProvider(String argument) {
                            String userKey = argument;
                            ContactProviderHelper helper = ContactProviderHelper.getInstance();
                            return helper.queryContactByUserKey(ctx, userKey);
                        }
                    }, "");
                }
                if (TextUtils.isEmpty(displayName)) {
                    if (!TextUtils.isEmpty(alias)) {
                        displayName = alias;
                    } else {
                        displayName = ChatRoom.joinUserNames(ctx, new ProviderFactory() {
                            @Override
                            public RosterUser createProvider(String userAccessKey) {
                                String ukey = userAccessKey;
                                ContactProviderHelper helper = ContactProviderHelper.getInstance();
                                return helper.queryContactByUserKey(ctx, ukey);
                            }
                        }, dataRoomOne);
                    }
                }
                final String callTitle = displayName;
                final String sipKey = sipCallerKey;
                final boolean answerCall = videoCall;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The group call is started with an empty peer key and the room's title in
                        // the caller-name slot, plus the group's room key.
                        MirariaSipActivity.startSipIntent(
                                context,
                                true,
                                ipSip,
                                port,
                                "",
                                callTitle,
                                isUdp, sipNumber, sipPassword, "", sipKey, 4, answerCall, groupRoomKey);
                    }
                });
            }
            return;
        }else if(type.equals("gps")){
            return;
        } else {
            Account activeAccount = AccountStore.getActiveAccount(context);
            if (activeAccount != null) {
                ContentValues values = new ContentValues();
                values.put("rAccID", activeAccount.getId());
                values.put("rRoomKey", keep_roomKey);
                values.put("rCreateDate", TimeUtils.currentTimeMillis());
                values.put("rStatus", 1);
                if(isVersion) {
                    Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("insert_new_room", "true").build();
                    context.getContentResolver().insert(uri, values);
                }else {
                    Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("insert_new_room_ver2", "true").build();
                    context.getContentResolver().insert(uri, values);
                }
            }
            extras.putString("room_key", keep_roomKey);
            action = "com.miraria.globalmessenger.action.notification.message_chat";
            if ("chatroomboardalarm".equals(type)) {
                icon = R.drawable.ic_notify_chat_board_alarm_gray;
            } else {
                icon = R.drawable.ic_notify_chat_gray;
            }

            // Text pushes carry "sender:body". For example, "Ann:Hi:there" splits at the first
            // colon into title "Ann" and msg "Hi:there", while message keeps the whole
            // "Ann:Hi:there". Text without a colon becomes the title, with an empty body.
            if (TextUtils.isEmpty(type)
             || type.equals("msg")
             || type.equals("chatroomboardalarm")) {
                String content = msg;
                int index = content.indexOf(":");
                if (index >= 0) {
                    title = content.substring(0, index);
                    msg = content.substring(index + 1);
                } else {
                    title = msg;
                    msg = "";
                }
                message = content;
            } else if (type.equals("IMAGE")) {
                title = msg;
                msg = context.getString(R.string.notification_image_text);
                message = title + msg;
            } else if (type.equals("VIDEO")) {
                title = msg;
                msg = context.getString(R.string.notification_video_text);
                message = title + msg;
            } else if (type.equals("ETC")) {
                title = msg;
                msg = context.getString(R.string.dlg_msg_attachment_etc);
                message = title + msg;
            } else {
                title = "";
                msg = "";
                message = "";
            }

            notifications = null;
            userKeyList = null;
            roomTitle = null;
            canReply = true;
            notificationId = 2147483637;
            if (ac != null) {
                RoomAccount account = new RoomAccount();
                account.setAccountId(ac.getId());
                account.setRoomKey(keep_roomKey);

                NotificationMessage notificationMessage = new NotificationMessage();
                notificationMessage.setUserKey(sender);
                notificationMessage.setSenderName(title);
                notificationMessage.setBody(msg);
                notificationMessage.setCreateTime(createTime);

                // Adds the message to the stored history for this account and room and returns
                // that conversation's notification id. A negative result means nothing was stored,
                // so the shared fixed id is used and no history is shown.
                notificationId = NotificationStore.getInstance().insertOrUpdate(context, account, notificationMessage);
                boolean stored;
                if (notificationId < 0) {
                    stored = false;
                    notificationId = 2147483637;
                } else {
                    notifications = NotificationStore.getInstance().getMessagesByNotificationId(context, notificationId);
                    stored = true;
                }

                ChatDataAccess dataAccess = ChatDataAccess.getInstance();
                ChatRoom cr = dataAccess.findRoomByRoomKey(context, keep_roomKey);
                if (cr != null) {
                    // A room label, when present, becomes the notification title and suppresses
                    // the member-name title built below.
                    roomTitle = cr.getDisplayLabel();
                }
                boolean hasRoomLabel = !TextUtils.isEmpty(roomTitle);

                // Rooms with more than two members, the user included, are treated as groups.
                // Every other member's key is collected for the avatar and the reply, and a
                // comma-separated name list becomes the title when the room has no label. Rooms
                // with one or two members leave userKeyList null.
                Vector<RoomDetail> list = ChatDataAccess.getInstance().getRoomMembers(context, keep_roomKey);
                int size = list.size();
                if (size > 0) {
                    if (list.size() > 2) {
                        userKeyList = new ArrayList<String>();
                        StringBuilder userTitle = new StringBuilder();
                        String unknownUser = context.getString(R.string.chat_unknown_user);
                        for (RoomDetail rd : list) {
                            if (rd.getUserKey().equals(ac.getUserKey())) {
                                continue;
                            }
                            userKeyList.add(rd.getUserKey());
                            if (!hasRoomLabel) {
                                String name = rd.getUserName();
                                if (TextUtils.isEmpty(name)) {
                                    // Names fall back from the member record to the contact list,
                                    // and then to the localized unknown-user text.
                                    ContactProviderHelper helper = ContactProviderHelper.getInstance();
                                    RosterUser user = helper.queryContactByUserKey(context, rd.getUserKey());
                                    if (user != null) {
                                        name = user.getName(context);
                                    }
                                }
                                if (TextUtils.isEmpty(name)) {
                                    name = unknownUser;
                                }
                                userTitle.append(name);
                                userTitle.append(", ");
                            }
                        }
                        if (!hasRoomLabel) {
                            if (userTitle.length() > 1) {
                                // This removes the comma of the last ", " separator, so "Ann, Bo,
                                // " becomes "Ann, Bo " with the space kept.
                                userTitle.deleteCharAt(userTitle.length() - 2);
                            }
                            roomTitle = userTitle.toString();
                        }
                    }
                } else if (stored) {
                    ArrayList<NotificationMessage> list2 = NotificationStore.getInstance().getDistinctNotifications(context, notificationId);
                    if (list2.size() > 0 && list2.size() > 1) {
                        userKeyList = new ArrayList<String>();
                        StringBuilder userTitle = new StringBuilder();
                        String unknownUser = context.getString(R.string.chat_unknown_user);
                        for (NotificationMessage notificationMessage1 : list2) {
                            if (notificationMessage1.getUserKey().equals(ac.getUserKey())) {
                                continue;
                            }
                            userKeyList.add(notificationMessage1.getUserKey());
                            if(!hasRoomLabel) {
                                String name = notificationMessage1.getSenderName();
                                if (TextUtils.isEmpty(name)) {
                                    ContactProviderHelper helper = ContactProviderHelper.getInstance();
                                    RosterUser user = helper.queryContactByUserKey(context, notificationMessage1.getUserKey());
                                    if (user != null) {
                                        name = user.getName(context);
                                    }
                                }
                                if (TextUtils.isEmpty(name)) {
                                    name = unknownUser;
                                }
                                userTitle.append(name);
                                userTitle.append(", ");
                            }
                        }
                        if(!hasRoomLabel) {
                            if (userTitle.length() > 1) {
                                userTitle.deleteCharAt(userTitle.length() - 2);
                            }
                            roomTitle = userTitle.toString();
                        }
                    }
                }
            }
        }

        // The new-message count is the length of the stored history. A group needs at least two
        // other users in userKeyList; for example, a 3-member room minus the user gives 2 and
        // counts as a group.
        int countNewMessage = 0;
        boolean isGroupChat = false;
        if (notifications != null && notifications.size() > 0) {
            countNewMessage = notifications.size();
        }
        if (userKeyList != null && userKeyList.size() >= 2) {
            isGroupChat = true;
        }
        boolean isRoomName = !TextUtils.isEmpty(roomTitle);
        // Permanent messages go to the silent messenger channel, and all others to the default
        // channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, isPermament ? "BRAVO_TALK_CHANNEL_KEEP_MESSENGER_ID" : "BRAVO_TALK_CHANNEL_ID");
        builder.setAutoCancel(true);
        // With a room title, the notification shows the room name over the full "sender:body"
        // text. Otherwise it shows the sender over the body alone.
        builder.setContentTitle(isRoomName ? roomTitle : title);
        builder.setContentText(isRoomName ? message : msg);
        builder.setTicker(message);
        builder.setSmallIcon(icon);
        builder.setColor(ContextCompat.getColor(context, R.color.ht_common_control_color_default));
        // Groups get a grid of up to four member photos; single chats get the sender's round
        // photo.
        builder.setLargeIcon(isGroupChat ? createGroupAvatar(context, userKeyList) : createAvatarBitmap(context, sender));
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        // Stored history is shown with MessagingStyle, limited to the newest 6 messages. For
        // example, 9 stored messages give min = 6 and begin = 3, so indexes 3 to 8 are added.
        // Sender names are shown only in groups.
        if (countNewMessage > 0) {
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle("");
            messagingStyle.setConversationTitle(isRoomName ? roomTitle : title);
            int maxNotification = 6;
            int min = notifications.size() > maxNotification ? maxNotification : notifications.size();
            int begin = notifications.size() - min;
            if (begin < 0) {
                begin = 0;
            }
            for (int i = begin; i < notifications.size(); i++) {
                NotificationMessage m = notifications.get(i);
                messagingStyle.addMessage(m.getBody(), m.getCreateTime(), isGroupChat ? m.getSenderName() : "");
            }
            builder.setStyle(messagingStyle);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msg));
        }

        if (countNewMessage > 0) {
            // The localized format string receives the number of stored messages, for example 3,
            // as its single argument.
            String summary = String.format(Locale.ENGLISH, context.getString(R.string.common_number_new_message), countNewMessage);
            builder.setContentInfo(summary);
        } else {
            builder.setContentInfo("");
        }
        SoundPrefs.SoundSettings settings = SoundPrefs.loadSoundSettings(context);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean idle = manager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        boolean sipAvailable = SipController.getInstance().isSipAvailable(context);
        // Without SIP, the user's sound preferences are replaced with the defaults of a new
        // SoundPrefs.SoundSettings.
        if (!sipAvailable) {
            settings = new SoundPrefs.SoundSettings();
        }
        // Same rules as in showCallNotification: defaults are set only while no cellular call is
        // active, and the sound setting applies regardless.
        if (idle) {
            if (settings.isUsingSystemSetting()) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else if (settings.shouldVibrate(context)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                builder.setVibrate(new long[]{0L});
            }
        }
        if (!settings.isSoundEnabled()) {
            builder.setSound(null);
        } else {
            builder.setSound(settings.getRingtoneUri(), AudioManager.STREAM_NOTIFICATION);
        }

        // After the builder is configured, the title and text are normalized for the reply, the
        // popup and the quick-reply screen. A chat without a room title uses the sender and body,
        // and a non-group chat drops its user list so that replies go to the single sender.
        if (!isRoomName) {
            roomTitle = title;
        }
        if (!isRoomName) {
            message = msg;
        }
        if (!isGroupChat) {
            userKeyList = null;
        }
        // The reply action, dismiss tracking and new_message broadcast all depend on the session
        // reporting support for the "REPLY" API, and only chat messages can set canReply.
        boolean mushroomVersion =  SessionUtil.hasSupportApi(context, "REPLY");

        if(canReply && mushroomVersion) {
            extras.putInt("com.miraria.globalmessenger.action.notification.notification_keep_id", notificationId);
            // Dismissing the notification sends its id to NotificationDismissedReceiver.
            builder.setDeleteIntent(createDismissPendingIntent(context, notificationId));

            String label = context.getString(R.string.common_reply);

            // The receiver reads the typed reply back from RemoteInput under this key.
            RemoteInput remoteInput = new RemoteInput.Builder("com.miraria.globalmessenger.action.notification.key.reply").setLabel(label).build();

            NotificationCompat.Action action2 = new NotificationCompat.Action.Builder(R.drawable.ic_action_accept, label, createReplyPendingIntent(context, notificationId, keep_roomKey, userKeyList, sender, roomTitle, message))
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();
            builder.addAction(action2);
        }
        boolean isQuickReply = SessionUtil.isQuickReply(context);
        // Sent before the main-screen check below, so listeners learn of the new message even when
        // the notification itself is not posted.
        if(canReply && mushroomVersion) {
            Intent intent = new Intent("com.miraria.globalmessenger.action.notification.reply.new_message");
            intent.putExtra("room_key", keep_roomKey);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        Notification notification = builder.build();
        // The request code is the notification id, so each conversation keeps its own open intent.
        // FLAG_ONE_SHOT makes it usable once, and FLAG_UPDATE_CURRENT refreshes its extras on each
        // new message.
        notification.contentIntent = createActivityPendingIntent(context, action, extras, notificationId);

        // While the main screen is showing, ordinary chat notifications are not posted at all, but
        // the database writes and broadcasts above have already happened. Memo, alarm and
        // permanent messages are still shown.
        if (GlobalMessenger.showingMainScreen) {
            boolean isChat = action.equals("com.miraria.globalmessenger.action.notification.message_chat");
            if (isChat && !isPermament) return;
        }

        // Debounced path: any chat post still pending on this handler is cancelled. For example,
        // pushes at t = 0 and t = 200 ms leave only the second, which posts at about 700 ms.
        if (handler != null && action.equals("com.miraria.globalmessenger.action.notification.message_chat")) {
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
            // Quick reply opens straight away only for a one-to-one chat message that is not
            // permanent, when the REPLY API is supported and the user has quick reply turned on.
            boolean replyImmediate = canReply && !isGroupChat && mushroomVersion && isQuickReply && !isPermament;
            boolean isPopupAllowed = SessionUtil.isPopupAllowed(context) && !isPermament;
            Intent popup = ToastPopup.buildToastIntent(action, notificationId, keep_roomKey, sender, userKeyList, roomTitle, message);
            // Local copies are needed because the anonymous Runnable can capture only effectively
            // final variables, and several of the originals are reassigned above.
            int count = notificationId;
            ArrayList<String> userKeyList_ = userKeyList;
            String text = roomTitle;
            String ticker = message;
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
                    managerCompat.notify(count, notification);
                    if (isPopupAllowed) {
                        ToastPopup.show(context, popup.getExtras());
                    }

                    if(replyImmediate) {
                        startReplyActivity(context, count, keep_roomKey, userKeyList_, sender, text, ticker);
                    }
                }
            };
            handler.postDelayed(pendingRunnable, 500);
        } else {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
            managerCompat.notify(notificationId, notification);
            boolean isPopupAllowed = SessionUtil.isPopupAllowed(context) && !isPermament;
            boolean replyImmediate = canReply && !isGroupChat && mushroomVersion && isQuickReply && !isPermament;
            final Handler handler_ = (!isPopupAllowed && !replyImmediate ? null : new Handler(Looper.getMainLooper()));
            if (isPopupAllowed) {
                Intent popup = ToastPopup.buildToastIntent(action, notificationId, keep_roomKey, sender, userKeyList, roomTitle, message);
                final Context ctx2 = context;
                handler_.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastPopup.show(ctx2, popup.getExtras());
                    }
                });
            }
            if(replyImmediate) {
                final Context ctx2 = context;
                final int count = notificationId;
                final ArrayList<String> userKeyList_ = userKeyList;
                final String text = roomTitle;
                final String ticker = message;
                handler_.post(new Runnable() {
                    @Override
                    public void run() {
                        startReplyActivity(ctx2, count, keep_roomKey, userKeyList_, sender, text, ticker);
                    }
                });
            }
        }
    }

    /**
     * Opens HomeActivity with the no_action action, bringing an existing instance to the front
     * rather than stacking a new one. With request code 0 and FLAG_CANCEL_CURRENT, each call
     * cancels the intent created by the previous call.
     */
    private static PendingIntent createNoActionPendingIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction("com.miraria.globalmessenger.action.notification.no_action");
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Opens HomeActivity with the given action and extras, reusing an existing instance at the top
     * of the stack. The id serves as the request code, which separates the PendingIntents of
     * different notifications.
     */
    private static PendingIntent createActivityPendingIntent(Context context, String action, Bundle extras, int id) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        intent.putExtras(extras);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The request code is the notification id, so each conversation has its own dismiss intent
     * carrying its id.
     */
    private static PendingIntent createDismissPendingIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.setAction("com.miraria.globalmessenger.action.notification.dismissed");
        intent.putExtra("com.miraria.globalmessenger.action.notification.notification_keep_id", notificationId);
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, 0);
    }

    /**
     * Removes one surrounding pair of the quote string when the first and last characters both
     * equal it, so "\"hi\"" becomes "hi". Null, empty and one-character input is returned
     * unchanged. Because only single characters are compared, a quote longer than one character
     * never matches.
     */
    private static String stripQuotes(String source, String quote) {
        if (!TextUtils.isEmpty(source)) {
            if (source.length() < 2) {
                return source;
            }
            String first = source.substring(0, 1);
            String last = source.substring(source.length() - 1);
            if (first.equals(quote) && last.equals(quote)) {
                source = source.substring(1, source.length() - 1);
            }
        }
        return source;
    }

    /**
     * Uses the 24 dp dimension, in pixels, as the size of each tile.
     */
    public static Bitmap createGroupAvatar(Context context, List<String> userKeyList) {
        int idealSize = context.getResources().getDimensionPixelSize(R.dimen.size_24_dp);
        return createGroupAvatar(context, userKeyList, idealSize);
    }

    /**
     * Decodes photos for the first four keys in list order at about idealSize, using the
     * placeholder face when a cached file cannot be decoded. composeGridBitmap then combines them
     * together with the count used. An empty list passes four nulls and a count of 0.
     */
    public static Bitmap createGroupAvatar(Context context, List<String> userKeyList, int idealSize) {
        Bitmap group_1, group_2, group_3, group_4;
        group_1 = group_2 = group_3 = group_4 = null;
        int min = userKeyList.size() > 4 ? 4 :userKeyList.size();
        for (int i = 0; i < min; i++) {
            String userKey = userKeyList.get(i);
            String path = PhotoLoader.getCachedPath(context, userKey);
            Bitmap bitmap = BitmapUtils.decodeSampledFile(
                    path,
                    idealSize,
                    idealSize);
            if (bitmap == null) {
                bitmap = BitmapUtils.decodeSampledResource(
                        context,
                        R.drawable.ic_no_photo_man,
                        idealSize,
                        idealSize);
            }
            if (i == 0) {
                group_1 = bitmap;
            } else if (i == 1) {
                group_2 = bitmap;
            } else if (i == 2) {
                group_3 = bitmap;
            } else if (i == 3) {
                group_4 = bitmap;
            }
        }

        return BitmapUtils.composeGridBitmap(group_1, group_2, group_3, group_4, min, idealSize);
    }


    /**
     * Uses the 24 dp dimension, in pixels, as the avatar size.
     */
    public static Bitmap createAvatarBitmap(Context context, String userKey) {
        int idealSize = context.getResources().getDimensionPixelSize(R.dimen.size_24_dp);
        return createAvatarBitmap(context, userKey, idealSize);
    }

    /**
     * Returns the user's cached photo cropped to a circle of about idealSize pixels. An empty key
     * or an undecodable file yields the app's large notification icon instead.
     */
    public static Bitmap createAvatarBitmap(Context context, String userKey, int idealSize) {
        Bitmap bm = null;
        if (TextUtils.isEmpty(userKey)) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_large);
        }

        String path = PhotoLoader.getCachedPath(context, userKey);

        bm = BitmapUtils.decodeCircleFile(path, 0, 0, idealSize);
        if (bm == null) {
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_large);
        }
        return bm;
    }
}
