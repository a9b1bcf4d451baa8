/*
 * Caches the views of a link-preview chat row: the URL container, title, preview image and
 * auto-linked text, plus the footer time, seen count and the send-state views for error, remove,
 * resend and sending. The base class resolves the header first. Every other field is looked up
 * once here by ID and is null when the inflated layout lacks that ID.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miraria.bravotalk.R;

public class LinkChatViewHolder extends BaseChatViewHolder {
    public ViewGroup linkUrlContainer;
    public TextView linkTitle;
    public ImageView linkImage;
    public TextView footerTime;
    public TextView numSeen;
    public ViewGroup errorView;
    public ImageView removeIcon;
    public ImageView resendIcon;
    public ImageView sendingIcon;
    public ImageView bookmarkIcon;
    public AutoLinkTextView linkText;
    public ConstraintLayout rootLayout;

    public LinkChatViewHolder(View itemView) {
        super(itemView);

        linkUrlContainer = itemView.findViewById(R.id.tc_item_link_url);
        linkTitle = itemView.findViewById(R.id.tc_title_link);
        linkImage = itemView.findViewById(R.id.tc_img_link);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        errorView = itemView.findViewById(R.id.tc_errorView);
        removeIcon = itemView.findViewById(R.id.ic_remove);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        // tc_textchat_link holds the message text as an AutoLinkTextView, and UserLinkViewHolder
        // looks up the same ID for rows that also show an avatar and name.
        linkText = itemView.findViewById(R.id.tc_textchat_link);
        rootLayout = itemView.findViewById(R.id.constraint);
    }
}
