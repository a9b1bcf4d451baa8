/*
 * Caches the single status text of a member-join, leave or status row, on top of what
 * BaseChatHolder finds. The lookup runs once when the row is created.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Row telling of a member joining, leaving or a status change. Bound by ChatMessageAdapter.
 */
public class StatusHolder extends BaseChatHolder {
    public TextView statusText;

    public StatusHolder(View itemView) {
        super(itemView);
        statusText = itemView.findViewById(R.id.tc_status_conversation);
    }
}
