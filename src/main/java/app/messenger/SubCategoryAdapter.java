/*
 * RecyclerView adapter that lists SopFileRecord rows with a name, a formatted date and, for file
 * rows, a size and an image loaded through Glide. setItems replaces the list and redraws every
 * row. onBindViewHolder picks the image by record type: the downloaded file for image files, an
 * extension icon for other files, and a cloud folder icon for url rows, which also hide the time
 * and size. A click passes the record to the ItemClickListener along with a flag saying whether
 * its name falls in the image category.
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


import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.provider.SopFileRecord;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder>{
    private LayoutInflater inflater;
    private Context context;
    private List<SopFileRecord> items;
    private com.bumptech.glide.RequestManager requestManager;
    private ItemClickListener itemClickListener;

    public SubCategoryAdapter(Context context, com.bumptech.glide.RequestManager requestManager, String fileType, String id_file) {
        this.context = context;
        this.requestManager = requestManager;
        inflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // A null list, as before setItems runs, counts as zero rows.
        return items != null ? items.size() : 0;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public SubCategoryViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.cell_fireman_sop_sub_category, parent, false);
        return new SubCategoryViewHolder(convertView);
    }

    public void setItems(List<SopFileRecord> list) {
        items = list;
        // Makes every visible row rebind, because nothing is known about how the new list relates
        // to the old one.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull SubCategoryViewHolder holder, int position) {
        // position always lies between 0 and getItemCount() - 1, so items is non-null here.
        final SopFileRecord item = items.get(position);
        holder.nameView.setText(item.getFileName());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(item.getDate());

        holder.timeView.setText(formatDate(c));
        // Recycled rows may have had the time hidden by a "url" item
        holder.timeView.setVisibility(View.VISIBLE);
        // Only "file" rows show the size view and "url" rows hide it. Other types leave its
        // visibility as it was on a recycled row.
        if("file".equals(item.getFileType())){
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(item.getFileSize());
            String fileType = FileTypeUtil.getFileCategory(item.getFileName());
            if("IMAGE".equals(fileType)){
                // Image files are shown from the download location resolved from the record's file
                // key, not from its file name.
                String imageFilePath = FileStorage.resolveDownloadFile(context, item.getFileKey());
                File imageFile = new File(imageFilePath);
                requestManager	.load(imageFile).into(holder.imageView);
            } else {
                String extension = FileUtils.getExtension(item.getFileName());
                int resId = FileIconResolver.getIconForExtension(extension);
                requestManager	.load(resId).into(holder.imageView);
            }
        } else if ("url".equals(item.getFileType())) {
            requestManager	.load(R.drawable.ic_main_folder_cloud).into(holder.imageView);
            holder.timeView.setVisibility(View.GONE);
            holder.sizeView.setVisibility(View.GONE);
        }

        // A new listener on each bind captures this row's record, so a recycled view reports the
        // item it now shows. The image flag is worked out at click time from the file name.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(item, "IMAGE".equals(FileTypeUtil.getFileCategory(item.getFileName())));
                }
            }
        });
    }

    private String formatDate(Calendar c) {
        // A new formatter is made on each call. English month names keep the text the same on
        // every device locale: an abbreviated month, a two-digit day, a four-digit year and the
        // time in 24-hour form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH);
        return dateFormat.format(c.getTime());
    }
    public interface ItemClickListener {
        void onItemClick(SopFileRecord sop, boolean isImage);
    }


    static class SubCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, timeView, sizeView;
        ImageView imageView;

        SubCategoryViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.tv_name_sop_sup_cate);
            this.timeView = (TextView) view.findViewById(R.id.tv_time_sop_sup_cate);
            this.sizeView = (TextView) view.findViewById(R.id.tv_size_sop_sup_cate);
            this.imageView = view.findViewById(R.id.imv_sop_sub_category);
        }
    }

}
