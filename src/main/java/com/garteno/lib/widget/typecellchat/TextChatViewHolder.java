/*
 * Caches a text chat row's message, time, text container and view-all container after the
 * UserChatViewHolder constructor runs. Its IDs use the wp_item_text prefix rather than the tc_ IDs
 * of TextMessageViewHolder.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class TextChatViewHolder extends UserChatViewHolder {
    public AutoLinkTextView messageText;
    public TextView timeText;
    public ViewGroup textContainer;
    public ViewGroup viewAllContainer;

    public TextChatViewHolder(View itemView) {
        super(itemView);

        messageText = itemView.findViewById(R.id.wp_item_text_msg);
        timeText = itemView.findViewById(R.id.wp_item_text_time);
        textContainer = itemView.findViewById(R.id.wp_item_text_vg_text);
        viewAllContainer = itemView.findViewById(R.id.vg_tc_chat_view_all);
    }
}
