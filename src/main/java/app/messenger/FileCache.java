/*
 * Pager adapter that shows a list of file entities as zoomable photos. bindViewHolder first looks
 * for a local copy through findLocalFile; otherwise it builds a download URL and loads it with
 * session cookies. On both paths the page's loading bar is hidden when the load ends. Recycled
 * pages have their pending load cleared, and setFileEntities replaces the list and refreshes the
 * pages.
 */
package app.messenger;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.github.chrisbanes.photoview.PhotoView;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.RecyclingPagerAdapter;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileCache extends RecyclingPagerAdapter<FileCache.PhotoPageHolder> {
    private final LayoutInflater inflater;
    private int imageSize;
    private RequestManager requestManager;
    /**
     * Built once in the constructor with an error drawable and the fixed size, and shared by every
     * page load.
     */
    private ImageOptions requestOptions;
    private Context context;
    private PhotoTapListener photoClickListener;
    private List<WhisperDetailItem.FileEntity> fileEntities;
    private OfficeFileLoader downloadUrlBuilder;
    /**
     * userId and deviceKey are read once at construction and sent as cookies on every download
     * request.
     */
    private String userId;
    private String deviceKey;


    public FileCache(Context context, RequestManager requestManager, ViewPager viewPager, int imageSize) {
        this.requestManager = requestManager;
        this.context = context;
        this.imageSize = imageSize;
        // The adapter owns this list; setFileEntities copies into it instead of keeping the
        // caller's list.
        this.fileEntities = new ArrayList<>();
        requestOptions = new ImageOptions()
                .error(R.drawable.tc_bg_error_1)
                .size(imageSize)
                .noTransform()
                .build();
        downloadUrlBuilder = new OfficeFileLoader(context);
        userId = SessionUtil.getHMailKey(context);
        deviceKey = SessionUtil.getMirariaSession(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return fileEntities.size();
    }

    @Override
    public PhotoPageHolder createViewHolder(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.cell_whisper_preview_photo, parent, false);
        return new PhotoPageHolder(view);
    }

    public void setOnPhotoClickListener(PhotoTapListener listener) {
        this.photoClickListener = listener;
    }

    @Override
    public void onViewRecycled(@NonNull PhotoPageHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any load still running for this page, so a reused view does not receive the
        // previous entity's image.
        requestManager.clear(holder.photoView);
    }

    @Override
    public void bindViewHolder(@NonNull PhotoPageHolder holder, int position) {
        // Shown on every bind and hidden by the listener when the load succeeds or fails.
        holder.loadingBar.setVisibility(View.VISIBLE);
        final WhisperDetailItem.FileEntity entity = fileEntities.get(position);
        holder.photoView.setOnClickListener(v -> {
            if (photoClickListener != null) {
                photoClickListener.onPhotoClick();
            }
        });
        // A local file takes priority. Null means nothing exists at the computed path, so the
        // image is fetched over the network.
        String filePath = findLocalFile(context, entity);
        //load file
        if (filePath == null) {
            // Built from the loader's host plus the entity's file number and cn values.
            String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/download/id/%s/cn/%s/?bigdata_enabled=%s",
                    "https://", downloadUrlBuilder.getBaseHost(), entity.getFile_no(), entity.getFile_cn(), "true");
            // Writes the URL back onto the entity, so the shared entity object carries it after
            // this page binds.
            entity.setLinkdownload(url);
            requestManager
                    .load(new GlideUrl(url, HttpHeaders.cookieRequest(deviceKey, userId)))
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.loadingBar.setVisibility(View.GONE);
                            // Returning false lets Glide carry on with its own failure handling,
                            // such as showing the error drawable from requestOptions.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.loadingBar.setVisibility(View.GONE);
                            // Returning false lets Glide still place the drawable into the
                            // PhotoView.
                            return false;
                        }
                    })
                    .into(holder.photoView);
            return;
        }
        // Same load flow for the local path, with no cookies.
        requestManager
                .load(filePath)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.loadingBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.loadingBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.photoView);
    }

    public List<WhisperDetailItem.FileEntity> getFileEntities() {
        // Returns the live internal list, so a caller's changes affect what the adapter shows
        // without any refresh.
        return fileEntities;
    }

    public void setFileEntities(List<WhisperDetailItem.FileEntity> fileEntities) {
        // A null argument leaves the pager empty; the notify call rebuilds the pages in either
        // case.
        this.fileEntities.clear();
        if (fileEntities != null) {
            this.fileEntities.addAll(fileEntities);
        }
        notifyDataSetChanged();
    }

    /**
     * Example: file number 42 named photo.jpg, if sanitizing keeps the name, gives
     * groupwareDir/42.photo.jpg. If sanitizing throws, the raw name is used; a null file yields an
     * empty string.
     */
    public static String buildFilePath(Context context, WhisperDetailItem.FileEntity file) {
        if (file == null) {
            return "";
        }
        String newFileName = file.getFilename();
        try {
            newFileName = FileUtils.sanitizeFileName(file.getFilename());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        String path = String.format(Locale.ENGLISH, "%s/%s", FileStorage.getGroupwareDir(context), file.getFile_no() + "." + newFileName);
        return path;
    }

    /**
     * Builds the same path as buildFilePath and returns it only when a file exists there,
     * otherwise null; a null file returns an empty string, not null.
     */
    public static String findLocalFile(Context context, WhisperDetailItem.FileEntity file) {
        if (file == null) {
            return "";
        }
        String newFileName = file.getFilename();
        try {
            newFileName = FileUtils.sanitizeFileName(file.getFilename());
        } catch (Exception exception) {
        }
        String path = String.format(Locale.ENGLISH, "%s/%s", FileStorage.getGroupwareDir(context), file.getFile_no() + "." + newFileName);
        if (new File(path).exists()) {
            return path;
        }
        return null;
    }

    public interface PhotoTapListener {
        void onPhotoClick();
    }

    static class PhotoPageHolder extends RecyclingPagerAdapter.PagerViewHolder {
        /**
         * Field initializers run right after super(itemView) returns, so these lookups search the
         * view passed to the constructor.
         */
        final ColorProgressBar loadingBar = itemView.findViewById(R.id.imv_loading_circle);
        final PhotoView photoView = itemView.findViewById(R.id.imv_gesture_whisper_item);

        PhotoPageHolder(View itemView) {
            super(itemView);
            // Allows zooming up to ten times the base scale.
            photoView.setMaximumScale(10f);
        }
    }
}
