/*
 * Caches the views of a received video row: the player view, the preview image with its play icon
 * and duration, the download progress, and the bookmark, error, forward and save controls with the
 * footer time. The lookups run once, after BaseInChatHolder's.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

/**
 * Video row of a received message. Bound by ChatMessageAdapter.
 */
public class VideoInHolder extends BaseInChatHolder {
    public ViewGroup videoContainer;
    public VideoPlayerView videoView;
    public ImageView thumbnailImage;
    public ImageView playIcon;
    public TextView durationText;
    public ViewGroup infoContainer;
    public DonutProgress progressBar;
    public ImageView bookmarkIcon;
    public ViewGroup errorView;
    public ImageView forwardButton;
    public ViewGroup progressContainer;
    public View saveButton;
    public TextView timeText;

    /**
     * Unlike the photo and record holders, the error view comes from tc_vg_errorView, not
     * tc_errorView. The loading group, save button, bookmark and footer time ids are still shared
     * with those holders.
     */
    public VideoInHolder(View itemView) {
        super(itemView);
        videoContainer = itemView.findViewById(R.id.vg_video_view);
        // The view under tc_video_msg has to be a VideoPlayerView from the video_player_manager
        // library, or this assignment throws.
        videoView = itemView.findViewById(R.id.tc_video_msg);
        thumbnailImage = itemView.findViewById(R.id.tc_video_imgReview);
        playIcon = itemView.findViewById(R.id.tc_video_ic_play);
        durationText = itemView.findViewById(R.id.tc_video_duraion);
        infoContainer = itemView.findViewById(R.id.vg_video_thumbnail);
        progressBar = itemView.findViewById(R.id.tc_progress_video);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        errorView = itemView.findViewById(R.id.tc_vg_errorView);
        forwardButton = itemView.findViewById(R.id.tc_forward_video);
        progressContainer = itemView.findViewById(R.id.viewLoading);
        saveButton = itemView.findViewById(R.id.tv_save_clouddisk);
        timeText = itemView.findViewById(R.id.tc_footer_time);
    }
}
