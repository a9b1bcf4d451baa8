/*
 * Holds the views of an image chat item, all looked up once in the constructor: the picture, a
 * DonutProgress ring, an action area, an error icon, a bookmark icon and the root
 * ConstraintLayout.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

/**
 * Extends RecyclerView.ViewHolder directly rather than BaseChatViewHolder, so an image row carries
 * no header field.
 */
public class ImageChatViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public DonutProgress progress;
    public ViewGroup actionView;
    public ImageView errorIcon;
    public ImageView bookmarkIcon;
    public ConstraintLayout rootLayout;

    public ImageChatViewHolder(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.fl_item_image_img);
        progress = itemView.findViewById(R.id.fl_item_image_progress);
        actionView = itemView.findViewById(R.id.fl_item_image_action_vg);
        ViewGroup rootContainer = itemView.findViewById(R.id.fl_item_image_root_vg);
        errorIcon = itemView.findViewById(R.id.fl_item_image_error);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        // The constraint ID is also looked up by both link holders, so rootLayout plays the same
        // role across those rows.
        rootLayout = itemView.findViewById(R.id.constraint);
    }
}
