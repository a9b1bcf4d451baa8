/*
 * Caches the views of a sent voice-record row. It has the fields and ids of RecordInHolder plus
 * download, open, share and a sending indicator, and it extends BaseChatHolder, so it shares no
 * lookups with the received-row base.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

/**
 * Voice record row of the user's own messages. Bound by ChatMessageAdapter.
 */
public class RecordOutHolder extends BaseChatHolder {
    public ViewGroup recordRoot;
    public ImageView playIcon;
    public TextView durationText;
    public DonutProgress progressBar;
    public ImageView bookmarkIcon;
    public ViewGroup errorView;
    public ImageView forwardButton;
    public ViewGroup progressContainer;
    public View saveButton;
    public TextView timeText;
    public View downloadButton;
    public View openButton;
    public View shareButton;
    public View sendingView;

    /**
     * The lookups up to timeText are identical to RecordInHolder. The last four ids are the same
     * ones the sent photo and video holders use, so the send and action handling can address them
     * in the same way.
     */
    public RecordOutHolder(View itemView) {
        super(itemView);
        recordRoot = itemView.findViewById(R.id.tc_item_record);
        playIcon = itemView.findViewById(R.id.tc_ic_record);
        durationText = itemView.findViewById(R.id.tc_duration_record);
        progressBar = itemView.findViewById(R.id.tc_progress_record);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        errorView = itemView.findViewById(R.id.tc_errorView);
        forwardButton = itemView.findViewById(R.id.tc_item_record_forward);
        progressContainer = itemView.findViewById(R.id.viewLoading);
        saveButton = itemView.findViewById(R.id.tv_save_clouddisk);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        // sendingView (vg_loading) is separate from progressContainer (viewLoading), so each one's
        // visibility has to be set on its own.
        downloadButton = itemView.findViewById(R.id.tc_img_actionClick);
        openButton = itemView.findViewById(R.id.tv_open_in);
        shareButton = itemView.findViewById(R.id.share_any);
        sendingView = itemView.findViewById(R.id.vg_loading);
    }
}
