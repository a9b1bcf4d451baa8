/*
 * Binds a conversation status row: the base constructor finds the shared tc_header view first,
 * then this holder caches the status TextView for later text updates.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class ConversationStatusViewHolder extends BaseChatViewHolder {
    public TextView statusText;

    public ConversationStatusViewHolder(View itemView) {
        super(itemView);
        statusText = itemView.findViewById(R.id.tc_status_conversation);
        ViewGroup rootContainer = itemView.findViewById(R.id.vg_container);
    }
}
