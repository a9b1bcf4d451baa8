/*
 * Resolves the same six call-status views, by the same ids, as CallStatusChatViewHolder. It
 * extends BaseChatViewHolder instead of UserChatViewHolder2, so it fits wherever that base type is
 * expected.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class CallStatusItemViewHolder extends BaseChatViewHolder {
    public ViewGroup statusItem;
    public ImageView statusIcon;
    public TextView callTime;
    public TextView statusText;
    public TextView footerTime;
    public TextView seenCount;


    public CallStatusItemViewHolder(View itemView) {
        super(itemView);

        // The lookups run once here, and binding code reads the fields rather than searching per
        // bind. A missing id leaves its field null.
        statusItem = itemView.findViewById(R.id.tc_item_statuscall);
        statusIcon = itemView.findViewById(R.id.tc_ic_status_call);
        callTime = itemView.findViewById(R.id.tc_time_call);
        statusText = itemView.findViewById(R.id.tc_status_call);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        seenCount = itemView.findViewById(R.id.tc_num_seen);
    }

}
