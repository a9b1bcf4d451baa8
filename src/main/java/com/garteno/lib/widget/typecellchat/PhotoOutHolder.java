/*
 * Caches the views of a sent photo row. It has the same fields and ids as PhotoInHolder, plus
 * download, open, share and a sending indicator. It extends BaseChatHolder rather than
 * BaseInChatHolder, so it gets none of the parts that are only in the received-row base.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

/**
 * Photo row of the user's own messages. Bound by ChatMessageAdapter.
 */
public class PhotoOutHolder extends BaseChatHolder {
    public ConstraintLayout contentLayout;
    public ViewGroup thumbnailContainer;
    public ImageView photo;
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
     * The first ten lookups match PhotoInHolder id for id, which lets the adapter bind the common
     * photo parts the same way for both directions.
     */
    public PhotoOutHolder(View itemView) {
        super(itemView);
        contentLayout = itemView.findViewById(R.id.constraint);
        thumbnailContainer = itemView.findViewById(R.id.vg_photo_thumbnail);
        photo = itemView.findViewById(R.id.tc_photo_msg);
        progressBar = itemView.findViewById(R.id.tc_progress_photo);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        errorView = itemView.findViewById(R.id.tc_errorView);
        forwardButton = itemView.findViewById(R.id.tc_forward_photo);
        progressContainer = itemView.findViewById(R.id.viewLoading);
        saveButton = itemView.findViewById(R.id.tv_save_clouddisk);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        // sendingView (vg_loading) and progressContainer (viewLoading) are two different views, so
        // hiding one leaves the other as it was.
        downloadButton = itemView.findViewById(R.id.tc_img_actionClick);
        openButton = itemView.findViewById(R.id.tv_open_in);
        shareButton = itemView.findViewById(R.id.share_any);
        sendingView = itemView.findViewById(R.id.vg_loading);
    }
}
