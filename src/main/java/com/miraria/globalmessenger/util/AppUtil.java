package com.miraria.globalmessenger.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.ui.screen.messenger.previewhtml.PreviewHTMLActivity;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;
import com.garteno.android.mediachoice.activity.MediaChooserActivity;
import com.garteno.android.painting.ActivityPainter;
import com.garteno.multipleselection.MultiFilesChooserActivity;

import java.io.File;
import java.util.Locale;

import app.messenger.MimeTypeMap2;

public final class AppUtil {
    /**
     * Path of the last capture target chosen by createFileName; null in a fresh process, in which
     * case getSavedFileUri falls back to the copy committed to preferences.
     */
    private static String savedFileName = null;

    /**
     * Returns null for a null extension without touching the map; otherwise returns the map's
     * answer for that extension, which callers in this class treat as unknown when it is null.
     */
    public static String getMimeType(Context context, String ext) {
        final MimeTypeMap2 mimeTypeMap = getMimeTypeMap(context);

        String mimetype = null;
        if (ext != null) {
            mimetype = mimeTypeMap.getMimeTypeForExtension(ext);
        }

        return mimetype;
    }

    /**
     * The methods here call this for every lookup instead of keeping a map, so each lookup repeats
     * the FileUtils.parseXmlResource call on R.xml.mimetypes.
     */
    public static MimeTypeMap2 getMimeTypeMap(Context context) {
        return FileUtils.parseXmlResource(context, R.xml.mimetypes);
    }

    public static String getBaseDir(Context context) {
        return FileStorage.getRootDir(context);
    }

    private static String getTempDir(Context context) {
        return FileStorage.getTempsDir(context);
    }

    public static void clearTempFiles(Context context) {
        final String tempDir = getTempDir(context);
        final File tempDirFile = new File(tempDir);
        // listFiles returns null when the temp directory is missing or cannot be listed, and then
        // there is nothing to clear.
        final File[] files = tempDirFile.listFiles();
        if (files == null) {
            return;
        }
        // Deletes only direct children; a failed delete, such as on a non-empty subdirectory, is
        // ignored and the loop goes on.
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Starts the camera with EXTRA_OUTPUT pointing at a fresh file so the photo is written to that
     * path; after the result comes back, getSavedFileUri gives the same path.
     */
    public static void captureImage(Activity activity, int requestCode) {
        final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Must run before getSavedFileUri below: it sets the static path and commits it to
        // preferences, so the URI belongs to this capture and can still be found if the process is
        // restarted while the camera is in front.
        createFileName(activity, "jpg");

        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                AppUtil.getSavedFileUri(activity));
        intent.putExtra("return-data", true);

        // Lets the receiving camera app write to the output URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * No EXTRA_OUTPUT is given, so the camera app chooses where the video goes and reports it in
     * the result intent.
     */
    public static void captureVideo(Activity activity, int requestCode) {
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Joins the base directory with the current millisecond count and appends the extension, so
     * two calls within the same millisecond produce the same name.
     */
    private static void createFileName(Context context, String ext) {
        savedFileName = FileUtils.appendExtension(FileUtils.joinPath(getBaseDir(context),
                System.currentTimeMillis() + ""), ext);
        saveFileName(context, savedFileName);
    }

    /**
     * Prefers the static path set in this process; when that is null, it reloads the path saved by
     * saveFileName under key "file" of the "F" preferences.
     */
    public static Uri getSavedFileUri(Context context) {
        if (savedFileName == null) {
            savedFileName = context
                    .getSharedPreferences("F", Context.MODE_PRIVATE)
                    .getString("file", "");
        }
        return Uri.fromFile(new File(savedFileName));
    }

    /**
     * commit writes synchronously, so the path is stored before the camera activity starts,
     * whereas apply would return before the write finished.
     */
    public static void saveFileName(Context context, String savedFileName2) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("F", Context.MODE_PRIVATE)
                .edit();
        editor.putString("file", savedFileName2);
        editor.commit();
    }

    /**
     * Precondition: url is non-null, because startsWith runs outside the try.
     */
    public static void openLink(Activity activity, String url) {

        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = String.format(Locale.ENGLISH, "http://%s", url);
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        } catch (Exception e) {
            // A missing browser or an unusable URI is only printed to the stack trace, and the
            // user sees nothing.
            e.printStackTrace();
        }
    }

