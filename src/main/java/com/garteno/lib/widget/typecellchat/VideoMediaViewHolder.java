/*
 * Caches the views of a video media row built on MediaChatViewHolder, so its header comes from
 * wp_header and it also has a forward icon. It holds the VideoPlayerView, a DonutProgress ring
 * with a cancel icon, the loading, error and action areas, a rounded play button, a thumbnail
 * image and a duration label, each resolved once by ID.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;
import com.garteno.lib.widget.typecellchat.RoundVideoView.RoundedFramlayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class VideoMediaViewHolder extends MediaChatViewHolder {
    public VideoPlayerView videoPlayer;
    public TextView footerTime;
    public DonutProgress videoProgress;
    public ImageView cancelIcon;
    public ViewGroup loadingView;
    public ViewGroup errorView;
    public ViewGroup actionView;
    public RoundedFramlayout playButton;
    public ImageView thumbnail;
    public TextView durationText;

    public VideoMediaViewHolder(View itemView) {
        super(itemView);
        videoPlayer = itemView.findViewById(R.id.wp_video_msg);
        footerTime = itemView.findViewById(R.id.footer_time);
        videoProgress = itemView.findViewById(R.id.progress_video);
        cancelIcon = itemView.findViewById(R.id.ic_cancel);
        loadingView = itemView.findViewById(R.id.viewLoading);
        errorView = itemView.findViewById(R.id.wp_icerrorView);
        actionView = itemView.findViewById(R.id.wp_video_actionClick);
        // The play button field is a RoundedFramlayout, so the view under this ID must be of that
        // type or the generic findViewById cast fails at runtime.
        playButton = itemView.findViewById(R.id.wp_video_ic_play);
        ViewGroup thumbnailContainer = itemView.findViewById(R.id.vg_video_thumbnail);
        thumbnail = itemView.findViewById(R.id.wp_video_imgReview);
        durationText = itemView.findViewById(R.id.wp_video_duraion);
        RoundedImageView noFileImage = itemView.findViewById(R.id.wp_video_noFileReview);
    }
}
