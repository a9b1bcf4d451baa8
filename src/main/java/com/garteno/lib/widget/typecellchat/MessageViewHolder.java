/*
 * Base holder for the history list rows: it keeps the row view and looks up the header date text
 * once, so subclasses only add their own lookups after calling this constructor.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.widget.TextView;

import com.miraria.bravotalk.R;

/**
 * Base of the rows of the history list (a ListView adapter, so the holder is kept as the row's
 * tag): the date line of the row's header.
 */
public class MessageViewHolder {
    public final View itemView;
    public TextView header;

    /**
     * findViewById returns null when the row layout has no tc_header_date_time view, so header may
     * be null for layouts without a header.
     */
    public MessageViewHolder(View itemView) {
        this.itemView = itemView;
        header = itemView.findViewById(R.id.tc_header_date_time);
    }
}
