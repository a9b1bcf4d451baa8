/*
 * A RecyclerView adapter that shows photos from a list of file paths. Each photo loads through
 * Glide with shared thumbnail options, and each cell's image ratio is set from that file.
 * addPhotos appends paths and clearPhotos empties the list, and both refresh the whole list. A tap
 * on a cell reports the full path list and the position. A tap on the remove icon reports that one
 * path and position. Both reach an optional listener set with setOnItemClickListener.
 */
package app.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.ImageHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {
    private OnItemClickListener listener;
    /**
     * One scratch ConstraintSet is shared by all binds. It is cloned from each cell's layout
     * before use, so constraints from one cell do not carry into another.
     */
    private ConstraintSet constraintSet = new ConstraintSet();
    private LayoutInflater inflater;
    private ArrayList<String> photoPaths = new ArrayList();
    private RequestManager requestManager;
    /**
     * Built once so every bind reuses the same placeholder, centre crop, no animation and size
     * override.
     */
    private ImageOptions options;

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup clickArea;
        public ConstraintLayout constraintLayout;
        public RoundedImageView photoImage;
        public ImageView removeButton;

        PhotoViewHolder(View view) {
            super(view);
            this.photoImage = (RoundedImageView) view.findViewById(R.id.kb_preview_photo_img);
            this.constraintLayout = (ConstraintLayout) view.findViewById(R.id.constraint);
            this.removeButton = (ImageView) view.findViewById(R.id.kb_ic_minus_item_media);
            ImageView kb_preview_video_img = (ImageView) view.findViewById(R.id.kb_preview_video_img);
            this.clickArea = (ViewGroup) view.findViewById(R.id.tc_img_actionClick);
        }
    }

    public interface OnItemClickListener {
        void onAllPhotosClicked(ArrayList<String> arrayList, int i);

        void onPhotoClicked(String str, int i);
    }

    public PhotoGridAdapter(Context context, RequestManager glide) {
        this.requestManager = glide;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // The thumbnail size from ImageHelper becomes the fixed override size for every request.
        int i = ImageHelper.getThumbnailSize(context);
        this.options = new ImageOptions().placeholder(R.drawable.fl_placeholder_bg).centerCrop().dontAnimate().override(i);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.photoPaths == null ? 0 : this.photoPaths.size();
    }

    /**
     * Returns the adapter's own list, not a copy. A caller that changes it must notify the adapter
     * for the grid to update.
     */
    public ArrayList<String> getPhotoPaths() {
        return this.photoPaths;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    @NonNull
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new PhotoViewHolder(this.inflater.inflate(R.layout.cell_create_patient_photo, viewGroup, false));
    }

    /**
     * Clones the cell's current constraints and sets the image's dimension ratio to the string
     * BitmapUtils computes for this file. It then applies the constraints back so the image takes
     * the photo's shape.
     */
    private void applyRatio(ConstraintLayout constraintLayout, ImageView imageView, String str) {
        String imageAspectRatio = BitmapUtils.getImageAspectRatio(str, false);
        this.constraintSet.clone(constraintLayout);
        this.constraintSet.setDimensionRatio(imageView.getId(), imageAspectRatio);
        this.constraintSet.applyTo(constraintLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhotoViewHolder photoViewHolder, final int i) {
        final String str = (String) this.photoPaths.get(i);
        // Null entries are skipped, and the holder is not updated for them.
        if (str != null) {
            photoViewHolder.constraintLayout.setVisibility(View.VISIBLE);
            applyRatio(photoViewHolder.constraintLayout, photoViewHolder.photoImage, str);
            this.requestManager.load(str).apply(this.options).into(photoViewHolder.photoImage);
            // Both listeners capture this bind's path and position. They are set again on every
            // bind, which replaces the ones left by an earlier use of a recycled holder.
            photoViewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener stays null until setOnItemClickListener is called, and taps are
                    // ignored until then.
                    if (PhotoGridAdapter.this.listener != null) {
                        PhotoGridAdapter.this.listener.onAllPhotosClicked(PhotoGridAdapter.this.photoPaths, i);
                    }
                }
            });
            photoViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhotoGridAdapter.this.listener != null) {
                        // The remove icon reports through onPhotoClicked with this cell's path and
                        // position.
                        PhotoGridAdapter.this.listener.onPhotoClicked(str, i);
                    }
                }
            });
        }
    }

    /**
     * Paths are appended and duplicates are kept. A null list adds nothing but still triggers a
     * full refresh.
     */
    public void addPhotos(List<String> list) {
        if (list != null) {
            this.photoPaths.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clearPhotos() {
        this.photoPaths.clear();
        notifyDataSetChanged();
    }
}