    public static void dial(Activity activity, String number, String errorMsg) {
        final Intent intent = new Intent(Intent.ACTION_CALL);
        // Removes everything except digits, '+' and '|' (inside a character class the bar is
        // literal); for example, "+1 (555) 010-2000" becomes "+15550102000".
        final String numb = number.replaceAll("[^0-9|\\+]", "");
        intent.setData(Uri.parse("tel:" + numb));
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission; a
        // SecurityException from a missing permission lands in this catch just like a missing
        // dialer, and errorMsg is shown.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void pickImage(Activity activity, int requestCode) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the in-app media chooser instead of the system picker, passing maxLimit under the key
     * BUNDLE_MAX_LIMIT_NUMBER.
     */
    public static void pickMedia(Activity activity, int requestCode, int maxLimit) {
        final Intent intent = new Intent(activity, MediaChooserActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        final Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_MAX_LIMIT_NUMBER", maxLimit);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void pickFiles(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, MultiFilesChooserActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * message/rfc822 limits the chooser to apps that handle mail; the recipient goes in as a
     * one-element array because EXTRA_EMAIL takes a String[].
     */
    public static void composeEmail(Activity activity, String email, String error) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setType("message/rfc822");
        try {
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.intent_email_chooser_title)));
        } catch (Exception e) {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the file to another app with ACTION_SEND; only ActivityNotFoundException is caught, so
     * any other failure reaches the caller.
     */
    public static void shareFile(Activity activity, File file, String ext, int requestCode,
                                 String error) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        final String mimetype = getMimeTypeMap(activity).getMimeTypeForExtension(
                ext);
        if (mimetype != null) {
            try {
                intent.setType(mimetype);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                if (mimetype.equals("*/*")) {
                    activity.startActivityForResult(
                            Intent.createChooser(
                                    intent,
                                    activity.getString(R.string.dlg_msg_attachment_title)),
                            requestCode);
                } else
                    activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Views a file: HTML goes to the in-app preview, and other types use ACTION_VIEW under the
     * same MIME rules as shareFile.
     */
    public static void openFile(Activity activity, File file, String ext, int requestCode,
                                String error) {
        // The test is endsWith(".html"), so "page.html" or ".html" opens the preview, while a bare
        // "html" falls through to the MIME lookup below.
        if(!TextUtils.isEmpty(ext) && ext.endsWith(".html")){
            PreviewHTMLActivity.start(activity, file.getPath());
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        final String mimetype = getMimeTypeMap(activity).getMimeTypeForExtension(
                ext);
        if (mimetype != null) {
            try {
                intent.setDataAndType(Uri.fromFile(file), mimetype);
                if (mimetype.equals("*/*")) {
                    activity.startActivityForResult(
                            Intent.createChooser(
                                    intent,
                                    activity.getString(R.string.dlg_msg_attachment_title)),
                            requestCode);
                } else
                    activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false only when the named package has no activity for the intent; a null MIME type
     * shows the toast and still returns true, as does a successful launch.
     */
    public static boolean shareFileToPackage(Activity activity, String packageName, File file,
                                             String ext, int requestCode, String error) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        final String mimetype = getMimeTypeMap(activity).getMimeTypeForExtension(ext);
        if (mimetype != null) {
            try {
                // setPackage restricts resolution to that one app, so when it is absent or cannot
                // accept the type, the start throws ActivityNotFoundException.
                intent.setPackage(packageName);
                intent.setType(mimetype);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                if (mimetype.equals("*/*")) {
                    activity.startActivityForResult(
                            Intent.createChooser(
                                    intent,
                                    activity.getString(R.string.dlg_msg_attachment_title)),
                            requestCode);
                } else
                    activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ignored) {
                return false;
            }
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public static void openCloudDisk(Activity activity, int requestCode,
                                     String un, String us, String uid, String ut) {
        activity.startActivityForResult(
                CloudDiskFileExplorer.createIntent(activity, un, us, uid, ut,
                        CloudDiskFileExplorer.AppSource.MESSENGER), requestCode);
    }

    public static void openPainter(Activity activity, int requestCode, boolean isUseIR) {
        final Intent intent = new Intent(activity, ActivityPainter.class);
        intent.putExtra("p", getBaseDir(activity));
        intent.putExtra("ir", isUseIR);
        intent.putExtra("another_app", true);

        activity.startActivityForResult(intent, requestCode);

    }

    public static void openMarket(Activity activity, String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "market://details?id=%s",
                packageName)));
        activity.startActivity(intent);
    }

    /**
     * Opens the contacts app's insert screen prefilled with these fields; nothing is saved until
     * the user confirms there.
     */
    public static void addContact(Activity activity, String name, String title, String mobile,
                                  String workEmail) {
        final Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, workEmail);
        activity.startActivity(intent);
    }

    /**
     * Makes a saved image visible to gallery apps; the MIME type comes from getMimeType and is
     * null for a null extension.
     */
    public static void registerImage(Context context, String path, String extendedFormat) {
        final ContentValues contentValues = new ContentValues();
        // From API 29 the store takes no path in DATA: the media scanner registers the copy.
        if (Build.VERSION.SDK_INT >= 29) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path},
                    new String[]{getMimeType(context, extendedFormat)}, null);
            return;
        }
        // Below API 29 a row is inserted directly, with the file path in DATA.
        final String mimeType = getMimeType(context, extendedFormat);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Images.Media.DATA, path);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues);
    }

    /**
     * Works like registerImage but against the video collection.
     */
    public static void registerVideo(Context context, String path, String extendedFormat) {
        final ContentValues contentValues = new ContentValues();
        // From API 29 the store takes no path in DATA: the media scanner registers the copy.
        if (Build.VERSION.SDK_INT >= 29) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path},
                    new String[]{getMimeType(context, extendedFormat)}, null);
            return;
        }
        final String mimeType = getMimeType(context, extendedFormat);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Video.Media.DATA, path);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                contentValues);
    }

    /**
     * Notification channels exist from API 26 on, so on older versions this returns without
     * opening anything.
     */
    public static void openChannelSettings(Activity activity, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            final Intent settingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            settingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            activity.startActivity(settingsIntent);
        }
    }
}
