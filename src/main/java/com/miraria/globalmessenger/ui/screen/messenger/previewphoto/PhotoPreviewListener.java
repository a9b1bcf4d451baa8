package com.miraria.globalmessenger.ui.screen.messenger.previewphoto;

import com.miraria.globalmessenger.provider.Message2;

/**
 * Callbacks from the photo preview to its host.
 */
public interface PhotoPreviewListener {

    void onPreviewClosed();

    /** A photo the page shows is small enough to be fetched at once. */
    void onAutoDownload(Message2 message, String roomKey);

    /** The page's error view was tapped: fetch the photo again. */
    void onRetry(Message2 message);
}
