/*
 * Glide listener for the photo preview screen that saves each image once it has loaded. When a
 * drawable is ready, it is turned into a bitmap and paired with the attachment at the activity's
 * current position in its adapter. Both go to the activity's saveImage. Both callbacks return
 * false, so Glide still displays the result or handles the failure itself.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;


class PhotoLoadListener implements RequestListener<Drawable> {
      final BoardPreviewListPhotosActivity activity;

    PhotoLoadListener(BoardPreviewListPhotosActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // A BitmapDrawable supplies its bitmap directly; other drawable types such as animated
        // images are drawn into one.
        Bitmap bitmap = BoardAttachmentImageListener.toBitmap(resource);
        // The item is looked up by currentPosition at the moment loading finishes; the cast
        // requires the adapter's entries to be BoardAttachment objects.
        BoardAttachment item = (BoardAttachment) activity.adapter.getItems().get(activity.currentPosition);
        activity.saveImage(item, bitmap);
        return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }
}
