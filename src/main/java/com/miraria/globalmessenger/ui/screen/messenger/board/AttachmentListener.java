/*
 * Callback interface that receives a board attachment when one is selected.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;

public interface AttachmentListener {
    void onAttachmentSelected(BoardAttachment v);
}
