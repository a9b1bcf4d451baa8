/*
 * Sets up the process on start: image cell widths, a background warm-up task, the persisted
 * image-ratio cache, lifecycle observers, preferences, crash reporting and notification channels.
 * Two counters, started activities and downloads, together with the static visibility flags decide
 * when MessengerCenterService is stopped. Activity callbacks also start that service and trigger
 * the re-authentication screen. The ratio helpers size chat image bubbles from a "w:h" string
 * keyed per message or attachment. onCreate must assign the widths and ratioCache before any ratio
 * helper runs.
 */
package com.miraria.globalmessenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.core.util.PersistLRUCache;
import com.miraria.globalmessenger.android_permission.PermissionSplashScreenActivity;
import com.miraria.globalmessenger.android_permission.PersonalSplashScreenActivity;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.FingerAuthenticateActivity;
import com.miraria.globalmessenger.ui.screen.messenger.LoginActivity;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;
import com.miraria.globalmessenger.ui.screen.messenger.RequireResetPasswordActivity;
import com.miraria.globalmessenger.ui.screen.messenger.SplashActivity;
import com.miraria.globalmessenger.ui.screen.messenger.UpgradeVersionActivity;
import com.miraria.globalmessenger.ui.screen.messenger.reply_notify.ReplyNotifyActivity;
import com.miraria.globalmessenger.ui.screen.sip.MirariaSipActivity;
import com.miraria.globalmessenger.ui.screen.sip.InCallActivity;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.lib.widget.popupmenuchat.EmojiInitializer;
import com.garteno.lib.widget.popupmenuchat.emoj.EmoticonUnicodeManager;

import java.lang.ref.WeakReference;

import app.messenger.AccountStore;
import app.messenger.AuthSession;
import app.messenger.ChatThemeManager;
import app.messenger.CrashReporter;
import app.messenger.DataDirSession;
import app.messenger.NotificationModeProvider;
import app.messenger.RequestManager;
import app.messenger.SipNotifier;

public class GlobalMessenger extends MultiDexApplication {
    /**
     * Public static flags, written by the lifecycle callbacks below and read by
     * onDownloadFinished. appVisible starts true and is only ever set to true in this class.
     */
    public static boolean appVisible = true;
    public static boolean appForeground = false;
    public static boolean showingMainScreen = false;
    /**
     * Pixel widths read from dimension resources in onCreate; they are 0 until then.
     */
    private static int portraitWidth;
    private static int landscapeWidth;
    /**
     * Counts every started activity outside the skip lists (decremented on stop), plus each
     * created MirariaSipActivity or InCallActivity (decremented on destroy).
     */
    private int sipActivityCount;
    private SipNotifier sipNotifier;
    private boolean loggedIn;

    /**
     * Created and its sound loaded lazily only once; the muted flag is refreshed on every call so a
     * changed SIP setting takes effect on the next use.
     */
    private SipNotifier getSipNotifier() {
        // The first call also loads R.raw.notify; onCreate makes that call early, so later
        // notifications find the sound already loaded.
        if (sipNotifier == null) {
            sipNotifier = new SipNotifier();
            sipNotifier.loadSound(this, R.raw.notify);
        }
        sipNotifier.setMuted(!SessionUtil.isSipEnabled(this));

        return sipNotifier;
    }

