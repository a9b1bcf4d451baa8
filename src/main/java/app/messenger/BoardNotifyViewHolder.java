/*
 * Row holder for a board notification list: the constructor looks up the container, title, info,
 * comment-count and attachment views once from the inflated row, so binding code can set them
 * directly through the public fields.
 */
package app.messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

public class BoardNotifyViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup itemContainer;
    public TextView titleView;
    public TextView infoView;
    public TextView commentCountView;
    public ImageView attachView;

    public BoardNotifyViewHolder(View itemView) {
        super(itemView);

        // Each lookup yields null when the inflated row has no view with that id.
        itemContainer = itemView.findViewById(R.id.vg_board_notify_item);
        titleView = itemView.findViewById(R.id.tv_title_board_noti);
        infoView = itemView.findViewById(R.id.imv_info_board_noti);
        commentCountView = itemView.findViewById(R.id.imv_comment_count_board_noti);
        attachView = itemView.findViewById(R.id.imv_attach_file_board_noti);


    }
}
