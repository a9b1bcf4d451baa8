/*
 * Runs one attachment download off the main thread: it fetches the downloader that the activity
 * put into its file cache for this item and starts a GET with session cookie headers into the
 * destination file. A listener bound to this task reports the events back.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.service.WhisperFileCache;

import java.io.File;

import app.messenger.HttpDownloader;
import app.messenger.HttpHeaders;

class WhisperDetailActivity$DownloadTask implements Runnable {
    final WhisperDetailActivity activity;
    final WhisperDetailItem item;
    final String url;
    final String session;
    final String hmailID;
    final String destination;
    final WhisperDetailActivity.DownloadProgressCallback callback;
    final int position;

    WhisperDetailActivity$DownloadTask(WhisperDetailActivity activity2, WhisperDetailItem item2, String url2, String session2, String hmailID2, String destination2, WhisperDetailActivity.DownloadProgressCallback callback2, int position2) {
        this.activity = activity2;
        this.item = item2;
        this.url = url2;
        this.session = session2;
        this.hmailID = hmailID2;
        this.destination = destination2;
        this.callback = callback2;
        this.position = position2;
    }

    @Override
    public void run() {
        WhisperFileCache cache = this.activity.fileDownloader;
        HttpDownloader httpDownloader = cache != null ? cache.get(this.item) : null;
        // Returns quietly when the cache is gone or holds no downloader for the item, e.g. when
        // the activity was destroyed before this thread ran.
        if (httpDownloader == null) {
            return;
        }
        httpDownloader.download(this.url, "GET", HttpHeaders.cookieHeaders(this.session, this.hmailID), null, new File(this.destination), new WhisperDetailActivity$DownloadTask$DownloadListener2(this));
    }
}
