/*
 * Caches the two child views a RecyclerView adapter binds for each item, found once in the
 * constructor so rebinding a recycled row skips repeated findViewById calls.
 */
package app.messenger;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

public class AttachmentViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public ConstraintLayout constraintLayout;

    public AttachmentViewHolder(View view){
        super(view);

        imageView = (ImageView) view.findViewById(R.id.imv_board_attachment_image);
        constraintLayout = (ConstraintLayout) view.findViewById(R.id.constraint);
    }
}
