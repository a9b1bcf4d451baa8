/*
 * Builds link previews for chat messages in the background. requestPreview drops a request whose
 * room and message key is already pending, records it in pendingPreviews and hands it to a pool of
 * three threads. Each PreviewTask fetches the page info, downloads the preview image into the
 * user's preview directory and stores title, file path, description and image URL on the message,
 * or stores an error marker. The key is removed from pendingPreviews when the task ends so the
 * same message can be requested again.
 */
package com.miraria.globalmessenger.service;

import android.content.Context;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.util.Logger2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.messenger.ChatDataAccess;
import app.messenger.HttpHelper;
import app.messenger.UrlInfo;
import app.messenger.UrlInfoFetcher;

public class UrlPreviewHelper {

    private static UrlPreviewHelper instance;
    /**
     * Keyed by roomKey_number, it is read and written from both the caller's thread and the pool
     * threads, hence the synchronized wrapper.
     */
    private Map<String, PreviewInfo> pendingPreviews = Collections.synchronizedMap(new HashMap<String, PreviewInfo>());
    /**
     * At most three previews are fetched at once; further tasks wait in the executor's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);


    private UrlPreviewHelper() {

    }

    public static UrlPreviewHelper getInstance() {
        if (instance == null) {
            instance = new UrlPreviewHelper();
        }
        return instance;
    }

    private String formatKey(String roomKey, String number) {
        // For room "R1" and number "42" this gives "R1_42", which is both the dedupe key and the
        // cache file's base name.
        return String.format(Locale.ENGLISH, "%s_%s", roomKey,  number);
    }

    public void requestPreview(Context context,  String roomKey, Message2 message) {
        String key = formatKey(roomKey, message.getNumber());
        final PreviewInfo previewInfo = new PreviewInfo(message);
        // A second request for the same message while the first is still running is ignored.
        if(isPending(key)){
            return;
        }
        if (pendingPreviews != null) {
            pendingPreviews.put(key, previewInfo);
        }
        submitTask(context, key, previewInfo);
    }

    private void submitTask(Context context, final String key, PreviewInfo info) {
        PreviewRequest req = new PreviewRequest(key, info);
        executor.submit(new PreviewTask(context, this, req));
    }


    private boolean isPending(String key){
        // A null key counts as pending, so such a request is never submitted.
        if(key==null) return true;
        return pendingPreviews.get(key) != null;
    }


    private static class PreviewTask implements Runnable {

        /**
         * Weak references let a queued task proceed without holding the helper or context alive;
         * if either has been collected the task returns without doing anything.
         */
        WeakReference<UrlPreviewHelper> helperRef;
        WeakReference<Context> contextRef;
        PreviewRequest request;


        public PreviewTask(Context context, UrlPreviewHelper helper,
                           PreviewRequest request) {
            this.helperRef = new WeakReference<>(helper);
            this.contextRef = new WeakReference<>(context);
            this.request = request;
        }

        @Override
        public void run() {
            try {
                UrlPreviewHelper helper = helperRef.get();
                Context context = contextRef.get();
                if (helper == null || context == null) {
                    return;
                }

                Message2 message = ChatDataAccess.getInstance().getMessage(context,request.info.numericKey);
                // A message that already has a preview image needs no fetch, so the key is just
                // released.
                if (message!=null && message.hasPreviewImage()) {
                    // da co preview
                    helper.pendingPreviews.remove(request.key);
                    return;
                }

                // Without a network the request is dropped rather than retried.
                if (!MessengerCenterService.isNetworkConnected(context)) {
                    helper.pendingPreviews.remove(request.key);
                    return;
                }

                Logger2.logError("URLPreviewHelper","Start get information from url = "+ request.info.url);
                UrlInfo linkInfo = UrlInfoFetcher.fetch(context, request.info.url, false);
                if (UrlInfoFetcher.isValid(linkInfo)) {
                    File cacheDir = new File(FileStorage.getUserUrlPreviewDir(context));
                    // The file name is the request key plus a fixed extension, inside the user's
                    // preview directory.
                    File cacheFile = new File(cacheDir, request.key + ".miraria_inc_abcxyz_file_ext");
                    if (HttpHelper.downloadFile(linkInfo.getDownloadUrl(), "GET", cacheFile)) {
                        ChatDataAccess.getInstance().updateMessagePreview(context, request.info.numericKey, linkInfo.getTitle(),
                                cacheFile.getAbsolutePath(), linkInfo.getDescription(), linkInfo.getImageUrl());
                    } else {
                        // Deletes any partial download so no incomplete image stays in the cache.
                        FileUtils.deleteRecursively(cacheFile);
                        // "ERROR_COULD_NOT_PREVIEW" goes into the file path field with empty
                        // texts, recording that this message has no usable preview.
                        ChatDataAccess.getInstance().updateMessagePreview(context, request.info.numericKey, "",
                                "ERROR_COULD_NOT_PREVIEW", "", "");
                    }
                } else {
                    ChatDataAccess.getInstance().updateMessagePreview(context, request.info.numericKey, "",
                            "ERROR_COULD_NOT_PREVIEW", "", "");

                }
                // Reached after either outcome, making the key available for a new request.
                helper.pendingPreviews.remove(request.key);
            }catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    private static class PreviewInfo {
        private long numericKey;
        private String url;

        public PreviewInfo(Message2 message) {
            // Captures the message id and the message's file path, which serves as the URL to
            // preview, at request time.
            this.numericKey = message.getMessageId();
            this.url = message.getFilePath();
        }
    }

    private static class PreviewRequest {
        String key;
        PreviewInfo info;

        public PreviewRequest(String key, PreviewInfo info) {
            this.key = key;
            this.info = info;
        }
    }
}
