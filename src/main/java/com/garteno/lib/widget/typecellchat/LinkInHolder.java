/*
 * Caches the views of an incoming link row: the ConstraintLayout root, the URL preview group with
 * title and image, and the AutoLinkTextView carrying the message text. It also holds the footer
 * time, read count and bookmark icon, on top of the sender views of BaseInChatHolder.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.miraria.bravotalk.R;

/**
 * Link preview row of a received message. Bound by ChatMessageAdapter.
 */
public class LinkInHolder extends BaseInChatHolder {
    public ConstraintLayout rootLayout;
    public ViewGroup linkUrlContainer;
    public TextView linkTitle;
    public ImageView linkImage;
    public AutoLinkTextView linkText;
    public TextView timeText;
    public TextView numSeen;
    public ImageView bookmarkIcon;

    public LinkInHolder(View itemView) {
        super(itemView);
        rootLayout = itemView.findViewById(R.id.constraint);
        linkUrlContainer = itemView.findViewById(R.id.tc_item_link_url);
        linkTitle = itemView.findViewById(R.id.tc_title_link);
        linkImage = itemView.findViewById(R.id.tc_img_link);
        linkText = itemView.findViewById(R.id.tc_textchat_link);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        // Uses the same id as numSeenText from BaseChatHolder, so both fields resolve to one view.
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
