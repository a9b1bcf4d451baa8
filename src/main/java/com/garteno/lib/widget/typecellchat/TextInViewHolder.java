/*
 * History-list holder for received text. It adds the link-aware message text, the footer time and
 * the seen count to the lookups AvatarViewHolder performs.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.widget.TextView;

import com.miraria.bravotalk.R;

/**
 * History row of a received text message.
 */
public class TextInViewHolder extends AvatarViewHolder {
    /**
     * The layout view under tc_txt_msg must be an AutoLinkTextView, or this assignment throws when
     * the holder is built.
     */
    public AutoLinkTextView messageText;
    public TextView timeView;
    public TextView numSeen;

    public TextInViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.tc_txt_msg);
        timeView = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
    }
}
