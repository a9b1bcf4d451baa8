/*
 * Glide callback that takes an attachment's loaded image, writes the bitmap to a file path derived
 * from the attachment, and shares that file with a cloud disk app. The path comes from
 * PhotoPagerAdapter.getExistingFilePath and is computed twice, once for the save and once for the
 * existence check. If no app accepts the share, a dialog offers to open the store page for the
 * target package, and the owner keeps that dialog in its cloudDiskDialog field. Both callbacks
 * return false, so Glide still passes the image on to its target.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.util.AppUtil;

import java.io.File;


class PhotoSaveRequestListener implements RequestListener<Drawable> {
    final BoardAttachment attachment;
    final Activity activity;
    final BoardPreviewListPhotosActivity owner;

    PhotoSaveRequestListener(BoardPreviewListPhotosActivity owner, BoardAttachment attachment, Activity activity) {
        this.owner = owner;
        this.attachment = attachment;
        this.activity = activity;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The cast requires the loaded drawable to be a BitmapDrawable; any other type throws
        // ClassCastException.
        Bitmap mBitmap = ((BitmapDrawable) resource).getBitmap();

        BoardPreviewListPhotosActivity.saveBitmap(mBitmap, BoardPreviewListPhotosActivity.PhotoPagerAdapter.getExistingFilePath(owner, attachment));
        final File file = new File(BoardPreviewListPhotosActivity.PhotoPagerAdapter.getExistingFilePath(owner, attachment));
        // If saving produced no file at that path, the share is skipped.
        if (!file.exists()) {
            return false;
        }
        String serverType = null;

        // The target package identifier depends on the build check; the same value is later passed
        // to the store.
        if (GlobalMessenger.isMofficeBuild(activity)) {
            serverType = "webdisk.moffice.com.vn.hp";
        } else {
            serverType = "webdisk.globalgroupware.com.vn.hp";
        }

        final String hostName = serverType;
        // The share fails when no installed app takes the file, which is what triggers the
        // fallback dialog.
        if (!AppUtil.shareFileToPackage(activity, serverType, file, file.getName(), 102, owner.getString(R.string.application_not_found_error))) {


            String message = owner.getString(R.string.application_clouddisk_not_found_error);
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(message);

            alert.setNegativeButton(android.R.string.cancel, null);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppUtil.openMarket(activity, hostName);
                }
            });
            owner.cloudDiskDialog = alert.create();
            owner.cloudDiskDialog.show();

        }
        return false;
    }
}
