/*
 * Finds a photo message row's views by ID once, in the constructor, and exposes them as public
 * fields to the code that binds photo messages. The views include the image, time and seen-count
 * texts, a progress ring, error and loading layers, and status and action icons. The superclass
 * constructor runs first, so its own setup is complete before these lookups.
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
 * 照片视图持有类
 *
 */
public class PhotoMessageViewHolder extends BaseChatViewHolder {
    public ImageView photo;/*图片显示*/
    public TextView timeText;/*发送时间显示*/
    public DonutProgress progress;/*上传下载进度显示*/

    /**
     * The error layer and the separate container for error icons. Like every field here, each one
     * stays null if the inflated layout lacks its ID.
     */
    public ViewGroup errorView;
    public ViewGroup iconErrorContainer;

    public ViewGroup loadingView;

    public ViewGroup thumbnailContainer;
    public ImageView forwardIcon;/*转发图标*/
    public TextView numSeenText;/*已读数显示*/

    public ImageView bookmarkIcon;/*书签*/
    public ImageView sendingIcon;/*发送状态*/
    public ImageView resendIcon;/*重新发送*/
    public ImageView removeIcon;/*移除操作*/
    public ImageView cancelButton;/*取消*/
    /**
     * Found by the ID constraint, the same ID the other photo holders use for their content
     * layout.
     */
    public ConstraintLayout contentLayout;

    public PhotoMessageViewHolder(View itemView) {
        super(itemView);
        photo = itemView.findViewById(R.id.tc_photo_msg);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        progress = itemView.findViewById(R.id.tc_progress_photo);
        forwardIcon = itemView.findViewById(R.id.tc_forward_photo);
        numSeenText = itemView.findViewById(R.id.tc_num_seen);
        errorView = itemView.findViewById(R.id.tc_errorView);
        thumbnailContainer = itemView.findViewById(R.id.vg_photo_thumbnail);
        removeIcon = itemView.findViewById(R.id.ic_remove);
        cancelButton = itemView.findViewById(R.id.ic_cancel);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        iconErrorContainer = itemView.findViewById(R.id.tc_icerrorView);
        ViewGroup actionClick = itemView.findViewById(R.id.tc_img_actionClick);
        loadingView = itemView.findViewById(R.id.viewLoading);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        contentLayout = itemView.findViewById(R.id.constraint);
    }

}
