/*
 * Feeds a RecyclerView grid from its own copy of a PlaceSuggestion list. Each photo is drawn with
 * Glide, and the checked state lives in the static list SelectedMediaStore.images, which outlives
 * the adapter. setItems replaces the rows and forces a full rebind. Each bind reads the check mark
 * back from that list. Each click changes the list first and then tells the two optional
 * listeners, picker listener before menu callback.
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

import app.messenger.PlaceSuggestion;

/**
 * Grid of the device's photos in the chat's photo picker. The first cell is the "choose photo" tile
 * (an item whose type is a drawable id): it asks for the camera with onPhotoDone. A tap on a photo
 * toggles it in SelectedMediaStore.images and reports the change.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.CellHolder> {
    private final Context context;
    private final RequestManager requestManager;
    private final ChatPopupMenu.ChatMenuCallback menuCallback;
    private final ChatPopupMenu.PhotoPickerListener pickerListener;
    private final ArrayList<PlaceSuggestion> items = new ArrayList<>();

    public PhotoAdapter(Context context, RequestManager requestManager, ChatPopupMenu.ChatMenuCallback menuCallback,
                        ChatPopupMenu.PhotoPickerListener pickerListener) {
        this.context = context;
        this.requestManager = requestManager;
        this.menuCallback = menuCallback;
        this.pickerListener = pickerListener;
    }

    public void setItems(ArrayList<PlaceSuggestion> data) {
        items.clear();
        // Null data is taken as an empty list, so the old rows are still cleared and the grid goes
        // blank.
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
        final PlaceSuggestion item = items.get(position);
        // The tile test needs both a null path and a type other than -1, because the type is then
        // used as a drawable id. A path-less item with type -1 goes to the Glide branch instead.
        final boolean tile = item.getDescription() == null && item.getType() != -1;
        if (tile) {
            holder.image.setImageResource(item.getType());
            holder.check.setVisibility(View.GONE);
        } else {
            requestManager.load(item.getDescription()).centerCrop().placeholder(R.drawable.fl_placeholder_bg).into(holder.image);
            // Recomputed from the store on every bind, since a recycled holder may still show the
            // check of the row it held before.
            holder.check.setVisibility(indexOf(item) >= 0 ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tile) {
                    if (pickerListener != null) pickerListener.onPhotoDone();
                    return;
                }
                // Toggle by path: with the store holding [a, b] and this item's path b, index is
                // 1, so b is removed and added is false. A path not found gives -1 and is
                // appended.
                int index = indexOf(item);
                boolean added = index < 0;
                if (added) {
                    SelectedMediaStore.images.add(item);
                } else {
                    SelectedMediaStore.images.remove(index);
                }
                item.setSelected(added);
                holder.check.setVisibility(added ? View.VISIBLE : View.GONE);
                if (pickerListener != null) pickerListener.onPhotoChecked(added, item);
                if (menuCallback != null) menuCallback.onPhotoItemChecked(added, item);
            }
        });
    }

    private static int indexOf(PlaceSuggestion item) {
        // Linear search by path; stored entries with a null path never match, and -1 means the
        // item is not selected.
        for (int i = 0; i < SelectedMediaStore.images.size(); i++) {
            String path = SelectedMediaStore.images.get(i).getDescription();
            if (path != null && path.equals(item.getDescription())) {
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
