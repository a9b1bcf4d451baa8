/*
 * Holds the views of one board post row: its linked title, the comment button and count, a
 * view-all link, and the author header with avatar, name, time and an option icon.
 */
package app.messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;

public class BoardViewHolder extends RecyclerView.ViewHolder {
    public AutoLinkTextView title;
    public ViewGroup commentButton;
    public ViewGroup container;
    public TextView commentCount, viewAllButton;
    public ImageView avatar;
    public TextView username, timeType;
    public ImageView option;
    /**
     * Each lookup runs once here so binding code can read the public fields directly; an id
     * missing from the inflated layout leaves its field null.
     */
    public BoardViewHolder(View view){
        super(view);
        title = view.findViewById(R.id.tv_board_title_contain);
        commentButton = view.findViewById(R.id.btn_board_comment);
        container = view.findViewById(R.id.vg_item_board_container);
        commentCount = view.findViewById(R.id.tv_board_count_comment);
        viewAllButton = view.findViewById(R.id.tv_item_board_view_all);
        avatar = view.findViewById(R.id.imv_board_header_avatar);
        username = view.findViewById(R.id.tv_board_header_username);
        timeType = view.findViewById(R.id.tv_board_header_time_type);
        option = view.findViewById(R.id.imv_board_header_option);
    }
}
