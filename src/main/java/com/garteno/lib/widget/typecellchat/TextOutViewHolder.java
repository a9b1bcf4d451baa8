/*
 * History-list holder for sent text. It adds message text, footer date, seen count and two state
 * icons to the header MessageViewHolder finds.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

/**
 * History row of a sent text message, with its send-state icons.
 */
public class TextOutViewHolder extends MessageViewHolder {
    public AutoLinkTextView messageText;
    public TextView dateView;
    public TextView numSeen;
    public ImageView sendingIcon;
    public ImageView statusIcon;

    public TextOutViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.tc_txt_msg);
        // dateView is the tc_footer_time view, the same id TextOutHolder keeps as statusText.
        dateView = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        // statusIcon is the ic_resend view, the one TextOutHolder keeps as resendIcon.
        statusIcon = itemView.findViewById(R.id.ic_resend);
    }
}
