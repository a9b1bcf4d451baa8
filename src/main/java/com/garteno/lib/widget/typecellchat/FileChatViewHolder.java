/*
 * Caches the views of a file-message cell for binding: container, name, type icon, size, footer
 * time, seen count, donut progress, forward and cancel icons, loading, control and error groups,
 * and a bookmark icon. Every field is resolved once in the constructor from the item view.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class FileChatViewHolder extends UserChatViewHolder2 {
    public ViewGroup fileItem;
    public TextView fileName;
    public ImageView fileTypeIcon;
    public TextView footerTime;
    public DonutProgress fileProgress;
    public ImageView forwardButton;
    public TextView seenCount;
    public TextView fileSize;
    public ViewGroup loadingView;
    public ViewGroup fileControl;
    public ImageView cancelButton;
    public ViewGroup errorView;
    public ImageView bookmarkIcon;

    public FileChatViewHolder(View itemView) {
        super(itemView);

        fileItem = itemView.findViewById(R.id.tc_item_file);
        fileName = itemView.findViewById(R.id.tc_name_file);
        fileTypeIcon = itemView.findViewById(R.id.tc_img_filetype);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        fileProgress = itemView.findViewById(R.id.tc_progress_file);
        forwardButton = itemView.findViewById(R.id.tc_forward_file);
        seenCount = itemView.findViewById(R.id.tc_num_seen);
        fileSize = itemView.findViewById(R.id.tc_size_file);
        loadingView = itemView.findViewById(R.id.vg_loading);
        cancelButton = itemView.findViewById(R.id.ic_cancel);
        // errorView here is taken from tc_errorView. Code shared with FileChatAltViewHolder must
        // therefore match it against that holder's errorContainer, not its errorView.
        errorView = itemView.findViewById(R.id.tc_errorView);
        fileControl = itemView.findViewById(R.id.vg_file_control);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
