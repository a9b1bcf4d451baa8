/*
 * Holds the views of an outgoing link row: the same preview, text, time, read-count and bookmark
 * views as the incoming row. It adds an error group, a loading group with a cancel button, and a
 * resend icon for delivery state. It extends BaseChatHolder, so no avatar or sender name is
 * present.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.miraria.bravotalk.R;

/**
 * Link preview row of the user's own messages. Bound by ChatMessageAdapter.
 */
public class LinkOutHolder extends BaseChatHolder {
    public ConstraintLayout rootLayout;
    public ViewGroup linkUrlContainer;
    public TextView linkTitle;
    public ImageView linkImage;
    public AutoLinkTextView linkText;
    public TextView timeText;
    public TextView numSeen;
    public ViewGroup errorView;
    public ViewGroup loadingView;
    public View cancelButton;
    public ImageView resendIcon;
    public ImageView bookmarkIcon;

    public LinkOutHolder(View itemView) {
        super(itemView);
        // The field is typed as ConstraintLayout, so the view with this id must be one, or the
        // assignment fails with a ClassCastException at run time.
        rootLayout = itemView.findViewById(R.id.constraint);
        linkUrlContainer = itemView.findViewById(R.id.tc_item_link_url);
        linkTitle = itemView.findViewById(R.id.tc_title_link);
        linkImage = itemView.findViewById(R.id.tc_img_link);
        linkText = itemView.findViewById(R.id.tc_textchat_link);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        errorView = itemView.findViewById(R.id.tc_errorView);
        loadingView = itemView.findViewById(R.id.vg_loading);
        cancelButton = itemView.findViewById(R.id.ic_cancel);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
