/*
 * Link-preview row with the sender's avatar and name. It inherits those and the header from
 * UserChatViewHolder2, then caches the link container, title, image, auto-linked text, footer
 * time, seen count, bookmark and root ConstraintLayout.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miraria.bravotalk.R;

public class UserLinkViewHolder extends UserChatViewHolder2 {
    public ViewGroup linkUrlContainer;
    public TextView linkTitle;
    public ImageView linkImage;
    public TextView footerTime;
    public TextView numSeen;
    public AutoLinkTextView linkText;
    public ImageView bookmarkIcon;
    public ConstraintLayout rootLayout;

    /**
     * Looks up the same link IDs as LinkChatViewHolder but none of the send-state views.
     */
    public UserLinkViewHolder(View itemView) {
        super(itemView);

        linkUrlContainer = itemView.findViewById(R.id.tc_item_link_url);
        linkTitle = itemView.findViewById(R.id.tc_title_link);
        linkImage = itemView.findViewById(R.id.tc_img_link);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        linkText = itemView.findViewById(R.id.tc_textchat_link);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        rootLayout = itemView.findViewById(R.id.constraint);
    }
}
