/*
 * Feeds a RecyclerView with one row per MessageGroup album, showing its label, a count and a
 * thumbnail loaded with Glide. The caller hands albums to setAlbums, which copies them into the
 * adapter's own list and refreshes the view. onBindViewHolder then reads that list by position,
 * and a tap on a row passes its album to the listener given to setListener. The showVideo flag
 * picks which of the album's two lists supplies the count.
 */
package app.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miraria.bravotalk.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {


    class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView albumName;
        TextView count;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imv_thumbnail_album);
            albumName = itemView.findViewById(R.id.tv_name_album);
            count = itemView.findViewById(R.id.tv_count);
            itemView.findViewById(R.id.line_bottom_album);
        }
    }

    /**
     * Starts empty and is filled only by copying in setAlbums, so later changes to the caller's
     * Vector don't reach the adapter.
     */
    private ArrayList<MessageGroup> albums = new ArrayList<>();

    private Context context;
    private AlbumAdapter.OnAlbumClickListener listener;
    private LayoutInflater inflater;
    private boolean showVideo;

    public AlbumAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return albums != null ? albums.size() : 0;
    }

    public void setListener(OnAlbumClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.kb_cell_list_gallery_media_chooser, parent, false);
        return new AlbumViewHolder(view);
    }

    /**
     * A null argument just empties the list; either way the whole data set is reported changed, so
     * every visible row rebinds.
     */
    public void setAlbums(Vector<MessageGroup> albums) {
        this.albums.clear();
        if (albums != null) {
            this.albums.addAll(albums);
        }
        notifyDataSetChanged();
    }

    /**
     * Doesn't notify the adapter, so rows already on screen keep their old count until they are
     * rebound.
     */
    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        final MessageGroup album = albums.get(position);
        // A null entry returns early, leaving the recycled row showing whatever it held before.
        if (album == null) {
            return;
        }

        holder.albumName.setText(album.getLabel());
        // Shows one less than the size of the chosen list: attachments when showVideo is set,
        // items otherwise; a list of 5 shows 4, and an empty one shows -1.
        holder.count.setText(String.format(Locale.ENGLISH,
                "%d", (showVideo ? album.getAttachments() : album.getItems()).size() - 1));
        // The thumbnail source is the album's note value, loaded asynchronously into the reused
        // ImageView.
        Glide.with(context)
                .load(album.getNote())
                .into(holder.thumbnail);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read at click time, so a listener set after binding still
                // receives taps.
                if (listener != null) {
                    listener.onAlbumClick(album);
                }
            }
        });
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public interface OnAlbumClickListener {
        void onAlbumClick(MessageGroup album);
    }
}
