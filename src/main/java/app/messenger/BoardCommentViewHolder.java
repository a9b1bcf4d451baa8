/*
 * Holds the views of one board comment row in a RecyclerView list. Each view is looked up by id
 * once, when the holder is created, so binding code can set the avatar, username, time, divider
 * and comment text directly.
 */
package app.messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;

public class BoardCommentViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup commentContainer;
    public View divider;
    public AutoLinkTextView commentView;

    public ImageView avatarView;
    public TextView usernameView;
    public TextView timeTypeView;

    /**
     * itemView must contain every listed id, because findViewById returns null for an id it cannot
     * find.
     */
    public BoardCommentViewHolder(View itemView) {
        super(itemView);
        commentContainer = itemView.findViewById(R.id.vg_board_comment);
        divider = itemView.findViewById(R.id.v_devider);
        commentView = itemView.findViewById(R.id.tv_board_comment);
        avatarView = itemView.findViewById(R.id.imv_board_header_avatar);
        usernameView = itemView.findViewById(R.id.tv_board_header_username);
        timeTypeView = itemView.findViewById(R.id.tv_board_header_time_type);
    }
}
