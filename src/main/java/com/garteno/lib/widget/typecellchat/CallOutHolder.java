/*
 * Holds the same call views as the incoming row, found by the same ids, but extends
 * BaseChatHolder. Outgoing call rows therefore carry the read-count label without avatar or sender
 * name, and the lookups run once, when the holder is created.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Call status row of a call the user made. Bound by ChatMessageAdapter.
 */
public class CallOutHolder extends BaseChatHolder {
    public ViewGroup statusItem;
    public ImageView callIcon;
    public TextView callTime;
    public TextView statusText;
    public TextView timeText;

    public CallOutHolder(View itemView) {
        super(itemView);
        statusItem = itemView.findViewById(R.id.tc_item_statuscall);
        callIcon = itemView.findViewById(R.id.tc_ic_status_call);
        callTime = itemView.findViewById(R.id.tc_time_call);
        statusText = itemView.findViewById(R.id.tc_status_call);
        timeText = itemView.findViewById(R.id.tc_footer_time);
    }
}
