/*
 * Caches the views of a photo-message cell: the photo, footer time, seen count, a progress ring,
 * forward, cancel and bookmark icons, loading, error and thumbnail groups, and a constraint layout
 * for the content. Each explicit cast throws ClassCastException at construction if the layout
 * supplies a different view class under that id.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class PhotoChatViewHolder extends UserChatViewHolder2 {
    public ImageView photoView;
    public TextView footerTime;
    public DonutProgress photoProgress;
    public ImageView forwardButton;
    public TextView seenCount;
    public ImageView cancelButton;
    public ViewGroup loadingView, errorView;

    public ViewGroup thumbnailView;
    public ImageView bookmarkIcon;
    public ConstraintLayout contentLayout;

    public PhotoChatViewHolder(View itemView) {
        super(itemView);

        photoView = (ImageView) itemView.findViewById(R.id.tc_photo_msg);
        footerTime = (TextView) itemView.findViewById(R.id.tc_footer_time);
        photoProgress = (DonutProgress) itemView.findViewById(R.id.tc_progress_photo);
        forwardButton = (ImageView) itemView.findViewById(R.id.tc_forward_photo);
        seenCount = (TextView) itemView.findViewById(R.id.tc_num_seen);
        cancelButton = (ImageView) itemView.findViewById(R.id.ic_cancel);
        // The loading and error groups use the ids viewLoading and tc_icerrorView. These differ
        // from the vg_loading and tc_errorView ids that the file holders use, so layouts are not
        // interchangeable.
        loadingView = (ViewGroup) itemView.findViewById(R.id.viewLoading);
        errorView = (ViewGroup) itemView.findViewById(R.id.tc_icerrorView);
        ViewGroup actionView = itemView.findViewById(R.id.tc_img_actionClick);
        thumbnailView = itemView.findViewById(R.id.vg_photo_thumbnail);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        contentLayout = itemView.findViewById(R.id.constraint);
    }
}
