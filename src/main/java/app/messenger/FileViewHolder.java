/*
 * Looks up the six views of one file-list row once, when the holder is made, so binding a row only
 * sets their contents. The fields are public and final for the adapter to fill.
 */
package app.messenger;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

/** Row of the board's file list (layout cell_board_file_list_fragment). */
public class FileViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView nameText;
    public final TextView ownerText;
    public final TextView dateText;
    public final TextView sizeText;
    public final ImageView actionView;

    public FileViewHolder(View itemView) {
        super(itemView);
        // Each id must be in the row's layout; findViewById returns null for a missing one, and
        // that field then stays null.
        icon = itemView.findViewById(R.id.imv_board_file_icon);
        nameText = itemView.findViewById(R.id.tv_board_file_name);
        ownerText = itemView.findViewById(R.id.tv_board_file_owner);
        dateText = itemView.findViewById(R.id.tv_board_file_date);
        sizeText = itemView.findViewById(R.id.tv_board_file_size);
        actionView = itemView.findViewById(R.id.imv_board_file_action);
    }
}
