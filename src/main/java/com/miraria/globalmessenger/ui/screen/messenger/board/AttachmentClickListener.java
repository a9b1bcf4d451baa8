/*
 * Handles a tap on one attachment row of the board detail list. Photo rows open a swipeable
 * preview of the post's photos. Other files open directly when a complete local copy exists.
 * Otherwise a download starts through the adapter's attachment listener, with a
 * ClickDownloadCallback bound to this row. Adapter refreshes are posted to the adapter's handler
 * rather than run inline.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;

import app.messenger.FileAttachmentHolder;

class AttachmentClickListener implements View.OnClickListener {
        final BoardDetailActivity.BoardDetailAdapter adapter;
        final BoardAttachment attachment;
        /**
         * Index into adapter.attachments, which is the list row position minus the post row; it
         * also picks the start page of the photo preview.
         */
        final int position;
        final RecyclerView.ViewHolder holder;

        AttachmentClickListener(BoardDetailActivity.BoardDetailAdapter adapter, BoardAttachment attachment, int position, RecyclerView.ViewHolder holder) {
            this.adapter = adapter;
            this.attachment = attachment;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (attachment.isPhoto()) {
                adapter.showPhotoPreview(adapter.context, adapter.attachments, position, adapter.roomKey);
            }
            else{
                String localPath = adapter.getLocalFilePath(adapter.context, attachment);
                // getLocalFilePath returns null unless the file exists with exactly the declared
                // size, so a partly downloaded file also lands here.
                if (localPath == null) {
                    if (adapter.attachmentListener != null) {
                        FileAttachmentHolder h = (FileAttachmentHolder) holder;
                        // Status 5 and percent 0 are set before the download starts, so the rebind
                        // posted below draws the row with its progress bar at zero.
                        attachment.setStatus(5);
                        attachment.setProcessPercent(0);
                        adapter.attachmentListener.onAttachmentAction(attachment, new ClickDownloadCallback(this, h));
                        if (adapter.context != null) {
                            adapter.handler.post(new NotifyAdapterRunnable(this));
                        }
                    }
                }
                else{
                    attachment.setStatus(1);
                    adapter.openAttachment(attachment, localPath, false, false);
                    adapter.handler.post(new NotifyDataRunnable(this));
                }
            }
        }
    }