    /**
     * Returns "" when the package cannot be found.
     */
    public static String getVersionName(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version = pInfo.versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    private void incrementSipActivityCount() {
        this.sipActivityCount++;
    }

    private void decrementSipActivityCount() {
        // Floors at zero, so a stop or destroy without a matching count never makes the value
        // negative.
        if (sipActivityCount > 0) {
            sipActivityCount--;
        }
    }

    /**
     * Number of downloads in progress. Every access is synchronized, so background download
     * threads and the main thread see the same value.
     */
    private int downloadCount;

    public synchronized void incrementDownloadCount() {
        downloadCount++;
    }

    /**
     * Sets the count to zero without checking whether the service should stop.
     */
    public synchronized void resetDownloadCount() {
        downloadCount = 0;
    }

    /** A download started; paired with {@link #onDownloadFinished()}. */
    public synchronized void onDownloadStarted() {
        incrementDownloadCount();
    }

    /** A SIP or call screen exists. */
    public boolean isSipRunning() {
        return sipActivityCount > 0;
    }

    public boolean isAppVisible() {
        return appVisible;
    }

    /** Creates the current user's storage directories when missing. */
    public static void ensureDirectories(Context context) {
        FileStorage.getRootDir(context);
        FileStorage.getFilesDir(context);
        FileStorage.getTempsDir(context);
        FileStorage.getDownloadDir(context);
    }

    /**
     * Disconnects are shown to the user only while logged in; before login or after logout the
     * connection is expected to be down.
     */
    public synchronized boolean shouldHandleDisconnect() {
        return loggedIn;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * For example, with one download running and the app visible but not on a main screen: the
     * count drops 1 to 0 and the service is stopped. A call made when the count is already 0 stays
     * at 0 and can still stop the service.
     */
    public synchronized void onDownloadFinished() {
        if (downloadCount > 0)
            downloadCount--;

        if (downloadCount <= 0 && !showingMainScreen && appVisible) {
            // Stop the service once no download is pending, no main screen
            // is in front and the app is visible
            Logger2.debug(GlobalMessenger.class.getSimpleName(),
                    "Dont have any file download. Stop service now");
            stopService(new Intent(this, MessengerCenterService.class));
        }
    }

    @Override
    public void onCreate() {
        // The ProcessLifecycleOwner provides a lifecycle for the whole
        // application process.
        super.onCreate();
        // Assigned before the ratio helpers can run; applyAspectRatio reads these widths.
        portraitWidth = getResources().getDimensionPixelSize(R.dimen.cell_photo_size_width);
        landscapeWidth = getResources().getDimensionPixelSize(
                R.dimen.cell_photo_size_width_landscape);

        // Runs on an AsyncTask background thread while onCreate carries on, so the warm-up
        // overlaps the setup below.
        new InitTask(this).execute();
        try {
            // Only ClassNotFoundException is handled here, by starting an empty cache of 1000
            // entries.
            ratioCache = FileStorage.loadPersistedCache(this, "dynamic_width_height.data");
        } catch (ClassNotFoundException e) {
            ratioCache = new PersistLRUCache<>(1000);
        }
        // ProcessLifecycleOwner sends ON_STOP once no activity of the process is started, and
        // ON_START when the first one starts again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onEnterBackground() {
                appForeground = false;
                showingMainScreen = false;
                AuthSession authSession = AuthSession.getInstance(getApplicationContext());
                authSession.onBackground();

                // The service is stopped only while appVisible is set and hasActiveWork finds no
                // download and a zero activity count.
                if (appVisible) {
                    if (!hasActiveWork()) {
                        MessengerCenterService.stopService(getApplicationContext());
                    }
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onEnterForeground() {
                appForeground = true;

            }
        });
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Activities in this list never change the count, so they alone never make
                // hasActiveWork true. All other activities raise it on start and lower it on stop,
                // mirrored in onActivityStarted.
                if (activity instanceof ReplyNotifyActivity) {
                    // Skip
                } else if (activity instanceof MirariaSipActivity) {
                    // Skip
                } else if (activity instanceof InCallActivity) {
                    // Skip
                } else if (activity instanceof LoginActivity) {
                    // Skip
                } else if (activity instanceof SplashActivity) {
                    // Skip
                } else if (activity instanceof PermissionSplashScreenActivity) {
                    // Skip
                } else if (activity instanceof PersonalSplashScreenActivity) {
                    // Skip
                } else {
                    decrementSipActivityCount();
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                if (activity instanceof ReplyNotifyActivity) {
                    // Skip
                } else if (activity instanceof MirariaSipActivity) {
                    // Skip
                } else if (activity instanceof InCallActivity) {
                    // Skip
                } else if (activity instanceof LoginActivity) {
                    // Skip
                } else if (activity instanceof SplashActivity) {
                    // Skip
                } else if (activity instanceof PermissionSplashScreenActivity) {
                    // Skip
                } else if (activity instanceof PersonalSplashScreenActivity) {
                    // Skip
                } else {
                    incrementSipActivityCount();
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Only ReplyNotifyActivity clears this flag. The other listed screens leave it
                // true but skip starting the service.
                boolean isMainScreen = true;

                if (activity instanceof ReplyNotifyActivity) {
                    isMainScreen = false;
                } else if (activity instanceof MirariaSipActivity) {
                    // Skip
                } else if (activity instanceof InCallActivity) {
                    // Skip
                } else if (activity instanceof LoginActivity) {
                    // Skip
                } else if (activity instanceof SplashActivity) {
                    // Skip
                } else if (activity instanceof PermissionSplashScreenActivity) {
                    // Skip
                } else if (activity instanceof PersonalSplashScreenActivity) {
                    // Skip
                } else {
                    // Every activity outside the list, including FingerAuthenticateActivity,
                    // UpgradeVersionActivity and RequireResetPasswordActivity, asks for the
                    // service on each resume.
                    MessengerCenterService.startIfAllowed(activity);
                }

                appVisible = true;
                showingMainScreen = isMainScreen;

                // The lock check skips login, splash, SIP, call, upgrade, password-reset, reply
                // and fingerprint screens, so the fingerprint screen cannot relaunch itself.
                if (!(activity instanceof LoginActivity) && !(activity instanceof FingerAuthenticateActivity) && !(activity instanceof SplashActivity)
                        && !(activity instanceof MirariaSipActivity) && !(activity instanceof InCallActivity) && isMainScreen && !(activity instanceof UpgradeVersionActivity)
                        && !(activity instanceof RequireResetPasswordActivity)) {
                    if (AuthSession.getInstance(getApplicationContext()).needsAuthentication()) {
                        FingerAuthenticateActivity.launch(activity);
                    }
                    // Set on every qualifying resume, whether or not authentication was needed
                    // this time.
                    AuthSession.getInstance(activity).setLockPending(true);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Pairs with onActivityCreated, so a SIP or call screen counts from creation until
                // destruction; it is added on top of the start/stop tracking.
                if (activity instanceof MirariaSipActivity) {
                    decrementSipActivityCount();
                } else if (activity instanceof InCallActivity) {
                    decrementSipActivityCount();
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (activity instanceof MirariaSipActivity) {
                    incrementSipActivityCount();
                    MessengerCenterService.startIfAllowed(getApplicationContext());
                } else if (activity instanceof InCallActivity) {
                    incrementSipActivityCount();
                    MessengerCenterService.startIfAllowed(getApplicationContext());
                }
                // Not my activity, do nothing
            }
        });
        // Installs a VM policy with no checks enabled, which replaces any VM policy set before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        CrashReporter.init(this, new Crashlytics());


        SessionUtil.initPrefs(this);
        DataDirSession.init();
        // The return value is discarded; the call preloads the notification sound.
        getSipNotifier();

        Account activeAccount = AccountStore.getActiveAccount(this);
        boolean hasActiveAccount = activeAccount != null;
        // The theme value is discarded, so only the call's side effects matter; it runs only when
        // an account is active.
        if (activeAccount != null){
            ChatThemeManager.getInstance().getChatThemeItemValue(getApplicationContext(), "THEME_ID_DEFAULT");
        }
        //Initialize packagemanager
        initPackageManager(this, hasActiveAccount);

        // init Notification group
        NotificationHelper.initChannelGroup(this);
        // The channel group is created before the channels.
        NotificationHelper.createDefaultChannel(this);
        NotificationHelper.createSipChannel(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory caches; onTrimMemory instead lets Glide decide from the level
        // how much to release.
        GlideHelper.getRequestManager(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        GlideHelper.getRequestManager(this).trimMemory(level);
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getVersionCode(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            int version = pInfo.versionCode;

            return version;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void initPackageManager(Context context, boolean hasActiveAccount) {
        final PackageManager pm = context.getPackageManager();
    }

    /**
     * Maps a message or attachment key to a "w:h" string. onCreate loads it from
     * "dynamic_width_height.data", saveRatioCache writes it back, and resetRatioCache replaces it.
     */
    private static PersistLRUCache<String, String> ratioCache;

    public static void saveRatioCache(Context context) {
        FileStorage.savePersistedCache(context, "dynamic_width_height.data", ratioCache);
    }

    public void notifyUser(int id) {
        // Does nothing unless SIP is both enabled in settings and available.
        if (SessionUtil.isSipEnabled(this) && SipController.getInstance().isSipAvailable(this)) {
            int notifyMode = NotificationModeProvider.getMode(getApplicationContext());
            // Mode 2 plays sound id through the SIP notifier, mode 1 vibrates for 300 ms, and any
            // other mode does nothing.
            switch (notifyMode) {
                case 2:
                    getSipNotifier().playSound(id);
                    break;
                case 1:
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(300);
                    }
                    break;
            }
        }
    }

    /**
     * True while a download is pending or the activity count is above zero; onEnterBackground
     * checks this before stopping the service.
     */
    public synchronized boolean hasActiveWork() {
        return (downloadCount > 0 || hasSipActivity());
    }

    public boolean hasSipActivity() {
        return sipActivityCount > 0;
    }

    /**
     * Synchronized with isLoggedIn and shouldHandleDisconnect, so a change made on one thread is
     * seen by readers on others.
     */
    public synchronized void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public int getSipActivityCount() {
        return sipActivityCount;
    }

    /**
     * Ratios wider than 2.7 in either direction are clamped to 8:3 or 3:8. Other sizes are not
     * reduced: 1000x300 gives "8:3", 800x600 gives "800:600", 500x500 gives "500:500". The float
     * division means a zero height with a positive width gives Infinity and "8:3", and 0x0 gives
     * "0:0".
     */
    public static String getAspectRatio(int width, int height) {
        if (width > height) {
            double widthToHeight = 1.0f * width / height * 1.0f;
            if (widthToHeight > 2.7) {
                return "8:3";
            }
        } else if (width < height) {
            double widthToHeight = 1.0f * height / width * 1.0f;
            if (widthToHeight > 2.7) {
                return "3:8";
            }
        }
        return width + ":" + height;
    }

    /**
     * Changes only the wrapper's width; the height follows from the ConstraintSet dimension ratio
     * applied by the caller.
     */
    private static void applyAspectRatio(ViewGroup imageWrapper, String ratio) {
        if (imageWrapper == null) {
            return;
        }
        ViewGroup.LayoutParams imageWrapperLayoutParams = imageWrapper.getLayoutParams();
        if (imageWrapperLayoutParams == null) {
            return;
        }

        // For example, "8:3" selects landscapeWidth, while "3:8" or "500:500" keeps portraitWidth.
        // A part that is not an integer makes parseInt throw NumberFormatException, which nothing
        // here catches.
        if (!TextUtils.isEmpty(ratio) && !"1:1".equals(ratio)) {
            imageWrapperLayoutParams.width = GlobalMessenger.portraitWidth;
            String[] ratioArray = ratio.split(":");
            if (ratioArray.length > 1) {
                int widthRatio = Integer.parseInt(ratioArray[0]);
                int heightRatio = Integer.parseInt(ratioArray[1]);
                if (widthRatio > heightRatio) {
                    imageWrapperLayoutParams.width = GlobalMessenger.landscapeWidth;
                }
            }
        } else {
            imageWrapperLayoutParams.width = GlobalMessenger.portraitWidth;
        }

        imageWrapper.setLayoutParams(imageWrapperLayoutParams);
    }

    public static void applyPhotoRatio(ViewGroup imageWrapper, ConstraintLayout imageWrapperConstraintLayout, ConstraintSet constraintSet, ImageView imageView, Message2 message2, String filePath, boolean isOut) {
        // The cache key is the message's remote id and number joined by "_"; attachments use file
        // key and file size instead.
        applyCachedRatio(imageWrapper, imageWrapperConstraintLayout, constraintSet, imageView, message2.getRemoteId() + "_" + message2.getNumber(), filePath, isOut);
    }

    public static void applyAttachmentRatio(ViewGroup imageWrapper, ConstraintLayout imageWrapperConstraintLayout, ConstraintSet constraintSet, ImageView imageView, BoardAttachment boardAttachment, String filePath, boolean isOut) {
        applyCachedRatio(imageWrapper, imageWrapperConstraintLayout, constraintSet, imageView, boardAttachment.getFileKey() + "_" + boardAttachment.getFileSize(), filePath, isOut);
    }

    public static void applyCachedRatio(ViewGroup imageWrapper, ConstraintLayout imageWrapperConstraintLayout, ConstraintSet constraintSet, ImageView imageView, String key, String filePath, boolean isOut) {
        // Outgoing images are always shown square; the cache is neither read nor written.
        if (isOut) {
            applyAspectRatio(imageWrapper, "1:1");
            constraintSet.clone(imageWrapperConstraintLayout);
            constraintSet.setDimensionRatio(imageView.getId(), "1:1");
            constraintSet.applyTo(imageWrapperConstraintLayout);
            return;
        }
        // On a miss, the ratio is measured from the file and stored. If measuring gives nothing,
        // the method returns and leaves the layout unchanged.
        String ratio = ratioCache.get(key);
        if (TextUtils.isEmpty(ratio)) {
            ratio = BitmapUtils.getImageAspectRatio(filePath, isOut);
            if (TextUtils.isEmpty(ratio)) {
                return;
            } else {
                ratioCache.put(key, ratio);
            }
        }
        applyAspectRatio(imageWrapper, ratio);
        // clone copies the layout's current constraints, so setting the ratio and calling applyTo
        // changes only that one constraint.
        constraintSet.clone(imageWrapperConstraintLayout);
        constraintSet.setDimensionRatio(imageView.getId(), ratio);
        constraintSet.applyTo(imageWrapperConstraintLayout);
    }

    /**
     * newRatio must not be null, since equals is called on it. A key with nothing cached always
     * counts as changed, so the first call applies it. An equal cached ratio skips both the cache
     * write and the layout update.
     */
    public static void applyRatioIfChanged(ViewGroup imageWrapper, ConstraintLayout imageWrapperConstraintLayout, ConstraintSet constraintSet, ImageView imageView, String key, String newRatio) {
        String lastRatio = ratioCache.get(key);
        if (!newRatio.equals(lastRatio)) {
            ratioCache.put(key, newRatio);
            applyAspectRatio(imageWrapper, newRatio);
            constraintSet.clone(imageWrapperConstraintLayout);
            constraintSet.setDimensionRatio(imageView.getId(), newRatio);
            constraintSet.applyTo(imageWrapperConstraintLayout);
        }
    }

    public static void applyPhotoRatioIfChanged(ViewGroup imageWrapper, ConstraintLayout imageWrapperConstraintLayout, ConstraintSet constraintSet, ImageView imageView, Message2 message2, String newRatio) {
        applyRatioIfChanged(imageWrapper, imageWrapperConstraintLayout, constraintSet, imageView, message2.getRemoteId() + "_" + message2.getNumber(), newRatio);
    }

    public static void applyAttachmentRatioIfChanged(ViewGroup imageWrapper, ConstraintLayout imageWrapperConstraintLayout, ConstraintSet constraintSet, ImageView imageView, BoardAttachment boardAttachment, String newRatio) {
        applyRatioIfChanged(imageWrapper, imageWrapperConstraintLayout, constraintSet, imageView, boardAttachment.getFileKey() + "_" + boardAttachment.getFileSize(), newRatio);
    }

    /**
     * Overwrites the persisted file with the new empty cache, so previously stored ratios do not
     * come back on the next start.
     */
    public static void resetRatioCache(Context context) {
        ratioCache = new PersistLRUCache<>(1000);
        FileStorage.savePersistedCache(context, "dynamic_width_height.data", ratioCache);
    }

    /**
     * Holds the context weakly and returns at once if it has been collected.
     */
    private static class InitTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;

        InitTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @SuppressLint("InflateParams")
        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }

            // Init requestManager
            Logger2.debug("GlobalMessenger", "BEGIN INIT STEP 1");
            // Creates the RequestManager and emoji singletons off the main thread, so their first
            // later use finds them already built.
            RequestManager.getInstance(context);
            // Initialize the emoji managers off the main thread
            EmojiInitializer.getInstance(context.getApplicationContext());
            EmoticonUnicodeManager.getInstance(context.getApplicationContext());

            try {
                long now = System.currentTimeMillis();
                // Inflate the chat layouts once in the background
                com.miraria.globalmessenger.util.Logger2.debug("GlobalMessenger", "BEGIN INIT STEP 2");
                // Each layout is inflated with a null root and the resulting view is thrown away.
                // Any exception stops the remaining inflations, is printed, and the task still
                // logs that init finished.
                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.fragment_chat, null);
                inflater.inflate(R.layout.kb_chatboxmenu, null);
                inflater.inflate(R.layout.kb_menu_select, null);
                inflater.inflate(R.layout.kb_popup_menu_record, null);

                // inflate bubble layout item
                inflater.inflate(R.layout.tc_item_photovideo_out, null);
                inflater.inflate(R.layout.tc_item_photovideo_in, null);
                inflater.inflate(R.layout.tc_item_board_in, null);
                inflater.inflate(R.layout.tc_item_board_out, null);
                inflater.inflate(R.layout.tc_item_file_in, null);
                inflater.inflate(R.layout.tc_item_file_out, null);
                inflater.inflate(R.layout.tc_item_link_url_in, null);
                inflater.inflate(R.layout.tc_item_link_url_out, null);
                inflater.inflate(R.layout.tc_item_text_in, null);
                inflater.inflate(R.layout.tc_item_text_out, null);
                inflater.inflate(R.layout.tc_item_video_in, null);
                inflater.inflate(R.layout.tc_item_video_out, null);
                inflater.inflate(R.layout.tc_item_record_in, null);
                inflater.inflate(R.layout.tc_item_record_out, null);
                inflater.inflate(R.layout.tc_item_status_call_in, null);
                inflater.inflate(R.layout.tc_item_status_call_out, null);
                inflater.inflate(R.layout.tc_item_emoji_in, null);
                inflater.inflate(R.layout.tc_item_emoji_out, null);
                inflater.inflate(R.layout.tc_item_status_conversation, null);
                inflater.inflate(R.layout.tc_item_typing, null);

                com.miraria.globalmessenger.util.Logger2.debug("GlobalMessenger", "TIME INIT = " + (System.currentTimeMillis() - now));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger2.debug("GlobalMessenger","Init app finished");
            return null;
        }
    }

    /**
     * Returns false for any context, so isMofficeBuild is also false and every branch gated on
     * either method stays off.
     */
    public static boolean isEnabled(Context context) {
        return false;
    }

    /** The same flavour check as {@link #isEnabled(Context)}, under the name its callers use. */
    public static boolean isMofficeBuild(Context context) {
        return isEnabled(context);
    }
}
