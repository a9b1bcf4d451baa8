/*
 * Shows SOP sub-category entries in a RecyclerView, each row with a name, date, size and an icon
 * chosen by entry type. updateItems replaces or extends the backing list and triggers a full
 * rebind. onBindViewHolder fills a row through the shared Glide RequestManager, loading photo
 * files as bitmaps from a server URL built from the stored server IP, room key and login key. Row
 * clicks go to the listener set with setListener, which is read at click time.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.sop119.SOPSubCategoryResponse;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.List;
import java.util.Locale;

public class SopSubCategoryAdapter extends RecyclerView.Adapter<SopSubCategoryAdapter.SopViewHolder> {
    private Context context;
    private List<SOPSubCategoryResponse.SubCategory> items;
    private com.bumptech.glide.RequestManager requestManager;
    private LayoutInflater inflater;
    private String serverIp;
    private String roomKey;
    private SubCategoryListener listener;
    private String loginKey;

    /**
     * The server IP is read once here; if the session has no server info, it stays null for the
     * adapter's lifetime.
     */
    public SopSubCategoryAdapter(Context context, com.bumptech.glide.RequestManager requestManager, String roomKey, String loginKey) {
        this.context = context;
        this.requestManager = requestManager;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ServerAddress serverAddress = SessionUtil.getServerInfo(context);
        if (serverAddress != null) {
            this.serverIp = serverAddress.getIp();
        }
        this.roomKey = roomKey;
        this.loginKey = loginKey;
        SessionUtil.getMailKey(context);
        SessionUtil.getSession(context);
        ImageOptions imageOption = new ImageOptions().errorDrawable(R.drawable.tc_bg_error_1).centerCrop().build();
    }

    @Override
    public int getItemCount() {
        // A null list, as after updateItems(null, false), shows an empty list rather than failing.
        return items != null ? items.size() : 0;
    }

    public void setListener(SubCategoryListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public SopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.cell_fireman_sop_sub_category, parent, false);
        SopViewHolder vh = new SopViewHolder(v);
        return vh;
    }

    /**
     * With append true and a list already held, the new entries are added into that same list
     * object, so a held list of 3 plus 2 new entries gives 5 rows. If nothing is held yet, the
     * given list is adopted as it is. With append false the list is replaced, and null is
     * accepted.
     */
    public void updateItems(List<SOPSubCategoryResponse.SubCategory> items1, boolean append) {
        if (append) {
            if (items == null) {
                items = items1;
            } else {
                if (items1 != null) {
                    items.addAll(items1);
                }
            }
        } else {
            items = items1;
        }
        // Every change rebinds all rows, since no item-range notification is sent.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final SopViewHolder holder, int position) {
        final SOPSubCategoryResponse.SubCategory subCategory = items.get(position);
        holder.nameView.setText(subCategory.getName());
        holder.dateView.setText(subCategory.getLast_modify());
        // Type strings are compared constant-first, so a null or unrecognised type matches no
        // branch and sets no icon.
        if ("file".equals(subCategory.getType())) {
            holder.sizeView.setVisibility(View.VISIBLE);
            if (subCategory.getFiles() != null) {
                holder.sizeView.setText(subCategory.getFiles().getFilesize());
                if (subCategory.getFiles().isIs_photo()) {
                    // Photo previews are fetched over HTTPS from the server's review_file path,
                    // with the file's cn and id in the path and the room and login keys as query
                    // parameters.
                    String url = String.format(Locale.ENGLISH, "%s%s/ngw/admin/messenger/review_file/cn/%s/id/%s?room_key=%s&login_key=%s&mode=office", "https://", serverIp, subCategory.getFiles().getCn(), subCategory.getFiles().getId(), roomKey, loginKey);
                    requestManager.asBitmap().load(url).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false from both callbacks lets Glide continue its normal
                            // handling, setting the error or loaded image on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(holder.imageView);
                } else {
                    int imgId = FileIconResolver.getIconForExtension(subCategory.getFiles().getExt_map());
                    requestManager.load(imgId).into(holder.imageView);
                }
            } else {
                // A file entry without file details gets the icon for an empty extension and a
                // fixed size label.
                int imgId = FileIconResolver.getIconForExtension("");
                requestManager.load(imgId).into(holder.imageView);

                holder.sizeView.setText("1 KB");
            }
        } else if ("folder".equals(subCategory.getType())) {
            requestManager.load(R.drawable.etc_folder).into(holder.imageView);
        } else if ("url".equals(subCategory.getType())) {
            requestManager.load(R.drawable.ic_main_folder_cloud).into(holder.imageView);
            // URL entries show only the name and the cloud icon, with the date and size views
            // removed from layout.
            holder.dateView.setVisibility(View.GONE);
            holder.sizeView.setVisibility(View.GONE);
        }

        // The click handler captures this row's entry and checks the listener only when clicked,
        // so a listener set after binding still receives clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSubCategoryClick(subCategory);
                }
            }
        });
    }


    /**
     * Looks up the four row views once per inflated cell, so binding does not search the layout
     * again.
     */
    static class SopViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView dateView;
        TextView sizeView;
        ImageView imageView;

        SopViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name_sop_sup_cate);
            dateView = (TextView) itemView.findViewById(R.id.tv_time_sop_sup_cate);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size_sop_sup_cate);
            imageView = (ImageView) itemView.findViewById(R.id.imv_sop_sub_category);
        }
    }

    public interface SubCategoryListener {
        void onSubCategoryClick(SOPSubCategoryResponse.SubCategory subCategory);
    }
}
