/*
 * Holds the same board views as the incoming row, but is built on BaseChatHolder. This outgoing
 * row therefore has the read-count label and no avatar or sender name, and all fields are found by
 * id once at creation.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Board post row of the user's own messages. Bound by ChatMessageAdapter.
 */
public class BoardOutHolder extends BaseChatHolder {
    public ViewGroup boardItem;
    public TextView titleText;
    public ViewGroup noticeIcon;
    public TextView timeText;

    public BoardOutHolder(View itemView) {
        super(itemView);
        boardItem = itemView.findViewById(R.id.tc_item_board);
        titleText = itemView.findViewById(R.id.tv_content_title_board);
        noticeIcon = itemView.findViewById(R.id.vg_board_is_announcement);
        timeText = itemView.findViewById(R.id.tc_footer_time);
    }
}
