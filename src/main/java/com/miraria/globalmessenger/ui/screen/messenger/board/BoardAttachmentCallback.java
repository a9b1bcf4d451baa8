/*
 * Callback contract for acting on a board attachment, with a download callback passed along, or
 * for removing one.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;

public interface BoardAttachmentCallback {
    void onAttachmentAction(BoardAttachment attachment, BoardDetailActivity.FileDownloadCallback callback);
    void onAttachmentRemoved(BoardAttachment attachment);
}
