/*
 * Emoji row for a message with sender details: it adds the emoji image, emoji text, their
 * containers, the footer time and the seen count to the inherited header, avatar and name.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class UserEmojiViewHolder extends UserChatViewHolder2 {
    public ImageView emojiImage;
    public TextView footerTime;
    public TextView numSeen;
    public ViewGroup thumbnailContainer;
    public ViewGroup messageContainer;
    public AutoLinkTextView emojiText;

    /**
     * Unlike EmojiMessageViewHolder, it looks up no error, remove, resend or sending views, so
     * this layout does not need those IDs.
     */
    public UserEmojiViewHolder(View itemView) {
        super(itemView);

        emojiImage = itemView.findViewById(R.id.tc_emoji_img);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        thumbnailContainer = itemView.findViewById(R.id.vg_emoji_thumbnail);
        messageContainer = itemView.findViewById(R.id.vg_emoji_msg_text);
        emojiText = itemView.findViewById(R.id.tc_emoji_text);
    }
}
