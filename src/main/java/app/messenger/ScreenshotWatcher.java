/*
 * Detects new screenshots through MediaStore in two ways. Registration watches the external images
 * collection with a ContentObserver running on its own HandlerThread; each change to a single
 * image row is queried and, if its path contains a screenshots folder and its name starts with
 * screenshot, posted to the listener on the main thread. findRecentScreenshot instead scans the
 * newest images once, looking for one added in the last 15 seconds. start must run before stop,
 * and stop clears the listener so callbacks already posted deliver nothing.
 */
package app.messenger;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

public class ScreenshotWatcher {
    private static final String IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    /**
     * Columns read from each image row; DATA is the file path and DATE_ADDED is in seconds since
     * the epoch, which findRecentScreenshot compares with the current time.
     */
    private static final String[] PROJECTION = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};

    /**
     * Case-insensitive folder test: a path such as Pictures/Screenshots/a.png matches because its
     * lower-cased form contains screenshots/.
     */
    private static boolean isScreenshotPath(String path) {
        return path.toLowerCase().contains("screenshots/");
    }

    /**
     * Case-insensitive prefix test, so Screenshot_1.png matches but my_screenshot.png does not.
     */
    private static boolean isScreenshotName(String name) {
        return name.toLowerCase().startsWith("screenshot");
    }

    public static class Registration {

        public interface Listener {
            void onScreenshot(Screenshot screenshot);
        }

        private static class MediaObserver extends ContentObserver {
            private ContentResolver resolver;
            private Listener listener;
            /**
             * Callbacks are posted here because onChange runs on the watcher's background thread,
             * not the main thread.
             */
            private Handler mainHandler = new Handler(Looper.getMainLooper());

            MediaObserver(Handler handler, ContentResolver resolver, Listener listener) {
                super(handler);

                this.resolver = resolver;
                this.listener = listener;
            }

            private boolean matchesScreenshotUri(Uri uri) {
                // Accepts only a single-row URI, the collection URI followed by a slash and
                // digits; a notification for the whole collection is ignored.
                return uri.toString().matches(IMAGES_URI + "/[0-9]+");
            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            private boolean isScreenshotPath(String path) {
                return path.toLowerCase().contains("screenshots/");
            }

            private void queryAndNotify(Uri uri) {
                Cursor cursor = null;
                try {
                    cursor = resolver.query(uri, PROJECTION, null, null, null);
                    // A missing cursor or a row that no longer exists ends the check silently; the
                    // finally block still closes any cursor.
                    if (cursor == null || !cursor.moveToFirst()) {
                        return;
                    }

                    Screenshot screenshot = readScreenshot(cursor);

                    if (screenshot != null) {
                        // The posted task reads the listener field when it runs, so a stop between
                        // posting and running suppresses the callback.
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onScreenshot(screenshot);
                            }
                        });
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // Any exception from the query or the checks is printed and dropped, so it never
                // escapes onChange.
                try {
                    if (matchesScreenshotUri(uri)) {
                        queryAndNotify(uri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private Screenshot readScreenshot(Cursor cursor) {
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                // Both tests must pass, e.g. a file named Screenshot_1.png in a Downloads folder
                // is ignored.
                if (isScreenshotPath(data) && isScreenshotName(displayName)) {
                    Screenshot screenshot = new Screenshot();
                    screenshot.path = data;
                    screenshot.displayName = displayName;

                    return screenshot;
                }
                return null;
            }

            private boolean isScreenshotName(String name) {
                return name.toLowerCase().startsWith("screenshot");
            }
        }

        private ContentResolver resolver;
        private MediaObserver observer;
        private HandlerThread thread;
        private Handler handler;
        private Listener listener;

        public Registration(ContentResolver resolver) {
            this.resolver = resolver;
        }

        public void start(Listener listener) {
            // Each start creates a fresh background thread whose looper drives the observer's
            // onChange calls.
            thread = new HandlerThread("ShotWatch");
            thread.start();

            handler = new Handler(thread.getLooper());
            this.listener = listener;
            observer = new MediaObserver(handler, resolver, listener);

            // Descendant notifications are enabled so that changes to individual image URIs under
            // the collection reach onChange.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }

        public void stop() {
            resolver.unregisterContentObserver(observer);

            if (thread != null) {
                // quitSafely, available from API 18, lets already-queued messages finish; older
                // releases drop them with quit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    thread.quitSafely();
                } else {
                    thread.quit();
                }

                thread = null;
            }
            observer.listener = null;
        }
    }

    public static class Screenshot {
        /**
         * Set only by ScreenshotWatcher's own code; only the path is exposed.
         */
        private String path;
        private String displayName;

        public String getPath() {
            return path;
        }
    }

    public static Screenshot findRecentScreenshot(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            // Rows come newest first by DATE_ADDED, and the first row passing all three tests is
            // returned.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String dateAdded = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                    // Age in seconds: with now at 1000 s and DATE_ADDED 990 the interval is 10,
                    // which qualifies, while 985 gives 15, which does not.
                    int timeInterval = (int) (System.currentTimeMillis() / 1000 - Long.valueOf(dateAdded));
                    if (timeInterval < 15 && isScreenshotPath(path) && isScreenshotName(displayName)) {
                        Screenshot screenshot = new Screenshot();
                        screenshot.path = path;
                        screenshot.displayName = displayName;

                        return screenshot;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric DATE_ADDED, ends the scan and the method returns
            // null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
