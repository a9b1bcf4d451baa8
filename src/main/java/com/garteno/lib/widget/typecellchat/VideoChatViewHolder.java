/*
 * Caches the views of a video-message cell on a BaseChatViewHolder base: the player view, footer
 * time, seen count, progress ring, action and play-icon groups, preview image and duration text.
 * It also holds forward, sending, error, remove, resend and bookmark icons and an error group. The
 * fields are filled once in the constructor and then read by binding code on each bind.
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

public class VideoChatViewHolder extends BaseChatViewHolder {
    public VideoPlayerView videoView;
    public TextView footerTime;
    public DonutProgress videoProgress;

    /**
     * forwardIcon is the same view that VideoChatAltViewHolder calls forwardButton; both are taken
     * from tc_forward_video.
     */
    public ImageView forwardIcon, sendingIcon, errorIcon, removeIcon, resendIcon, bookmarkIcon;
    public TextView seenCount;
    public ImageView cancelButton;
    public ViewGroup loadingView;

    public ViewGroup actionView;
    public ViewGroup playIcon,playIconContainer;

    public ImageView reviewImage;
    public TextView durationText;

    public ViewGroup errorView;


    public VideoChatViewHolder(View itemView) {
        super(itemView);

        videoView = (VideoPlayerView) itemView.findViewById(R.id.tc_video_msg);
        footerTime = (TextView) itemView.findViewById(R.id.tc_footer_time);
        videoProgress = (DonutProgress) itemView.findViewById(R.id.tc_progress_video);
        forwardIcon = (ImageView) itemView.findViewById(R.id.tc_forward_video);
        seenCount = (TextView) itemView.findViewById(R.id.tc_num_seen);
        cancelButton = (ImageView) itemView.findViewById(R.id.ic_cancel);
        loadingView = (ViewGroup) itemView.findViewById(R.id.viewLoading);
        // tc_ic_error is the error icon id shared with RecordChatViewHolder. The error group below
        // uses a separate id, tc_vg_errorView.
        errorIcon = (ImageView) itemView.findViewById(R.id.tc_ic_error);
        actionView = (ViewGroup) itemView.findViewById(R.id.tc_video_actionClick);
        playIcon = (ViewGroup) itemView.findViewById(R.id.tc_video_ic_play);
        playIconContainer = (ViewGroup) itemView.findViewById(R.id.vg_play_icon);
        ViewGroup thumbnail = itemView.findViewById(R.id.vg_video_thumbnail);
        reviewImage = itemView.findViewById(R.id.tc_video_imgReview);
        durationText = (TextView) itemView.findViewById(R.id.tc_video_duraion);
        RoundedImageView noFileReview = (RoundedImageView) itemView.findViewById(R.id.tc_video_noFileReview);
        // The remove, resend and sending icons use the same ids as FileChatAltViewHolder, so
        // status handling for either holder addresses these views by identical ids.
        removeIcon = itemView.findViewById(R.id.ic_remove);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        errorView = itemView.findViewById(R.id.tc_vg_errorView);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
