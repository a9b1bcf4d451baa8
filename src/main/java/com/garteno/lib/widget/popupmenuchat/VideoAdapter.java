/*
 * Mirrors the photo grid for MediaItem rows: its own copy of the list feeds a RecyclerView, and
 * Glide loads each video's path as a thumbnail. The selection lives only in the static list
 * SelectedMediaStore.videos, so it survives rebinds and adapter instances. Each click updates that
 * list before notifying the optional picker listener and then the menu callback; the item object
 * itself is not marked.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;

import java.util.ArrayList;

import app.messenger.MediaItem;

/**
 * Grid of the device's videos in the chat's video picker. The first cell is the "choose video" tile
 * (an item whose type is a drawable id): it asks for the camera with onVideoDone. A tap on a video
 * toggles it in SelectedMediaStore.videos and reports the change.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.CellHolder> {
    private final Context context;
    private final RequestManager requestManager;
    private final ChatPopupMenu.ChatMenuCallback menuCallback;
    private final ChatPopupMenu.VideoPickerListener pickerListener;
    private final ArrayList<MediaItem> items = new ArrayList<>();

    public VideoAdapter(Context context, RequestManager requestManager, ChatPopupMenu.ChatMenuCallback menuCallback,
                        ChatPopupMenu.VideoPickerListener pickerListener) {
        this.context = context;
        this.requestManager = requestManager;
        this.menuCallback = menuCallback;
        this.pickerListener = pickerListener;
    }

    public void setItems(ArrayList<MediaItem> data) {
        items.clear();
        // A null list clears the grid rather than failing.
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CellHolder(LayoutInflater.from(context).inflate(R.layout.kb_cell_grid_media_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CellHolder holder, int position) {
        final MediaItem item = items.get(position);
        // The item itself decides whether its cell is the action tile; the tile shows the drawable
        // from getResId and never carries a check mark.
        final boolean tile = item.isActionTile();
        if (tile) {
            holder.image.setImageResource(item.getResId());
            holder.check.setVisibility(View.GONE);
        } else {
            requestManager.load(item.getPath()).centerCrop().placeholder(R.drawable.fl_placeholder_bg).into(holder.image);
            // The check mark is rebuilt from the shared list on every bind because recycled
            // holders keep whatever state they showed last.
            holder.check.setVisibility(indexOf(item) >= 0 ? View.VISIBLE : View.GONE);
        }
        // Set again on each bind so the click acts on the item and holder of this binding, not of
        // an earlier row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tile) {
                    if (pickerListener != null) pickerListener.onVideoDone();
                    return;
                }
                // A match by path means the tap deselects, and removing at that index keeps the
                // rest of the list in order. No match appends, so repeated taps alternate add and
                // remove.
                int index = indexOf(item);
                boolean added = index < 0;
                if (added) {
                    SelectedMediaStore.videos.add(item);
                } else {
                    SelectedMediaStore.videos.remove(index);
                }
                holder.check.setVisibility(added ? View.VISIBLE : View.GONE);
                if (pickerListener != null) pickerListener.onVideoChecked(added, item);
                if (menuCallback != null) menuCallback.onVideoItemChecked(added, item);
            }
        });
    }

    private static int indexOf(MediaItem item) {
        // Entries with a null path are skipped; only an equal non-null path counts as a match.
        for (int i = 0; i < SelectedMediaStore.videos.size(); i++) {
            String path = SelectedMediaStore.videos.get(i).getPath();
            if (path != null && path.equals(item.getPath())) {
                return i;
            }
        }
        return -1;
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View check;

        CellHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.kb_grid_media_image);
            check = itemView.findViewById(R.id.kb_grid_media_check);
        }
    }
}
