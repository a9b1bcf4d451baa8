/*
 * Caches the views of a voice-record cell: container, record icon, duration text, footer time,
 * seen count, cancel, error, forward and bookmark icons, a progress ring and a loading group. All
 * lookups run once, when the holder is built.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class RecordChatViewHolder extends UserChatViewHolder2 {
    public ViewGroup recordItem;
    public ImageView recordIcon;
    public TextView durationText;
    public TextView footerTime;
    public TextView seenCount;
    public ImageView cancelButton;
    public ImageView errorIcon;
    public ImageView forwardButton;
    public DonutProgress recordProgress;
    public ImageView bookmarkIcon;
    public ViewGroup loadingView;
    public RecordChatViewHolder(View itemView) {
        super(itemView);

        recordItem = itemView.findViewById(R.id.tc_item_record);
        recordIcon = itemView.findViewById(R.id.tc_ic_record);
        ImageView seekBar = itemView.findViewById(R.id.tc_seekbar_record);
        durationText = itemView.findViewById(R.id.tc_duration_record);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        seenCount = itemView.findViewById(R.id.tc_num_seen);
        cancelButton = itemView.findViewById(R.id.ic_cancel);
        errorIcon = itemView.findViewById(R.id.tc_ic_error);
        // The forward button has its own id, tc_item_record_forward. The error icon uses
        // tc_ic_error, the same id VideoChatViewHolder reads.
        forwardButton = itemView.findViewById(R.id.tc_item_record_forward);
        recordProgress = itemView.findViewById(R.id.tc_progress_record);
        loadingView = itemView.findViewById(R.id.viewLoading);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
