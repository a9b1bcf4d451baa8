/*
 * Looks up a board item's time, seen-count, title, container and announcement views by ID once, so
 * binding code can use the public fields.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class BoardViewHolder extends BaseChatViewHolder {
    public TextView timeText;
    public TextView numSeenText;
    public ViewGroup boardItem;
    public TextView titleText;
    public ViewGroup announcementContainer;
    public BoardViewHolder(View itemView) {
        super(itemView);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        numSeenText = itemView.findViewById(R.id.tc_num_seen);
        titleText = itemView.findViewById(R.id.tv_content_title_board);
        boardItem = itemView.findViewById(R.id.tc_item_board);
        // findViewById returns null when the layout lacks the ID, and the field then stays null.
        announcementContainer = itemView.findViewById(R.id.vg_board_is_announcement);
    }
}
