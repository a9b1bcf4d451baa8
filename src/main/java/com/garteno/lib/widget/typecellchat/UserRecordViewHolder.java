/*
 * Combines the user chat cell's avatar and name views with the same voice-record views that
 * RecordViewHolder looks up, each found once by ID.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class UserRecordViewHolder extends UserChatViewHolder {
    public ViewGroup recordItem;/*语音整体布局*/
    public ImageView recordIcon;/*音频图标*/
    public TextView durationText;/*音频时长显示*/
    public TextView timeText;/*发送时间*/
    public ImageView cancelIcon;/*取消按钮*/
    public DonutProgress progress;/*进度显示*/
    public ViewGroup loadingView;/*加载时布局显示*/

    public UserRecordViewHolder(View itemView) {
        // The user avatar and name fields are bound by the superclass before this point. These IDs
        // must exist in the layout, or the matching fields stay null.
        super(itemView);
        recordItem = itemView.findViewById(R.id.wp_item_record);
        recordIcon = itemView.findViewById(R.id.ic_record);
        durationText = itemView.findViewById(R.id.duration_record);
        timeText = itemView.findViewById(R.id.footer_time);
        cancelIcon = itemView.findViewById(R.id.ic_cancel);
        progress = itemView.findViewById(R.id.progress_record);
        loadingView = itemView.findViewById(R.id.vgLoading);
    }




}
