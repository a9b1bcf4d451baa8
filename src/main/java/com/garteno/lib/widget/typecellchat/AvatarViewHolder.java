/*
 * Adds to MessageViewHolder the sender's avatar, name container and name label. They are looked up
 * once by id when the row is created, so binding code can reach them through these fields.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;

/**
 * History rows of received messages: adds the sender's avatar and name area.
 */
public class AvatarViewHolder extends MessageViewHolder {
    public ImageView avatar;
    public ViewGroup nameContainer;
    public TextView nameText;

    public AvatarViewHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.tc_avatar);
        nameContainer = itemView.findViewById(R.id.viewNameUser);
        nameText = itemView.findViewById(R.id.tc_name_user);
    }
}
