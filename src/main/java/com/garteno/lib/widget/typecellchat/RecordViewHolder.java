/*
 * Finds a voice-record cell's container, icon, duration and time texts, cancel icon, progress ring
 * and loading layer by ID, after MediaChatViewHolder's constructor has run.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class RecordViewHolder extends MediaChatViewHolder {
    public ViewGroup recordItem;
    public ImageView recordIcon;
    public TextView durationText;
    public TextView timeText;
    public ImageView cancelIcon;
    public DonutProgress progress;
    public ViewGroup loadingView;

    public RecordViewHolder(View itemView) {
        super(itemView);
        // These lookups use the same IDs as UserRecordViewHolder. A field stays null when the
        // layout lacks its ID.
        recordItem = itemView.findViewById(R.id.wp_item_record);
        recordIcon = itemView.findViewById(R.id.ic_record);
        durationText = itemView.findViewById(R.id.duration_record);
        timeText = itemView.findViewById(R.id.footer_time);
        cancelIcon = itemView.findViewById(R.id.ic_cancel);
        progress = itemView.findViewById(R.id.progress_record);
        loadingView = itemView.findViewById(R.id.vgLoading);
    }




}
