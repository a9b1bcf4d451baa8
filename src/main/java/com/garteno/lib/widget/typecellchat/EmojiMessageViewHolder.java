/*
 * Caches the views of an emoji chat message row so a row can be bound without repeated lookups.
 * The base constructor first resolves the header, then each field is found once by its ID in the
 * inflated item. A field stays null if the layout lacks that ID, since findViewById returns null
 * in that case.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class EmojiMessageViewHolder extends BaseChatViewHolder {
    public ImageView emojiImage;
    public TextView footerTime;
    public TextView numSeen;
    public ViewGroup errorView;
    public ViewGroup thumbnailContainer;
    public ImageView removeIcon;
    public ImageView resendIcon;
    public ImageView sendingIcon;
    public ViewGroup messageContainer;
    public AutoLinkTextView emojiText;

    public EmojiMessageViewHolder(View itemView) {
        super(itemView);
        emojiImage = itemView.findViewById(R.id.tc_emoji_img);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        // The error, remove, resend and sending views use the same IDs as the text, link and voice
        // message holders.
        errorView = itemView.findViewById(R.id.tc_errorView);
        thumbnailContainer = itemView.findViewById(R.id.vg_emoji_thumbnail);
        removeIcon = itemView.findViewById(R.id.ic_remove);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        messageContainer = itemView.findViewById(R.id.vg_emoji_msg_text);
        emojiText = itemView.findViewById(R.id.tc_emoji_text);
    }
}
