/*
 * Caches the views of a file cell whose ids carry no tc_ prefix: container, name, type icon,
 * footer time, progress ring, size, loading group, cancel icon and error group. It extends
 * UserChatViewHolder, while WpFileItemViewHolder looks up the same ids on a MediaChatViewHolder
 * base.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class WpFileChatViewHolder extends UserChatViewHolder {
    public ViewGroup fileItem;
    public TextView fileName;
    public ImageView fileTypeIcon;
    public TextView footerTime;
    public DonutProgress fileProgress;
    public TextView fileSize;
    public ViewGroup loadingView;
    public ImageView cancelButton;
    public ViewGroup errorView;

    public WpFileChatViewHolder(View itemView) {
        super(itemView);

        fileItem = itemView.findViewById(R.id.wp_item_file);
        fileName = itemView.findViewById(R.id.name_file);
        fileTypeIcon = itemView.findViewById(R.id.img_filetype);
        // A missing id leaves its field null, so binding code must match the layout this holder is
        // created with.
        footerTime = itemView.findViewById(R.id.footer_time);
        fileProgress = itemView.findViewById(R.id.progress_file);
        fileSize = itemView.findViewById(R.id.size_file);
        loadingView = itemView.findViewById(R.id.vg_loading);
        cancelButton = itemView.findViewById(R.id.ic_cancel);
        errorView = itemView.findViewById(R.id.errorView);
        ViewGroup fileControl = itemView.findViewById(R.id.vg_file_control);
    }
}
