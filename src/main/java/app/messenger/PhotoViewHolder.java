/*
 * Holds the four views of one board photo cell, looked up by id once when the holder is made so
 * binding need not search the layout again. A view whose id is not in the inflated layout is null
 * here.
 */
package app.messenger;

import android.view.View;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

/** Cell of the board's photo grid (layout fl_grid_item_image). */
public class PhotoViewHolder extends RecyclerView.ViewHolder {
    public final ConstraintLayout layout;
    public final ImageView image;
    public final View overlay;
    public final TextView badge;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.vg_board_photo);
        image = itemView.findViewById(R.id.imv_board_photo);
        overlay = itemView.findViewById(R.id.v_board_photo_overlay);
        badge = itemView.findViewById(R.id.tv_board_photo_badge);
    }
}
