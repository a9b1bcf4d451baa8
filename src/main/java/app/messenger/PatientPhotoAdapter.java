/*
 * Shows server-held report photos as a grid. setPhotos copies the path list into the adapter and
 * redraws, and onBindViewHolder turns each path into a full https address and loads it through
 * Glide into a plain ImageView cell. A tap passes a copy of the list, with the tapped index, to
 * the listener. The listener may be set or changed at any time, and taps are ignored while none is
 * set.
 */
package app.messenger;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid of a patient report's photos (their paths under the server's /ngw, as the server lists
 * them); a tap hands the whole list and the tapped position to the listener, for the preview.
 */
public class PatientPhotoAdapter extends RecyclerView.Adapter<PatientPhotoAdapter.PhotoHolder> {

    /** Told which photo was tapped. */
    public interface PhotoClickListener {
        void onPhotoSelected(List<String> urls, int position);
    }

    private final Context context;
    private final RequestManager requestManager;
    /**
     * Owned by the adapter and filled only by copying in setPhotos, so a caller's list is never
     * kept.
     */
    private final List<String> photos = new ArrayList<>();
    private PhotoClickListener listener;

    public PatientPhotoAdapter(Context context, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
    }

    public void setListener(PhotoClickListener listener) {
        this.listener = listener;
    }

    public void setPhotos(List<String> urls) {
        photos.clear();
        if (urls != null) {
            photos.addAll(urls);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Cells are a third of the list's measured width tall, e.g. 900 px wide gives 300 px
        // cells; before the list is measured the height falls back to MATCH_PARENT.
        int width = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() / 3 : ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new PhotoHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhotoHolder holder, int position) {
        // Joins https, the last used domain, /ngw and the stored path, so each stored path has to
        // begin with a slash.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw%s", "https://", SessionUtil.getLastDomain(context), photos.get(position));
        requestManager.load(url).into(holder.imageView);
        holder.imageView.setOnClickListener(v -> {
            // The position is read at tap time because rows may have moved since binding;
            // NO_POSITION means the row is leaving, and the tap is dropped.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                // A copy is passed so that a later setPhotos does not change the list the receiver
                // holds.
                listener.onPhotoSelected(new ArrayList<>(photos), pos);
            }
        });
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        PhotoHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
