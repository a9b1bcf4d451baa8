package com.garteno.lib.widget.typecellchat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

/**
 * Common base for chat view holders, holds the chat header only
 */
public abstract class BaseChatViewHolder extends RecyclerView.ViewHolder {
    public TCHeader header;

    BaseChatViewHolder(View itemView) {
        super(itemView);
        header = itemView.findViewById(R.id.tc_header);
    }
}
