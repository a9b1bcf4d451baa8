/*
 * Gathers chat image helpers: pixel sizes derived from resources or from the screen's shorter
 * side, the shared thumbnail ImageOptions, Glide cache clearing split between the main thread and
 * a background thread, and two session hooks that set the launcher badge or drop a refused login.
 * Sizes are computed on every call, so rotation or resource changes are picked up.
 */
package com.miraria.globalmessenger;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.bravotalk.R;

import app.messenger.ImageOptions;

/**
 * Sizes and default options of the images the chat screens load, and clearing of Glide's caches.
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    /** The device's shared Download directory, where files saved for every account go. */
    public static final String downloadPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    /** Deletes the current user's downloaded files (the user's Download directory). */
    public static void clearDownloads(Context context) {
        com.miraria.core.util.FileUtils.deleteRecursively(FileStorage.getDownloadDir(context));
    }

    /** Options shared by list thumbnails: a neutral placeholder, cropped to fill the cell. */
    public static ImageOptions createRequestOptions() {
        return new ImageOptions().placeholder(R.drawable.fl_placeholder_bg).error(R.drawable.tc_bg_error_1).centerCrop();
    }

    /** Width of a photo bubble in the chat. */
    public static int getChatPreviewWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.cell_photo_size_width);
    }

    /** Height of a photo bubble in the chat (bubbles are square until the image is known). */
    public static int getChatPreviewHeight(Context context) {
        return getChatPreviewWidth(context);
    }

    /** Width of a thumbnail in the picker's preview strip: a quarter of the screen. */
    public static int getPreviewWidth(Context context) {
        // On a 1080 x 1920 screen this is 1080 / 4 = 270 pixels, in either orientation.
        return screenWidth(context) / 4;
    }

    /** Cell size of a three-column image grid. */
    public static int getThumbnailSize(Context context) {
        // Integer division drops the remainder: 1080 / 3 gives 360, and 1081 / 3 also gives 360.
        return screenWidth(context) / 3;
    }

    public static int getImageSize(Context context) {
        // Same value as getThumbnailSize, so grid images are loaded at cell size.
        return getThumbnailSize(context);
    }

    public static int getAvatarWidth(Context context) {
        // Forty density-independent pixels, rounded: at density 2.75 that is 110 pixels.
        return Math.round(40 * context.getResources().getDisplayMetrics().density);
    }

    /** Draws the view's image as a circle. */
    public static void applyRoundedStyle(RoundedImageView imageView) {
        imageView.setOval(true);
    }

    /** Clears Glide's memory cache at once and its disk cache on a background thread. */
    public static void clearCache(final Context context) {
        final Context app = context.getApplicationContext();
        // Glide's memory cache must be cleared on the main thread, so a call from another thread
        // is posted there instead of run directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(app).clearMemory();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Glide.get(app).clearMemory();
                }
            });
        }
        // Clearing the disk cache blocks, and Glide forbids it on the main thread, so it always
        // runs on a new named thread, even when called from the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(app).clearDiskCache();
            }
        }, "glide-clear-disk").start();
    }

    /**
     * Shows the unread count on the launcher icon while the messenger is not logged in; while it
     * is, the running session keeps the badge.
     */
    public static void notifyIfServiceIdleWithCount(Context context, int count) {
        Context app = context.getApplicationContext();
        // Only a GlobalMessenger application that reports a login suppresses the badge update; any
        // other application class falls through to the update.
        if (app instanceof GlobalMessenger && ((GlobalMessenger) app).isLoggedIn()) {
            return;
        }
        BadgeHelper.updateBadge(context, count);
    }

    /**
     * The stored login was refused: the saved password is forgotten so that no automatic login
     * tries it again, and the messenger service stops.
     */
    public static void handleAuthFailure(Context context) {
        // The stored login is cleared first and the service stopped after; stopping a service that
        // is not running has no effect.
        com.miraria.globalmessenger.util.SessionUtil.clearLoginInfo(context);
        context.stopService(new android.content.Intent(context,
                com.miraria.globalmessenger.service.MessengerCenterService.class));
    }

    private static int screenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the shorter side gives the portrait width whatever the orientation, so a 1920 x
        // 1080 landscape screen still yields 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
