/*
 * Shows the locally picked photos as fixed square cells, each an image with a small remove button
 * in its top end corner. The adapter keeps its own path list but never removes from it on a tap.
 * The remove button only reports the path and index to the listener, so the listener must change
 * the list, through getPhotos or setPhotos, and redraw. A tap on the image passes a copy of the
 * list and the tapped index, for a preview.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Strip of the photos picked for a new patient report (local file paths); each one has a remove
 * button that tells the listener which photo and position to drop, and a tap on a photo asks the
 * listener for its preview.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {

    /** Told when the remove button of a photo is tapped, or a photo itself (for its preview). */
    public interface OnRemoveListener {
        void onPhotoRemoved(String photoUri, int position);

        void notifyPhotoListChanged(ArrayList<String> photos, int position);
    }

    private final Context context;
    private final RequestManager requestManager;
    /**
     * Live list: getPhotos returns this same object, so outside edits change what the adapter
     * shows once it is notified.
     */
    private final List<String> photos = new ArrayList<>();
    private OnRemoveListener onRemoveListener;

    public PhotoAdapter(Context context, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        this.onRemoveListener = listener;
    }

    /** The picked photos; the owner may change the list and then notify. */
    public List<String> getPhotos() {
        // No copy is made: after changing the returned list the caller must call a notify method,
        // or the view and the list disagree.
        return photos;
    }

    public void setPhotos(List<String> paths) {
        photos.clear();
        if (paths != null) {
            photos.addAll(paths);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        photos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 80 dp in pixels; at density 2.0 that is 160 px, and the remove button below is a quarter
        // of it, 40 px.
        int size = (int) (80 * context.getResources().getDisplayMetrics().density);
        FrameLayout cell = new FrameLayout(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        // These margins are raw pixels, not dp, so they do not scale with density.
        params.setMargins(4, 4, 4, 4);
        cell.setLayoutParams(params);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(imageView, new FrameLayout.LayoutParams(size, size));
        TextView remove = new TextView(context);
        remove.setText("\u00D7");
        remove.setTextColor(Color.WHITE);
        // A translucent black background keeps the white sign readable over any photo.
        remove.setBackgroundColor(0x99000000);
        remove.setGravity(Gravity.CENTER);
        int button = size / 4;
        cell.addView(remove, new FrameLayout.LayoutParams(button, button, Gravity.TOP | Gravity.END));
        return new PhotoHolder(cell, imageView, remove);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhotoHolder holder, int position) {
        // Paths are local files, loaded through Glide from a File, unlike the server paths of
        // PatientPhotoAdapter.
        requestManager.load(new File(photos.get(position))).into(holder.imageView);
        holder.imageView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (onRemoveListener != null && pos != RecyclerView.NO_POSITION) {
                onRemoveListener.notifyPhotoListChanged(new ArrayList<>(photos), pos);
            }
        });
        // Only reports the tap; the photo stays in the list until the listener removes it and
        // notifies the adapter.
        holder.removeView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (onRemoveListener != null && pos != RecyclerView.NO_POSITION) {
                // Reads the path at the current position, so it matches the row even after earlier
                // rows were removed.
                onRemoveListener.onPhotoRemoved(photos.get(pos), pos);
            }
        });
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView removeView;

        PhotoHolder(FrameLayout cell, ImageView imageView, TextView removeView) {
            super(cell);
            this.imageView = imageView;
            this.removeView = removeView;
        }
    }
}
