/*
 * Base for rows that show the sender. After the header is found, it caches the name container, the
 * rounded avatar and the name text, which the emoji, link and text user holders inherit.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class UserChatViewHolder2 extends BaseChatViewHolder {
    public ViewGroup userNameContainer;
    public RoundedImageView avatar;
    public TextView userName;

    public UserChatViewHolder2(View itemView) {
        super(itemView);
        userNameContainer = itemView.findViewById(R.id.viewNameUser);
        avatar = itemView.findViewById(R.id.tc_avatar);
        userName = itemView.findViewById(R.id.tc_name_user);
    }
}
