/*
 * Extends the avatar row of AvatarViewHolder for received files in history. It adds a file control
 * group, error group, footer time, file type icon and file name, each found once by id when the
 * holder is built.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

/**
 * History row of a received file.
 */
public class FileInViewHolder extends AvatarViewHolder {
    public ViewGroup fileControl;
    public ViewGroup errorView;
    public TextView footerTime;
    public ImageView fileIcon;
    public TextView fileName;

    public FileInViewHolder(View itemView) {
        super(itemView);
        fileControl = itemView.findViewById(R.id.vg_file_control);
        errorView = itemView.findViewById(R.id.tc_errorView);
        footerTime = itemView.findViewById(R.id.tc_footer_time);
        fileIcon = itemView.findViewById(R.id.tc_img_filetype);
        fileName = itemView.findViewById(R.id.tc_name_file);
    }
}
