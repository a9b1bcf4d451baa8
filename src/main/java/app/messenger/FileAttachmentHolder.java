/*
 * RecyclerView view holder for one attachment row. Its constructor looks up the row's six child
 * views once and keeps them in final fields, so the row can be bound later without repeated
 * findViewById calls.
 */
package app.messenger;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

/**
 * Row of a board post's file attachment (layout cell_board_item_attach_file): thumbnail or type
 * icon, name, size, transfer progress, the download/cancel action and the remove button used
 * while writing.
 */
public class FileAttachmentHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;
    public final TextView nameText;
    public final TextView sizeText;
    public final ProgressBar progressBar;
    public final ImageView actionView;
    public final ImageView deleteButton;

    public FileAttachmentHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id absent from the inflated layout, so these fields are
        // non-null only when the row uses the layout holding these ids.
        thumbnail = itemView.findViewById(R.id.imv_board_file_thumb);
        nameText = itemView.findViewById(R.id.tv_board_file_name);
        sizeText = itemView.findViewById(R.id.tv_board_file_size);
        progressBar = itemView.findViewById(R.id.progress_board_file);
        actionView = itemView.findViewById(R.id.imv_board_file_action);
        deleteButton = itemView.findViewById(R.id.imv_board_file_delete);
    }
}
