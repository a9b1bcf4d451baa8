/*
 * Caches the views of a file-message cell: name, type icon, size, footer time, seen count, a donut
 * progress ring, and the forward, remove, resend, cancel, sending and bookmark icons. Compared
 * with FileChatViewHolder, it extends BaseChatViewHolder and adds separate remove, resend and
 * sending icons and a second error group.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class FileChatAltViewHolder extends BaseChatViewHolder {
    public ViewGroup fileItem;
    public TextView fileName;
    public ImageView fileTypeIcon;
    public TextView footerTime;
    public DonutProgress fileProgress;
    public ImageView forwardButton, removeIcon, resendIcon, sendingIcon, bookmarkIcon;
    public TextView seenCount;
    public TextView fileSize;
    /**
     * errorView and errorContainer are different views. errorView comes from vg_error, while
     * errorContainer comes from tc_errorView, the id that FileChatViewHolder uses for its own
     * errorView.
     */
    public ViewGroup loadingView, errorContainer, errorView, fileControl;
    public ImageView cancelButton;

    public FileChatAltViewHolder(View itemView) {
        super(itemView);

        fileItem = itemView.findViewById(R.id.tc_item_file);
        fileName = itemView.findViewById(R.id.tc_name_file);
        fileTypeIcon = itemView.findViewById(R.id.tc_img_filetype);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        fileProgress = itemView.findViewById(R.id.tc_progress_file);
        forwardButton = itemView.findViewById(R.id.tc_forward_file);
        seenCount = itemView.findViewById(R.id.tc_num_seen);
        fileSize = itemView.findViewById(R.id.tc_size_file);
        errorView = itemView.findViewById(R.id.vg_error);
        loadingView = itemView.findViewById(R.id.vg_loading);
        // The remove, resend and sending icons have no counterpart in FileChatViewHolder. Any of
        // them is null when the inflated layout lacks its id.
        removeIcon = itemView.findViewById(R.id.ic_remove);
        resendIcon = itemView.findViewById(R.id.ic_resend);
        cancelButton = itemView.findViewById(R.id.ic_cancel);
        sendingIcon = itemView.findViewById(R.id.ic_sending);
        errorContainer = itemView.findViewById(R.id.tc_errorView);
        fileControl = itemView.findViewById(R.id.vg_file_control);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
