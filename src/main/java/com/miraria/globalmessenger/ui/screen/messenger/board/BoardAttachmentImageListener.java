/*
 * Takes a Glide image load of a board attachment and, once the image arrives, writes it to that
 * attachment's local file path and opens the file through AppUtil.openFile. onResourceReady turns
 * the Drawable into a Bitmap with toBitmap, saves it with
 * BoardPreviewListPhotosActivity.saveBitmap, and checks that the file exists before opening it.
 * Both callbacks return false, so Glide still hands the image or the failure on to its target.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.util.AppUtil;

import java.io.File;


class BoardAttachmentImageListener implements RequestListener<Drawable> {
    final Activity hostActivity;
    final BoardAttachment attachment;
    final BoardPreviewListPhotosActivity boardActivity;

    BoardAttachmentImageListener(BoardPreviewListPhotosActivity boardActivity, BoardAttachment attachment, Activity hostActivity) {
        this.boardActivity = boardActivity;
        this.attachment = attachment;
        this.hostActivity = hostActivity;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // A BitmapDrawable supplies its bitmap directly; any other Drawable type is drawn into one.
        Bitmap bitmap = toBitmap(resource);
        BoardPreviewListPhotosActivity.saveBitmap(bitmap,
                BoardPreviewListPhotosActivity.PhotoPagerAdapter.getExistingFilePath(boardActivity, attachment));
        File file = new File(BoardPreviewListPhotosActivity.PhotoPagerAdapter.getExistingFilePath(boardActivity, attachment));
        // When saving left no file at the path, nothing is opened.
        if (!file.exists()) {
            return false;
        }
        // The open goes through hostActivity, while boardActivity supplies the not-found error
        // text passed along with the value 101.
        AppUtil.openFile(hostActivity, file, file.getName(), 101, boardActivity.getString(R.string.application_not_found_error));

        return false;
    }

    static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // each side is raised to at least 1; a -1 by 40 drawable gives a 1 by 40 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are saved and put back so that drawing at bitmap size leaves the drawable's
        // own layout unchanged wherever else it is shown.
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }
}
