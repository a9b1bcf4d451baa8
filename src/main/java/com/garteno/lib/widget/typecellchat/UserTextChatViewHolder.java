/*
 * Text message row with sender details. On top of the inherited header, avatar and name, it caches
 * the text and view-all containers, the auto-linked message, footer time, seen count and bookmark,
 * using the same IDs as TextMessageViewHolder minus the send-state icons.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class UserTextChatViewHolder extends UserChatViewHolder2 {
    public ViewGroup textContainer;
    public ViewGroup viewAllContainer;
    public AutoLinkTextView messageText;
    public TextView footerTime;
    public TextView numSeen;
    public ImageView bookmarkIcon;

    public UserTextChatViewHolder(View itemView) {
        super(itemView);

        textContainer = itemView.findViewById(R.id.tc_item_text);
        viewAllContainer = itemView.findViewById(R.id.vg_tc_chat_view_all);
        messageText = itemView.findViewById(R.id.tc_txt_msg);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
