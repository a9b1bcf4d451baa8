/*
 * Caches the views of a voice message row: the record container and icon, the duration text, a
 * DonutProgress ring with a loading view, the footer time and seen count, and state icons for
 * error, remove, cancel, resend, forward, sending and bookmark. The header comes from
 * BaseChatViewHolder. Each remaining field is then resolved once by ID in the inflated item.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

/**
 * A item in chat body that contains record icon, duration and record seek bar(progress
 * view)
 */
public class VoiceRecordViewHolder extends BaseChatViewHolder {
    public ViewGroup recordContainer;
    public ImageView recordIcon;
    public TextView durationText;
    public TextView footerTime;
    public TextView numSeen;
    public ViewGroup errorView;
    public ImageView removeIcon;
    public ImageView cancelIcon;
    public ImageView resendIcon;
    public ImageView forwardIcon;
    public ImageView sendingIcon;
    public ImageView errorIcon;
    public DonutProgress recordProgress;
    public ViewGroup loadingView;
    public ImageView bookmarkIcon;

    public VoiceRecordViewHolder(View itemView) {
        super(itemView);
        recordContainer = itemView.findViewById(R.id.tc_item_record);
        recordIcon = itemView.findViewById(R.id.tc_ic_record);
        ImageView seekBar = itemView.findViewById(R.id.tc_seekbar_record);
        durationText = itemView.findViewById(R.id.tc_duration_record);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        numSeen = itemView.findViewById(R.id.tc_num_seen);
        errorView = itemView.findViewById(R.id.tc_errorView);
        removeIcon = itemView.findViewById(R.id.ic_remove);
        cancelIcon = itemView.findViewById(R.id.ic_cancel);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        // The forward icon uses tc_item_record_forward, not the wp_item_ic_forward ID that
        // MediaChatViewHolder looks up.
        forwardIcon = itemView.findViewById(R.id.tc_item_record_forward);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        // errorIcon (tc_ic_error) is a separate view from errorView (tc_errorView), so a voice row
        // has both an error icon and an error area to toggle.
        errorIcon = itemView.findViewById(R.id.tc_ic_error);
        recordProgress = itemView.findViewById(R.id.tc_progress_record);
        loadingView = itemView.findViewById(R.id.viewLoading);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
