/*
 * Shows SOP categories as RecyclerView rows, each with a title and a thumbnail, and reports taps
 * to a listener. The constructor reads the server host from the session and keeps the room and
 * login keys. Each bind uses them to build an HTTPS preview URL for the category's file, or shows
 * a folder icon when it has none. No rows appear until setItems supplies a list.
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
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.sop119.SOPCategoryResponse;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.List;
import java.util.Locale;

public class SopCategoryAdapter extends RecyclerView.Adapter<SopCategoryAdapter.SopCategoryViewHolder> {

    /**
     * Null until setItems is called; the list is kept as passed in.
     */
    private List<SOPCategoryResponse.Category> items;
    private Context context;
    private RequestManager requestManager;
    /**
     * Set only when the session returns server info; otherwise it stays null, and String.format
     * then writes the text "null" into every thumbnail URL.
     */
    private String host;
    private String roomKey;
    private String loginKey;
    private LayoutInflater inflater;

    public interface OnCategoryClickListener {
        void onCategoryClick(String categoryId);
    }

    private OnCategoryClickListener clickListener;

    public SopCategoryAdapter(@NonNull Context context, RequestManager requestManager, String roomKey, String loginKey) {
        this.context = context;
        this.requestManager = requestManager;
        new PhotoLoader(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ServerAddress serverAddress = SessionUtil.getServerInfo(context);
        if (serverAddress != null) {
            host = serverAddress.getIp();
        }

        this.roomKey = roomKey;
        this.loginKey = loginKey;

        SessionUtil.getHMailKey(context);
        SessionUtil.getGroupwareSession(context);
        ImageOptions options = new ImageOptions().withErrorImage(R.drawable.tc_bg_error_1).centerCrop().build();
    }

    @Override
    public int getItemCount() {
        // A missing list counts as zero rows, so the RecyclerView can ask before setItems runs.
        return items != null ? items.size() : 0;
    }

    public void setOnCategoryClickListener(OnCategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public SopCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cell_fireman_sop_category, parent, false);
        return new SopCategoryViewHolder(view);
    }

    public void setItems(List<SOPCategoryResponse.Category> categories) {
        this.items = categories;
        // Rebinds every visible row; passing null empties the list.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull SopCategoryViewHolder holder, int position) {
        final SOPCategoryResponse.Category category = items.get(position);
        holder.title.setText(category.getName());

        // Categories with file info get a remote thumbnail; all others get the local folder icon.
        if (category.getFiles() != null) {
            String url  = String.format(Locale.ENGLISH, "%s%s/ngw/admin/messenger/review_file/cn/%s/id/%s?room_key=%s&login_key=%s&mode=office",
                    "https://", host,
                    category.getFiles().getCn(),
                    category.getFiles().getId(),
                    roomKey, loginKey);

            // Both callbacks return false, so Glide still does its own handling and sets the
            // bitmap or the error result on the view.
            requestManager.asBitmap().load(url).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(holder.imageView);


        } else {
            // Loading into the same ImageView makes Glide replace any request left from a recycled
            // row, so an old thumbnail can't land here later.
            requestManager.load(R.drawable.etc_folder).into(holder.imageView);
        }

        // The listener field is read at tap time, so a listener set after binding still gets the
        // tap; with none set, taps are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onCategoryClick(category.getId());
                }
            }
        });
    }


    /**
     * Looks up the title and image views once per inflated row, so binds don't repeat
     * findViewById.
     */
    static class SopCategoryViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView imageView;

        SopCategoryViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title_category);
            imageView = itemView.findViewById(R.id.imv_category);
        }
    }
}
