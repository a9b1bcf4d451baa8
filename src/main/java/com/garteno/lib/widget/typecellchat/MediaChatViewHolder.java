/*
 * Base for media rows that resolves its header from wp_header instead of the tc_header used by
 * BaseChatViewHolder, and also caches a forward icon.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

public class MediaChatViewHolder extends RecyclerView.ViewHolder {
    public TCHeader header;
    public ImageView forwardIcon;

    public MediaChatViewHolder(View itemView) {
        super(itemView);
        header = itemView.findViewById(R.id.wp_header);
        forwardIcon = itemView.findViewById(R.id.wp_item_ic_forward);
    }
}
