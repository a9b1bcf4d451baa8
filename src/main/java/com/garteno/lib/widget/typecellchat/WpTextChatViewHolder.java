/*
 * Caches the views of a text cell on a MediaChatViewHolder base: a link-aware message view, time
 * text, the text container and a view-all container. Each one is resolved once by id.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class WpTextChatViewHolder extends MediaChatViewHolder {
    public AutoLinkTextView textMessage;
    public TextView timeText;
    public ViewGroup textContainer;
    public ViewGroup viewAllContainer;

    public WpTextChatViewHolder(View itemView) {
        super(itemView);

        textMessage = itemView.findViewById(R.id.wp_item_text_msg);
        timeText = itemView.findViewById(R.id.wp_item_text_time);
        textContainer = itemView.findViewById(R.id.wp_item_text_vg_text);
        viewAllContainer = itemView.findViewById(R.id.vg_wp_item_view_all);
    }
}
