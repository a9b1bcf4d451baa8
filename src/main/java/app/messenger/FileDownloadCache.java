/*
 * Runs one HttpDownloader transfer and records its progress in a state file through CacheFiles:
 * state 1 with the byte count while running, and state 2 with 0 after a cancel, a failure or a
 * length mismatch. Callers build it with the full constructor, set a listener, then call start.
 * The outcome reaches the listener through onFinished or onError, after which the listener is
 * cleared so nothing is reported twice. Once the stopped flag is set, any later downloader
 * callback just calls stop instead of reporting.
 */
package app.messenger;

import android.content.Context;

import java.io.File;

public class FileDownloadCache {

    private HttpDownloader request;
    private Context context;
    private String url;
    private File statusFile;
    private File directory;
    private String tag;
    private String key;
    /**
     * On completion the file length must equal this value exactly, or the download is reported as
     * an error with status 2.
     */
    private long expectedLength;
    /**
     * Set by stop and never cleared here, so after a stop, callbacks from a later start only call
     * stop again.
     */
    private boolean stopped;

    Listener listener;

    /**
     * Leaves every field unset; start needs the full constructor's context, URL and state file.
     */
    public FileDownloadCache() {

    }

    public FileDownloadCache(Context context, String cacheDir, String fileKey, String url, File directory, String tag, String key, long expectedLength) {
        this.context = context;
        this.expectedLength = expectedLength;
        this.url = url;
        this.directory = directory;
        this.tag = tag;
        this.key = key;
        // The state path comes from cacheDir and fileKey. An existing entry with a positive offset
        // is left as is, and otherwise the file is reset to state 1 at offset 0.
        this.statusFile = new File(ResumableFileTransfer.buildStatePath(cacheDir, fileKey));
        CacheFiles.CacheEntry entry = CacheFiles.readEntry(statusFile);
        if (entry == null || entry.offset <= 0) {
            CacheFiles.writeEntry(statusFile, 1, 0);
        }
    }

    /**
     * Stops the transfer, marks the state as 2, and reports status -1 with a "Closed by user"
     * exception. It then drops the listener so that callbacks still in flight report nothing.
     */
    public synchronized void cancel() {
        stop();
        CacheFiles.writeEntry(statusFile, 2, 0);
        if (listener != null) {
            Exception ex = new Exception("Closed by user");
            listener.onError(this, -1, true, tag, key, ex);
            setListener(null);
        }
    }

    public void start() {
        request = new HttpDownloader(context);
        request.download(url, "GET", null, null, directory, new DownloadCallback() {

            @Override
            public void onStart(String url, File file, long total) {

            }

            @Override
            public void onProgress(String url, File file, long length) {
                if (stopped) {
                    stop();
                } else {
                    // Each progress update overwrites the offset with the length reported so far.
                    CacheFiles.writeEntry(statusFile, 1, length);
                }
            }

            @Override
            public void onCompleted(String url, String responseBody, File file) {
                if (stopped) {
                    stop();
                } else if (listener != null) {
                    if (file.length() != expectedLength) {
                        CacheFiles.writeEntry(statusFile, 2, 0);
                        Exception ex = new Exception(url + ": file length difference");
                        listener.onError(FileDownloadCache.this, 2, true, tag, key, ex);
                    } else {
                        listener.onFinished(FileDownloadCache.this, true, tag, key);
                    }
                    // Clearing the listener after the first outcome keeps later callbacks from
                    // reporting again.
                    setListener(null);
                }
            }

            @Override
            public void onError(int statusCode, String url, File file, Throwable error) {
                if (stopped) {
                    stop();
                } else {
                    CacheFiles.writeEntry(statusFile, 2, 0);
                    if (listener != null) {
                        // Only the error's message is carried into the new Exception; its original
                        // stack trace is not kept.
                        listener.onError(FileDownloadCache.this, statusCode, true, tag, key, new Exception(error.getMessage()));
                        setListener(null);
                    }
                }
            }
        });
    }

    protected synchronized void stop() {
        // The flag is set before cancelling, so callbacks that fire during cancellation already
        // see it.
        stopped = true;
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        /**
         * Of these methods, this class calls only onFinished and onError.
         */
        void onFinished(FileDownloadCache dlCache, boolean shouldRemove, String key, String param);

        void onError(FileDownloadCache dlCache, int statusCode, boolean shouldRemove, String key, String param, Exception ex);

        void onErrorDetailed(FileDownloadCache dlCache, int statusCode, boolean shouldRemove, File file, String body, String action, String fileKey, String fileType, String channel, String channelName, String emoticon, String subType, long contentBytes, String messageType, String mediaPath, String mediaName, String originalUrl, String url, String user, long errorCode, long errorStatusCode, Exception ex);

        void onSuccess(FileDownloadCache dlCache, boolean param, File file, String fileKey, String fileType, String emoticon, String channelToken, String directory, String channel, String messageType, String downloadUrl, long contentBytes, String source, String subtype, String mediaPath, String originalUrl, String rosterItemKey, String uuid, long isOriginal, long defaultShowFile);

        void onSuccessWithSize(FileDownloadCache dlCache, boolean param, File file, String fileKey, String messageId, String mediaName, String fileType, String emoticon, String channelToken, String directory, String channel, long contentBytes, String channelName, String messageType, String mediaPath, String originalUrl, String cacheDir, String url, long isOriginal, long defaultShowFile, long dataSize);
    }
}
