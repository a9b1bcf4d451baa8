/*
 * Caches the views of a row in a file list: container, preview image, name, time, size, progress
 * ring, error icon and bookmark icon. It extends RecyclerView.ViewHolder directly rather than any
 * chat holder base class.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class FileListViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup fileItem;
    public ImageView fileImage;
    public TextView fileName;
    public TextView timeText;
    public TextView fileSize;
    public DonutProgress fileProgress;
    public ImageView errorIcon;
    public ImageView bookmarkIcon;
    public FileListViewHolder(View itemView) {
        super(itemView);

        fileItem = itemView.findViewById(R.id.fl_item_file_vg);
        fileImage = itemView.findViewById(R.id.fl_item_file_img);
        fileName = itemView.findViewById(R.id.fl_item_file_name);
        timeText = itemView.findViewById(R.id.fl_item_file_time);
        fileSize = itemView.findViewById(R.id.fl_item_file_size);
        fileProgress = itemView.findViewById(R.id.fl_item_file_progress);
        errorIcon = itemView.findViewById(R.id.fl_item_file_error);
        // The bookmark icon uses the chat cell id tc_bookmark, unlike the fl_item_file_ ids above,
        // so the row layout must define that id as well.
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
    }
}
