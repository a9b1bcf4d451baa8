/*
 * Feeds a RecyclerView of chat media previews from one of two lists, chosen by the selectionMode
 * flag that both getItemCount and onBindViewHolder read. Normal mode shows photo suggestions and
 * selection mode shows selected video items. setMediaItems and setSelectedItems each replace a
 * list's contents and trigger a full refresh. Binding loads each item's path through the Glide
 * request manager with shared options. Taps and remove buttons report back through
 * PreviewListener, and the remove buttons also delete the item from the SelectedMediaStore lists.
 */
package app.messenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.ImageHelper;
import com.garteno.lib.widget.popupmenuchat.SelectedMediaStore;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class MediaPreviewAdapter extends RecyclerView.Adapter<MediaPreviewAdapter.PreviewViewHolder> {
    private LayoutInflater inflater;
    /**
     * Single ConstraintSet reused by applyRatio on every bind; each clone replaces whatever
     * constraints it held from the previous row.
     */
    private ConstraintSet constraintSet;
    private com.bumptech.glide.RequestManager requestManager;
    private ImageOptions options;
    private PreviewListener listener;
    /**
     * Photo items, shown when selectionMode is false.
     */
    private ArrayList<PlaceSuggestion> mediaItems;
    /**
     * Video items, shown when selectionMode is true.
     */
    private ArrayList<MediaItem> selectionItems;
    /**
     * Picks which list drives the count and binding; false until setSelectionMode is called.
     */
    private boolean selectionMode;

    public MediaPreviewAdapter(Context context, com.bumptech.glide.RequestManager requestManager) {
        this.mediaItems = new ArrayList<>();
        this.selectionItems = new ArrayList<>();
        this.constraintSet = new ConstraintSet();
        this.requestManager = requestManager;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int previewWidth = ImageHelper.getPreviewWidth(context);
        // Shared load options: a placeholder while loading, center crop, no fade-in, and a decode
        // size bounded by the preview width from ImageHelper.
        this.options = new ImageOptions().placeholder(R.drawable.fl_placeholder_bg).centerCrop().dontAnimate().override(previewWidth);
    }

    @Override
    public int getItemCount() {
        // The count must follow the same flag as onBindViewHolder, or get would index the other
        // list past its end.
        if (selectionMode) {
            return selectionItems != null ? selectionItems.size() : 0;
        }

        return mediaItems != null ? mediaItems.size() : 0;
    }

    /**
     * Copies the items rather than keeping the caller's list, so later changes to that list only
     * reach the adapter when it is set again; null just clears.
     */
    public void setSelectedItems(List<MediaItem> items) {
        selectionItems.clear();
        if (items != null) {
            selectionItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cell_preview_media_chat, parent, false);
        return new PreviewViewHolder(view);
    }

    /**
     * Only stores the flag and triggers no refresh, so the rows redraw on the next
     * setSelectedItems, setMediaItems or clearItems call.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Makes the photo cell follow the image's proportions: BitmapUtils gives a ratio string for
     * the file at path, which is set as imageView's dimension ratio on top of constraintLayout's
     * current constraints.
     */
    private void applyRatio(ConstraintLayout constraintLayout, ImageView imageView, String path) {
        String aspectRatio = BitmapUtils.getImageAspectRatio(path, false);
        constraintSet.clone(constraintLayout);
        constraintSet.setDimensionRatio(imageView.getId(), aspectRatio);
        constraintSet.applyTo(constraintLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewViewHolder holder, @SuppressLint("RecyclerView") int position) {
        if (selectionMode) {
            MediaItem item = selectionItems.get(position);

            if (item != null) {
                // Holders are recycled, so both visibilities are set on every bind: selection rows
                // hide the photo layout and show the video preview.
                holder.container.setVisibility(View.GONE);
                holder.videoPreview.setVisibility(View.VISIBLE);

                requestManager.load(item.getPath())
                        .apply(options)
                        .into(holder.videoView);

                holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemSelected(item.getPath());
                        }
                    }
                });
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The item is removed from the shared video selection only when a
                            // listener is set, and onSelectedRemoved then lets the owner refresh.
                            SelectedMediaStore.videos.remove(item);
                            listener.onSelectedRemoved();
                        }
                    }
                });
            }
        } else {
            PlaceSuggestion item = mediaItems.get(position);

            if (item != null) {
                holder.container.setVisibility(View.VISIBLE);
                holder.videoPreview.setVisibility(View.GONE);

                // The ratio is reset on each bind, so a recycled cell does not keep the previous
                // photo's proportions.
                applyRatio(holder.container, holder.photoView, item.getPath());

                requestManager.load(item.getPath())
                        .apply(options)
                        .into(holder.photoView);

                holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is checked again at tap time, so taps after a switch to
                        // selection mode do nothing. The position captured at bind time is passed
                        // with the whole photo list; for example, tapping the third row reports
                        // index 2.
                        if (!selectionMode && listener != null) {
                            listener.onMediaClicked(mediaItems, position);
                        }
                    }
                });

                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Removes this photo from the shared image selection, then calls
                            // onRemoveAll, not onSelectedRemoved.
                            SelectedMediaStore.images.remove(item);
                            listener.onRemoveAll();
                        }
                    }
                });
            }
        }
    }

    public void setMediaItems(List<PlaceSuggestion> items) {
        mediaItems.clear();
        if (items != null) {
            mediaItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties both lists whatever the mode, so getItemCount returns 0 afterwards.
     */
    public void clearItems() {
        mediaItems.clear();
        selectionItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Callbacks from preview rows: onItemSelected for a tapped video path, onMediaClicked for a
     * tapped photo, and the two remove callbacks after the matching SelectedMediaStore entry is
     * deleted.
     */
    public interface PreviewListener {
        void onItemSelected(String path);

        void onMediaClicked(ArrayList<PlaceSuggestion> items, int currentPosition);

        void onRemoveAll();

        void onSelectedRemoved();
    }

    /**
     * Holds both the photo layout and the video preview of a cell; onBindViewHolder shows one and
     * hides the other.
     */
    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView photoView;
        public ImageView removeButton;
        public ImageView videoView;
        public ViewGroup videoPreview;
        public ViewGroup actionContainer;

        public ConstraintLayout container;

        PreviewViewHolder(View itemView) {
            super(itemView);
            photoView = (RoundedImageView) itemView.findViewById(R.id.kb_preview_photo_img);
            container = itemView.findViewById(R.id.constraint);
            removeButton = (ImageView) itemView.findViewById(R.id.kb_ic_minus_item_media);

            videoPreview = (ViewGroup) itemView.findViewById(R.id.vg_video_preview);
            videoView = (ImageView) itemView.findViewById(R.id.kb_preview_video_img);
            actionContainer = (ViewGroup) itemView.findViewById(R.id.tc_img_actionClick);
        }
    }
}
