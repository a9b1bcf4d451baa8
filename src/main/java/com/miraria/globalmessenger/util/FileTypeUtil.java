/*
 * Static helpers for media and file handling in the chat UI. They classify paths by extension,
 * read video length, look up screen sizes and recompress images to JPEG, and they also cover the
 * clipboard, toasts, string joining and pipe-list lookup. compressImage runs synchronously and
 * takes the chat image quality from SessionUtil. compressImageAsync wraps it in an AsyncTask that
 * holds the activity only weakly and hands the resulting path to a callback on the main thread.
 * The only shared state is the static currentFile name, written through setCurrentFile.
 */
package com.miraria.globalmessenger.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.miraria.core.util.BitmapUtils;
import com.miraria.core.util.HangulViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class FileTypeUtil {

    /**
     * Receives the path compressImage produced: the output file, the unchanged source, or null
     * when the source is missing or empty or the activity was already gone.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Keeps the activity through a WeakReference so a pending compression does not hold it in
     * memory; once it has been collected, the work is skipped and the result dropped.
     */
    private static class ImageCompressTask extends AsyncTask<Void, Long, String> {
        private WeakReference<Activity> activityRef;
        private ResultCallback callback;
        private String input;
        private String output;

        ImageCompressTask(Activity activity, String input, String output, ResultCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.callback = callback;
            this.input = input;
            this.output = output;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Activity activity = activityRef.get();
            // A cleared weak reference stays cleared, so onPostExecute will also find no activity
            // and skip the callback.
            if (activity == null) return null;
            return FileTypeUtil.compressImage(activity, input, output);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Activity activity = activityRef.get();
            // The callback runs only while the activity is still reachable.
            if (activity == null) return;
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Returns twice the smallest screen dimension for high-resolution display.
     */
    public static int getDoubleMinDisplaySize(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Doubles the shorter side, so a 1080 by 2340 display gives 2160 in either orientation.
        return dm.widthPixels > dm.heightPixels ? dm.heightPixels * 2 : dm.widthPixels * 2;
    }

    /**
     * Returns the screen width in pixels.
     */
    public static int getScreenWidth(Activity context) {
        // Factor 1 makes this the raw display width in pixels.
        return getScaledScreenWidth(context, 1);
    }

    /**
     * Checks whether a file extension matches a document format.
     */
    public static boolean isDocumentFile(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return false;
        }
        boolean is = false;

        // Uses the last dot, so report.tar.pdf counts as pdf; a path without a dot is never a
        // document.
        int len_dot = filepath.lastIndexOf(".");
        if (len_dot < 0) {
            return false;

        }

        // The extension is lower-cased so PDF and Pdf match; a trailing dot leaves an empty
        // extension, which matches nothing.
        String subStr_ext = filepath.substring(len_dot + 1).toLowerCase();

        if (subStr_ext.equals("pdf") || subStr_ext.equals("doc") || subStr_ext.equals("xls") || subStr_ext.equals("xlsx")) {
            is = true;
        }
        return is;
    }

    /**
     * Returns the display width scaled by the given factor.
     */
    private static int getScaledScreenWidth(Activity context, int ratio) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels * ratio;
    }

    /**
     * Classifies a file path into a category string.
     */
    // name of the file whose transfer to this device finished last
    private static String currentFile;

    /**
     * Replaces the one process-wide name, so the last call wins.
     */
    public static void setCurrentFile(String fileName) {
        currentFile = fileName;
    }

    public static String getFileCategory(String filepath) {
        // ETC is the answer for null, empty or dotless paths and for any extension not listed
        // below.
        String type = "ETC";
        if (TextUtils.isEmpty(filepath)) {
            return type;
        }

        int len_dot = filepath.lastIndexOf(".");
        if (len_dot < 0) {
            return type;
        }

        // Follows the same last-dot, lower-case rule as isDocumentFile, so photo.JPG is IMAGE and
        // voice.m4a is RECORD.
        String subStr_ext = filepath.substring(len_dot + 1).toLowerCase();

        if (subStr_ext.equals("jpg") || subStr_ext.equals("png") || subStr_ext.equals("gif") || subStr_ext.equals("bmp") || subStr_ext.equals("jpeg")) {
            type = "IMAGE";
        } else if (subStr_ext.equals("mp4") || subStr_ext.equals("flv") || subStr_ext.equals("mov") || subStr_ext.equals("3gp") || subStr_ext.equals("mkv") || subStr_ext.equals("webm")) {
            type = "VIDEO";
        } else if (subStr_ext.equals("mp3") || subStr_ext.equals("m4a")) {
            type = "RECORD";
        }
        return type;
    }

    /**
     * Checks whether a pipe-delimited string contains a specific value.
     */
    public static boolean containsValue(String values, String value) {
        if (TextUtils.isEmpty(values)) {
            return false;
        }
        // The -1 limit keeps trailing empty fields, so "a|b|" holds an empty entry and a search
        // for "" finds it; matching is exact and case-sensitive.
        String[] ss = values.split("\\|", -1);
        if (ss != null && ss.length > 0) {
            return Arrays.asList(ss).contains(value);
        }

        return false;
    }

    /**
     * Returns the video duration in seconds for the given file path.
     */
    public static long getVideoDurationSeconds(String filepath) {
        // Stays -1 when the file cannot be opened or has no duration metadata, because parseLong
        // on a null duration throws and the exception is caught.
        long result = -1;
        MediaMetadataRetriever player = null;
        try {
            player = new MediaMetadataRetriever();
            player.setDataSource(filepath);
            String time = player.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds are truncated to whole seconds: 1999 ms gives 1 and 61500 ms gives 61.
            // A clip shorter than one second is raised to 1, so a readable clip never reports 0.
            result = Long.parseLong(time) / 1000L;
            if (result == 0L) {
                result = 1L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release runs on success and failure alike, freeing the retriever's native resources.
            if (player != null) {
                try {
                    player.release();
                } catch (Exception e) {
                    // newer platforms declare IOException on release; nothing is left to free
                }
                player = null;
            }
        }
        return result;
    }

    /**
     * Compresses an image file and returns the compressed file.
     */
    public static String compressImage(Activity context, String sourceFile, String outputFile) {
        File file = new File(sourceFile);
        // A missing or zero-length source is the only case that returns null.
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        // Only qualities 50 and 80 lead to recompression; 100 and any other value return the
        // source path untouched and write no output file.
        int quality = SessionUtil.getChatImageQuality(context);
        if (quality == 100) {
            return sourceFile;
        } else if (quality == 50 || quality == 80) {
        } else {
            return sourceFile;
        }

        Point point = HangulViewUtils.getDisplaySize(context);
        Bitmap bitmap = BitmapUtils.decodeRotatedFile(sourceFile, point.x, point.y);
        FileOutputStream outputStream;
        if (bitmap != null) {
            outputStream = null;
            try {
                outputStream = new FileOutputStream(outputFile);
                // Always writes JPEG at the chosen quality, whatever the source format, so a PNG
                // source ends up as JPEG bytes at outputFile.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            } catch (Exception e) {
                // A write failure returns the original source path, and the finally block still
                // closes the stream first.
                return sourceFile;
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    // A failure while closing also returns the source path instead of the output.
                    return sourceFile;
                }
            }
        }
        return outputFile;
    }

    /**
     * Compresses an image asynchronously and invokes the callback when done.
     */
    public static void compressImageAsync(Activity activity, String input, String output, ResultCallback callback) {
        // AsyncTask.execute is called from the main thread and runs tasks one at a time on the
        // shared serial executor, so several compressions queue behind each other.
        new ImageCompressTask(activity, input, output, callback).execute();
    }

    /**
     * Puts the text on the clipboard as plain text and tells the user it was copied.
     */
    public static void copyToClipboard(Context context, String text) {
        // When the clipboard service is unavailable nothing is copied and no toast is shown; the
        // clip's label is empty.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", text));
            Toast.makeText(context, com.miraria.bravotalk.R.string.common_show_copy_clipboard_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a toast message centered on the screen.
     */
    public static void showCenteredToast(Context context, String message) {
        Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Joins a list of strings using the given separator.
     */
    public static String joinStrings(String separator, List<String> strings) {
        // A null or empty list gives the empty string, so callers never receive null.
        if (strings == null || strings.size() <= 0) {
            return "";
        }

        // API 26 and later use String.join; earlier versions build the same string by hand,
        // putting the separator between items but not after the last. A null element becomes the
        // text null on both paths.
        if (Build.VERSION.SDK_INT >= 26) {
            return String.join(separator, strings);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            sb.append(strings.get(i));
            if (i != strings.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
