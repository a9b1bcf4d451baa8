/*
 * Holds the views of a call-status cell in a chat list: the status container, icon, call time,
 * status text, footer time and seen count. Each view is looked up by id once, when the holder is
 * created.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class CallStatusChatViewHolder extends UserChatViewHolder2 {
    public ViewGroup statusItem;
    public ImageView statusIcon;
    public TextView callTime;
    public TextView statusText;
    public TextView footerTime;
    public TextView seenCount;


    public CallStatusChatViewHolder(View itemView) {
        super(itemView);

        // findViewById returns null for an id that is absent from the inflated layout, so binding
        // code must match the layout this holder is built from.
        statusItem = itemView.findViewById(R.id.tc_item_statuscall);
        statusIcon = itemView.findViewById(R.id.tc_ic_status_call);
        callTime = itemView.findViewById(R.id.tc_time_call);
        statusText = itemView.findViewById(R.id.tc_status_call);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        seenCount = itemView.findViewById(R.id.tc_num_seen);
    }

}
