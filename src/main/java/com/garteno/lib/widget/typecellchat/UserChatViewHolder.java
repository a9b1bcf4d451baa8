/*
 * Adds the sender's avatar, name and name container, looked up by ID once, to a media chat cell.
 * The photo and record user holders extend it.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class UserChatViewHolder extends MediaChatViewHolder {
    public ViewGroup userNameContainer;/*姓名显示部分布局*/
    public RoundedImageView userAvatar;/*用户头像*/
    public TextView userName;/*用户姓名*/

    public UserChatViewHolder(View itemView) {
        super(itemView);
        userNameContainer = itemView.findViewById(R.id.wp_item_viewNameUser);
        userAvatar = itemView.findViewById(R.id.wp_item_avatar_user);
        userName = itemView.findViewById(R.id.wp_item_name_user);
    }
}
