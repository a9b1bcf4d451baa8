/*
 * Receives events for one file download: start, progress, completion, and errors that carry a code
 * and a cause.
 */
package app.messenger;

import java.io.File;

public interface DownloadCallback {
    void onCompleted(String str, String str2, File file);

    void onError(int i, String str, File file, Throwable th);

    void onProgress(String str, File file, long j);

    void onStart(String str, File file, long j);
}
