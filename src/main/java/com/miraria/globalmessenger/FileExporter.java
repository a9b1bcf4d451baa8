/*
 * Builds export paths inside the public Downloads folder and hands finished paths to the media
 * scanner.
 */
package com.miraria.globalmessenger;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

/**
 * Copies of chat files saved for the user: they go to the public Downloads folder, and are handed
 * to the media scanner so gallery and file apps see them.
 */
public final class FileExporter {

    private FileExporter() {
    }

    /** Where a file of the given name is exported (the folder is created if needed). */
    public static String getExportFilePath(String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Only the last path segment of fileName is kept, so "a/b/report.txt" becomes report.txt
        // inside Downloads; an existing file of that name gives the same path.
        return new File(dir, new File(fileName).getName()).getAbsolutePath();
    }

    public static void scanFile(Context context, String path) {
        if (path != null) {
            // The application context is passed, so the scan does not hold on to an activity.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        }
    }
}
