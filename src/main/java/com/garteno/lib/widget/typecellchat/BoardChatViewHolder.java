/*
 * Caches the child views of a board-post chat cell: the footer time, seen count, title, item
 * container and announcement group. Each one is resolved once by id in the constructor, so binding
 * code never searches the view tree again.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.bravotalk.R;

public class BoardChatViewHolder extends UserChatViewHolder2 {
    public TextView footerTime;
    public TextView seenCount;

    public TextView titleText;
    public ViewGroup boardItem;
    public ViewGroup announcementView;
    public BoardChatViewHolder(View itemView) {
        super(itemView);

        // Each lookup returns null when the inflated layout has no view with that id, and the
        // field then stays null for the life of the holder.
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        seenCount = itemView.findViewById(R.id.tc_num_seen);
        titleText = itemView.findViewById(R.id.tv_content_title_board);
        boardItem = itemView.findViewById(R.id.tc_item_board);
        announcementView = itemView.findViewById(R.id.vg_board_is_announcement);
    }
}
