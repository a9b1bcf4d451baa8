/*
 * Callbacks for a download: start, byte progress, finish with a string, or an error code.
 */
package app.messenger;

public interface DownloadListener3 {
    void onError(int i, Throwable th);

    void onStarted(HttpRequest2 httpRequest2);

    void onProgress(HttpRequest2 httpRequest2, long j);

    void onFinished(HttpRequest2 httpRequest2, String str);
}
