/*
 * Caches the views of a room entry: container, room image, forward, cloud and remove actions, a
 * link-aware title, time, size, a view-all label, two name views, a progress ring, an error icon,
 * a resource image and a constraint layout for the content. All lookups run once in the
 * constructor.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class ImRoomViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup roomItem;
    public ImageView roomImage;
    /**
     * These three are typed as plain View, so callers can set listeners and visibility but must
     * cast for anything image-specific.
     */
    public View forwardButton, cloudButton, removeButton ;
    public AutoLinkTextView titleText;
    public TextView timeText;
    public TextView fileSize;
    public TextView viewAllText;
    public TextView nameText;
    public TextView senderName;
    public DonutProgress fileProgress;
    public ImageView errorIcon;
    public ImageView resourceImage;

    public ConstraintLayout contentLayout;

    public ImRoomViewHolder(View itemView) {
        super(itemView);

        roomItem = itemView.findViewById(R.id.im_item_room_vg);
        ViewGroup actionVG = itemView.findViewById(R.id.im_item_room_action_vg);
        roomImage = itemView.findViewById(R.id.im_item_room_img);
        forwardButton = itemView.findViewById(R.id.im_item_room_forward);
        cloudButton = itemView.findViewById(R.id.im_item_room_cloud);
        removeButton = itemView.findViewById(R.id.im_item_room_remove);
        titleText = itemView.findViewById(R.id.im_item_room_title);
        timeText = itemView.findViewById(R.id.im_item_room_time);
        fileSize = itemView.findViewById(R.id.im_item_room_file_size);
        viewAllText = itemView.findViewById(R.id.im_item_room_view_all);
        nameText = itemView.findViewById(R.id.im_item_room_name);
        senderName = itemView.findViewById(R.id.tv_sender_name);
        // The progress and error views reuse the fl_item_file_ ids of FileListViewHolder, so both
        // holders find them under the same ids.
        fileProgress = itemView.findViewById(R.id.fl_item_file_progress);
        errorIcon = itemView.findViewById(R.id.fl_item_file_error);
        resourceImage = itemView.findViewById(R.id.im_item_resource);
        // contentLayout is looked up by the generic id constraint, which PhotoChatViewHolder also
        // uses.
        contentLayout = itemView.findViewById(R.id.constraint);
    }
}
