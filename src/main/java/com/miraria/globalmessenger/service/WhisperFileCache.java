/*
 * Tracks one HttpDownloader per whisper file, keyed by the file's cn and number. Adding a
 * downloader for a key cancels the one it replaces, close and clear cancel before removing, while
 * remove only forgets the entry without cancelling. Each WhisperDetailItem overload delegates to
 * the same operation on the item's file.
 */
package com.miraria.globalmessenger.service;

import android.content.Context;

import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;

import java.util.HashMap;
import java.util.Locale;

import app.messenger.HttpDownloader;

public class WhisperFileCache {

    /**
     * Key is file_cn and file_no joined by an underscore, for example "A_3" for cn "A" and number
     * 3.
     */
    private HashMap<String,HttpDownloader> cache = new HashMap<>();

    /**
     * The context argument is accepted but not kept.
     */
    public WhisperFileCache(Context context) {
    }

    public HttpDownloader get(WhisperDetailItem datum) {
        return get(datum.getFile());
    }
    public boolean contains(WhisperDetailItem datum) {
        return contains(datum.getFile());
    }
    public void put(WhisperDetailItem datum, HttpDownloader httpDownloader) {
        put(datum.getFile(), httpDownloader);
    }
    public void close(WhisperDetailItem datum) {
        close(datum.getFile());
    }
    public void clear() {
        // Every tracked download is cancelled before the map is emptied.
        for (HttpDownloader httpDownloader: cache.values()) {
            httpDownloader.cancel();
        }
        cache.clear();
    }
    public String keyOf(WhisperDetailItem item) {
        return keyOf2(item);
    }

    public void remove(WhisperDetailItem datum) {
        remove(datum.getFile());
    }

    private static String keyOf2(WhisperDetailItem item) {
        return keyOf2(item.getFile());
    }

    public HttpDownloader get(WhisperDetailItem.FileEntity file) {
        String key = keyOf2(file);
        return cache.get(key);
    }
    public boolean contains(WhisperDetailItem.FileEntity file) {
        String key = keyOf2(file);
        return  cache.containsKey(key);
    }

    public String keyOf(WhisperDetailItem.FileEntity file) {
        return keyOf2(file);
    }

    public void remove(WhisperDetailItem.FileEntity file) {
        String key = keyOf2(file);
        // Unlike close, the removed downloader keeps running.
        cache.remove(key);
    }

    private static String keyOf2(WhisperDetailItem.FileEntity file) {
        return String.format(Locale.ENGLISH, "%s_%s", file.getFile_cn(), file.getFile_no());
    }

    public void put(WhisperDetailItem.FileEntity file, HttpDownloader httpDownloader) {
        String key = keyOf2(file);
        HttpDownloader previous = cache.get(key);
        // Replacing an entry cancels the earlier download so only one runs per file.
        if (previous != null) {
            previous.cancel();
        }

        cache.put(key,httpDownloader);
    }
    public void close(WhisperDetailItem.FileEntity file) {
        String key = keyOf2(file);
        // A key with no entry is simply removed, with nothing to cancel.
        HttpDownloader httpDownloader = cache.get(key);
        if (httpDownloader!= null) {
            httpDownloader.cancel();
        }
        cache.remove(key);

    }

}
