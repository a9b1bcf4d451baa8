/*
 * Caches the views of an incoming sticker row: the sticker image, the AutoLinkTextView for text
 * sent with it, their two containers, the footer time and a read-count label. These sit on top of
 * the sender views of BaseInChatHolder.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Sticker row of a received message. Bound by ChatMessageAdapter.
 */
public class EmojiInHolder extends BaseInChatHolder {
    public ImageView emojiImage;
    public AutoLinkTextView emojiText;
    public ViewGroup thumbnailContainer;
    public ViewGroup messageContainer;
    public TextView timeText;
    public TextView numSeen;

    public EmojiInHolder(View itemView) {
        super(itemView);
        emojiImage = itemView.findViewById(R.id.tc_emoji_img);
        emojiText = itemView.findViewById(R.id.tc_emoji_text);
        thumbnailContainer = itemView.findViewById(R.id.vg_emoji_thumbnail);
        messageContainer = itemView.findViewById(R.id.vg_emoji_msg_text);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        // Looks up the same id as numSeenText in BaseChatHolder, so both fields point at the same
        // view when it exists.
        numSeen = itemView.findViewById(R.id.tc_num_seen);
    }
}
