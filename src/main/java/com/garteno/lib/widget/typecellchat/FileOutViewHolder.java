/*
 * Extends MessageViewHolder, without the avatar views, for sent files in history. It holds the
 * file control group, error container, footer time, file type icon and file name, found by id once
 * when the holder is built.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

/**
 * History row of a sent file.
 */
public class FileOutViewHolder extends MessageViewHolder {
    public ViewGroup fileControl;
    public ViewGroup errorContainer;
    public TextView footerTime;
    public ImageView fileIcon;
    public TextView fileName;

    public FileOutViewHolder(View itemView) {
        super(itemView);
        fileControl = itemView.findViewById(R.id.vg_file_control);
        errorContainer = itemView.findViewById(R.id.tc_errorView);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        fileIcon = itemView.findViewById(R.id.tc_img_filetype);
        fileName = itemView.findViewById(R.id.tc_name_file);
    }
}
