/*
 * Holder for the history list's join or leave rows. It adds only the status text lookup to the
 * header date that MessageViewHolder already finds.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.widget.TextView;

import com.miraria.bravotalk.R;

/**
 * History row telling of a member joining or leaving.
 */
public class StatusViewHolder extends MessageViewHolder {
    public TextView statusText;

    public StatusViewHolder(View itemView) {
        super(itemView);
        statusText = itemView.findViewById(R.id.tc_status_conversation);
    }
}
