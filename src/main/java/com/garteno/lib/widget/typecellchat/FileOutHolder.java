/*
 * Holds the views of an outgoing file row: everything the incoming file row has, plus download,
 * open, share and sending views. It extends BaseChatHolder rather than BaseInChatHolder, so there
 * is no avatar or sender name but there is the read-count label. All fields are filled once in the
 * constructor.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

/**
 * File row of the user's own messages. Bound by ChatMessageAdapter.
 */
public class FileOutHolder extends BaseChatHolder {
    public ViewGroup fileRoot;
    public ImageView fileIcon;
    public TextView fileName;
    public TextView fileSize;
    public DonutProgress progressBar;
    public ImageView bookmarkIcon;
    public ViewGroup errorView;
    public ImageView forwardButton;
    public ViewGroup progressContainer;
    public View saveButton;
    public TextView timeText;
    public View downloadButton;
    public View openButton;
    public View shareButton;
    public View sendingView;

    public FileOutHolder(View itemView) {
        super(itemView);
        fileRoot = itemView.findViewById(R.id.tc_item_file);
        fileIcon = itemView.findViewById(R.id.tc_img_filetype);
        fileName = itemView.findViewById(R.id.tc_name_file);
        fileSize = itemView.findViewById(R.id.tc_size_file);
        progressBar = itemView.findViewById(R.id.tc_progress_file);
        bookmarkIcon = itemView.findViewById(R.id.tc_bookmark);
        errorView = itemView.findViewById(R.id.tc_errorView);
        forwardButton = itemView.findViewById(R.id.tc_forward_file);
        progressContainer = itemView.findViewById(R.id.viewLoading);
        saveButton = itemView.findViewById(R.id.tv_save_clouddisk);
        timeText = itemView.findViewById(R.id.tc_footer_time);
        // These action views are typed as plain View, so the layout may use any view class for
        // them. Binding code can only use View members on them, such as visibility and clicks,
        // without a cast.
        downloadButton = itemView.findViewById(R.id.tc_img_actionClick);
        openButton = itemView.findViewById(R.id.tv_open_in);
        shareButton = itemView.findViewById(R.id.share_any);
        sendingView = itemView.findViewById(R.id.vg_loading);
    }
}
