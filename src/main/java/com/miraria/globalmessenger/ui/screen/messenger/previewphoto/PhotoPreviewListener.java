package com.miraria.globalmessenger.ui.screen.messenger.previewphoto;

import com.miraria.globalmessenger.provider.Message2;

/**
 * Callbacks from the photo preview to its host.
 */
public interface PhotoPreviewListener {

    void onPreviewClosed();

    void onPhotoSaved(Message2 message, String filePath);

    void onPhotoRemoved(Message2 message);
}
