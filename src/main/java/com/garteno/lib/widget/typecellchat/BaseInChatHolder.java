/*
 * Adds the sender's name container, avatar and name label on top of BaseChatHolder, so every
 * incoming holder that extends it gets them along with the read-count label. Each field is null
 * when the layout lacks that id.
 */
package com.garteno.lib.widget.typecellchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.miraria.bravotalk.R;

/**
 * Base of the rows of received messages: adds the sender's name area and avatar.
 */
public class BaseInChatHolder extends BaseChatHolder {
    public ViewGroup nameContainer;
    public ImageView avatar;
    public TextView nameText;

    public BaseInChatHolder(View itemView) {
        super(itemView);
        nameContainer = itemView.findViewById(R.id.viewNameUser);
        avatar = itemView.findViewById(R.id.tc_avatar);
        nameText = itemView.findViewById(R.id.tc_name_user);
    }
}
