/*
 * Holds the views of one image list item so binding needs no repeated lookups. The constructor
 * finds the thumbnail, action container, bookmark icon and constraint layout in itemView by
 * resource id and keeps them in public fields.
 */
package app.messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;

public class ImageItemViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup actionContainer;
    public ImageView bookmark;
    public ConstraintLayout constraintLayout;
    public ImageView thumbnail;

    /**
     * findViewById returns null when the layout lacks an id, so a field can be null. A view of
     * another type throws ClassCastException at its cast.
     */
    public ImageItemViewHolder(View itemView) {
        super(itemView);
        this.thumbnail = (ImageView) itemView.findViewById(R.id.fl_item_image_img);
        DonutProgress donutProgress = (DonutProgress) itemView.findViewById(R.id.fl_item_image_progress);
        this.actionContainer = (ViewGroup) itemView.findViewById(R.id.fl_item_image_action_vg);
        ViewGroup viewGroup = (ViewGroup) itemView.findViewById(R.id.fl_item_image_root_vg);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.fl_item_image_error);
        this.bookmark = (ImageView) itemView.findViewById(R.id.tc_bookmark);
        this.constraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint);
    }
}
