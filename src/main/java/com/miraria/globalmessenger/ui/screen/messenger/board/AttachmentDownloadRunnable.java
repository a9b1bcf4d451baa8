/*
 * Body of the background thread started by BoardDetailActivity.downloadAttachment. It fetches one
 * board attachment into a given file using the HttpDownloader task registered for it, and hands
 * progress to an AttachmentDownloadListener.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;

import app.messenger.HttpHeaders;

class AttachmentDownloadRunnable implements Runnable {

        final BoardDetailActivity activity;
        final BoardAttachment attachment;
        final String url;
        final String filePath;
        final BoardDetailActivity.FileDownloadCallback callback;

        AttachmentDownloadRunnable(BoardDetailActivity activity, BoardAttachment attachment, String url, String filePath, BoardDetailActivity.FileDownloadCallback callback) {
            this.activity = activity;
            this.attachment = attachment;
            this.url = url;
            this.filePath = filePath;
            this.callback = callback;
        }

        /**
         * getTask must find the downloader that onAttachmentAction registered before starting this
         * thread. The request is a GET with no body, and its headers carry a fresh auth key and
         * the attachment's file key.
         */
        @Override public void run() {
            activity.attachmentDownloader.getTask(attachment)
                    .download(url, "GET", HttpHeaders.fileKeyHeaders(SessionUtil.getNewAuthKey(activity), attachment.getFileKey()),
                            null, new File(filePath), new AttachmentDownloadListener(this));
        }
    }
