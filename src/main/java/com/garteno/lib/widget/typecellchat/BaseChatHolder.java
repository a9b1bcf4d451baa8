/*
 * Extends BaseChatViewHolder with the read-count label, found once by id when the row view is
 * created.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Base of the chat room's rows: the date header of BaseChatViewHolder and the read-count label.
 */
public class BaseChatHolder extends BaseChatViewHolder {
    public TextView numSeenText;

    public BaseChatHolder(View itemView) {
        super(itemView);
        numSeenText = itemView.findViewById(R.id.tc_num_seen);
    }
}
