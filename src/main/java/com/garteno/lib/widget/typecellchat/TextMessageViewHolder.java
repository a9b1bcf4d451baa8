/*
 * Caches the views of a plain text chat message: the text container, an auto-linked message view,
 * a view-all container, the footer time and seen count, the send-state icons and a bookmark icon.
 * The base class finds the header first, and the rest are looked up once by ID so binding avoids
 * repeated searches.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class TextMessageViewHolder extends BaseChatViewHolder {
    public ViewGroup textContainer;
    public ViewGroup viewAllContainer;
    public AutoLinkTextView messageText;
    public TextView footerTime;
    public TextView numSeen;
    public ViewGroup errorView;
    public ImageView removeIcon;
    public ImageView resendIcon;
    public ImageView sendingIcon;
    public ImageView bookmarkIcon;

    public TextMessageViewHolder(View itemView) {
        super(itemView);

        textContainer = itemView.findViewById(R.id.tc_item_text);
        // TextChatViewHolder and UserTextChatViewHolder look up this same view-all ID.
        viewAllContainer = itemView.findViewById(R.id.vg_tc_chat_view_all);
        messageText = itemView.findViewById(R.id.tc_txt_msg);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        errorView = itemView.findViewById(R.id.tc_errorView);
        removeIcon = itemView.findViewById(R.id.ic_remove);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
