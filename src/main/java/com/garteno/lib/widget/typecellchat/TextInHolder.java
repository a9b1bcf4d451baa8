/*
 * Caches the views of a received text row: the text bubble, the view-all container, the link-aware
 * message text, footer time, seen count and bookmark icon. The lookups run once, after
 * BaseInChatHolder's own.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Text row of a received message. Bound by ChatMessageAdapter.
 */
public class TextInHolder extends BaseInChatHolder {
    public ViewGroup textContainer;
    public ViewGroup viewAllContainer;
    public AutoLinkTextView messageText;
    public TextView timeText;
    public TextView numSeen;
    public ImageView bookmarkIcon;

    /**
     * messageText has to be an AutoLinkTextView in the layout. A view of another type under
     * tc_txt_msg fails the assignment with a ClassCastException.
     */
    public TextInHolder(View itemView) {
        super(itemView);
        textContainer = itemView.findViewById(R.id.tc_item_text);
        viewAllContainer = itemView.findViewById(R.id.vg_tc_chat_view_all);
        messageText = itemView.findViewById(R.id.tc_txt_msg);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
