/*
 * Caches the views of a sent text row, including the icons for removing, resending and sending
 * that the adapter switches between as the send state changes. The lookups run once, after
 * BaseChatHolder's.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Text row of the user's own messages, with the send-state icons. Bound by ChatMessageAdapter.
 */
public class TextOutHolder extends BaseChatHolder {
    public ViewGroup messageRoot;
    public ViewGroup viewAllContainer;
    public AutoLinkTextView messageText;
    public TextView statusText;
    public TextView numSeen;
    public ViewGroup loadingView;
    public ImageView bookmarkIcon;
    public ImageView removeIcon;
    public ImageView resendIcon;
    public ImageView sendingIcon;

    public TextOutHolder(View itemView) {
        super(itemView);
        messageRoot = itemView.findViewById(R.id.tc_item_text);
        viewAllContainer = itemView.findViewById(R.id.vg_tc_chat_view_all);
        messageText = itemView.findViewById(R.id.tc_txt_msg);
        // Despite its name, statusText is the footer time view (tc_footer_time), the same id the
        // other holders store as timeText.
        statusText = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        // Despite its name, loadingView is the tc_errorView group, the id the media holders store
        // as errorView.
        loadingView = itemView.findViewById(R.id.tc_errorView);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        // The three state icons are separate views, so showing one state means hiding the other
        // two by hand.
        removeIcon = itemView.findViewById(R.id.ic_remove);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
    }
}
