/*
 * Holds everything that one attachment download needs. When run on its own thread, it starts the
 * HttpDownloader that request() registered in the activity's fileCache for this entity. The
 * download sends the session cookies and writes to filePath, and DownloadCallback reads these
 * fields back to report progress and results.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;

import java.io.File;

import app.messenger.HttpHeaders;
import app.messenger.WhisperPreviewAdapter;

class DownloadRunnable implements Runnable {
    final WhisperPreviewMediaActivity activity;
    final WhisperDetailItem.FileEntity entity;
    final String url;
    final String hMailKey;
    final String session;
    final String filePath;
    final WhisperPreviewAdapter.DownloadListener2 listener;
    final int index;

    DownloadRunnable(WhisperPreviewMediaActivity activity, WhisperDetailItem.FileEntity item, String url, String hMailKey, String session, String filePath, WhisperPreviewAdapter.DownloadListener2 listener, int index) {
        this.activity = activity;
        this.entity = item;
        this.url = url;
        this.hMailKey = hMailKey;
        this.session = session;
        this.filePath = filePath;
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void run() {
        // get(entity) depends on request() having put a downloader for this entity before starting
        // the thread; otherwise this dereferences null.
        activity.fileCache.get(entity).download(url, "GET", HttpHeaders.cookieHeaders(session, hMailKey), null, new File(filePath), new DownloadCallback(this));
    }
}
