/*
 * Combines the user chat cell's avatar and name views with the same photo views that
 * PhotoViewHolder looks up: thumbnail, action area, progress, error container, time and content
 * layout.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class UserPhotoViewHolder extends UserChatViewHolder {
    public ImageView thumbnail;
    public ViewGroup thumbnailContainer;

    public ViewGroup actionContainer;
    public DonutProgress progress;
    public ViewGroup errorContainer;

    public TextView  timeText;
    public ConstraintLayout contentLayout;

    public UserPhotoViewHolder(View itemView) {
        // super(itemView) runs first, so the avatar and name fields are already bound when these
        // lookups run.
        super(itemView);
        thumbnail = itemView.findViewById(R.id.wp_item_photo_thumbnail);
        ImageView errorIcon = itemView.findViewById(R.id.wp_item_photo_ic_error);
        thumbnailContainer = itemView.findViewById(R.id.wp_item_photo_vg_thumbnail);
        actionContainer = itemView.findViewById(R.id.wp_item_photo_vg_actionClick);
        progress = itemView.findViewById(R.id.wp_item_photo_progress);
        errorContainer = itemView.findViewById(R.id.wp_item_photo_errorLoad);
        timeText = itemView.findViewById(R.id.footer_time);
        contentLayout = itemView.findViewById(R.id.constraint);
    }

}
