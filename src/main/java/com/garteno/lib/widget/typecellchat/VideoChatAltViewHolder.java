/*
 * Caches the views of a video-message cell: the VideoPlayerView, footer time, seen count, progress
 * ring, forward, cancel, bookmark and error icons, click and play-icon groups, a preview image and
 * duration text. It extends UserChatViewHolder2, while VideoChatViewHolder covers the same cell on
 * BaseChatViewHolder with extra remove, resend, sending and error-group views.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class VideoChatAltViewHolder extends UserChatViewHolder2 {
    public VideoPlayerView videoView;
    public TextView footerTime;
    public DonutProgress videoProgress;
    public ImageView forwardButton, bookmarkIcon;
    public TextView seenCount;
    public ImageView cancelButton;
    public ViewGroup loadingView ;

    public ViewGroup actionView;
    public ViewGroup playIcon,playIconContainer;
    public ImageView errorIcon ;
    public ImageView reviewImage;
    public TextView durationText;

    public VideoChatAltViewHolder(View itemView) {
        super(itemView);

        // The casts make construction fail with ClassCastException if the layout puts another view
        // class under these ids, for example a plain ImageView under tc_video_msg.
        videoView = (VideoPlayerView) itemView.findViewById(R.id.tc_video_msg);
        footerTime = (TextView) itemView.findViewById(R.id.tc_footer_time);
        videoProgress = (DonutProgress) itemView.findViewById(R.id.tc_progress_video);
        forwardButton = (ImageView) itemView.findViewById(R.id.tc_forward_video);
        seenCount = (TextView) itemView.findViewById(R.id.tc_num_seen);
        cancelButton = (ImageView) itemView.findViewById(R.id.ic_cancel);
        loadingView = (ViewGroup) itemView.findViewById(R.id.viewLoading);
        // The error icon here comes from tc_error, whereas VideoChatViewHolder reads tc_ic_error.
        errorIcon = (ImageView) itemView.findViewById(R.id.tc_error);
        actionView = (ViewGroup) itemView.findViewById(R.id.tc_video_actionClick);
        playIcon = (ViewGroup) itemView.findViewById(R.id.tc_video_ic_play);
        playIconContainer = (ViewGroup) itemView.findViewById(R.id.vg_play_icon);
        ViewGroup thumbnail = itemView.findViewById(R.id.vg_video_thumbnail);
        reviewImage = itemView.findViewById(R.id.tc_video_imgReview);
        // tc_video_duraion is the id as the layout spells it. Renaming it in the layout requires
        // changing both video holders.
        durationText = (TextView) itemView.findViewById(R.id.tc_video_duraion);
        RoundedImageView noFileReview = (RoundedImageView) itemView.findViewById(R.id.tc_video_noFileReview);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
