/*
 * Shows media files as a grid of square thumbnails, one per StringFlag whose value is a file path
 * and whose flag marks it as selected. A tap toggles selection, but only when a SelectionGate is
 * set, and the gate may veto the change. A long press opens the file in an outside viewer as image
 * or video, depending on videoMode. setItems replaces the contents and redraws the whole grid.
 */
package app.messenger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaChooserAdapter extends RecyclerView.Adapter<MediaChooserAdapter.MediaItemViewHolder>
{
    private SelectionGate selectionGate;
    private Context context;
    private List<StringFlag> items;
    private android.view.LayoutInflater inflater;
    private boolean videoMode;

    class MediaItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ViewGroup checkedView;
        MediaItemViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(ViewIds.imageViewFromMediaChooserGridItemRowView);
            checkedView  = (ViewGroup) view.findViewById(ViewIds.checkedViewFromMediaChooserGridItemRowView);
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
            // Each thumbnail is forced to a square half the screen width, so a 1080 px wide screen
            // gives 540 x 540 cells; the same params go on the check overlay so it covers the
            // thumbnail exactly.
            fl.width = screenWidth / 2;
            fl.height = screenWidth / 2;
            thumbnail.setLayoutParams(fl);
            checkedView.setLayoutParams(fl);

        }
    }
    private ImageOptions options;
    private int screenWidth;

    public MediaChooserAdapter(Context context)
    {
        this.context = context;
        inflater = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int thumbSize = UiUtils.getThumbnailSize(context);

        // Glide applies these options when binding, so each thumbnail shows the placeholder until
        // it loads and is decoded at the thumbnail size.
        options = new ImageOptions().setPlaceholder(DrawableIds.fl_placeholder_bg).setSize(thumbSize);
        items = new ArrayList<StringFlag>();
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        new ArrayList<>();
    }

    public void setSelectionGate(SelectionGate selectionGate)
    {
        this.selectionGate = selectionGate;
    }

    public int getItemCount()
    {
        // Reports zero instead of failing when there is no list.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public MediaItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(LayoutIds.view_grid_item_media_chooser, parent, false);

        // setup the view
        return new MediaItemViewHolder(view);
    }

    public void setVideoMode(boolean videoMode)
    {
        this.videoMode = videoMode;
    }

    /**
     * The list is the adapter's own, but its StringFlag elements are the caller's objects, so flag
     * changes made by taps are visible to the caller; null just empties the grid.
     */
    public void setItems(List<StringFlag> items)
    {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void onBindViewHolder(@NonNull MediaItemViewHolder holder, int position) {
        final StringFlag item = items.get(position);

        // The flag as it was at bind time; the click handler flips from this captured value.
        final boolean wasChecked = item.flag;
        if (wasChecked)
            holder.checkedView.setVisibility(View.VISIBLE);
        else
            holder.checkedView.setVisibility(View.GONE);

        com.bumptech.glide.Glide.with(context).load(item.value).apply(options).into(holder.thumbnail);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionGate != null) {
                    // The flag is flipped first so the gate sees the proposed state; if the gate
                    // refuses, it is flipped back. For example, an unchecked item becomes true,
                    // the gate returns false, and it ends false again. The full redraw then
                    // rebinds every cell so overlays and captured values match the flags.
                    item.flag = !wasChecked;
                    if (!selectionGate.canSelect(item))
                        item.flag = !item.flag;
                    notifyDataSetChanged();
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openItem(item);
                // Returning true consumes the long press, so the click does not also fire.
                return true;
            }
        });
    }

    public void openItem(StringFlag item)
    {
        // The path is trimmed before it becomes a file Uri, and the MIME type is a wildcard chosen
        // by videoMode so any matching viewer can handle it.
        File f = new File(item.value.trim());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (videoMode)
            intent.setDataAndType(Uri.fromFile(f), "video/*");
        else
            intent.setDataAndType(Uri.fromFile(f), "image/*");
        context.startActivity(intent);
    }



    public long getItemId(int position) {
        return position;
    }

    /**
     * Called with the item already holding its proposed new flag; returning false rejects the
     * change.
     */
    public interface SelectionGate
    {
        boolean canSelect(StringFlag item);
    }
}
