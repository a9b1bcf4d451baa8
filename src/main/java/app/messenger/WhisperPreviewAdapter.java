/*
 * Pages through a list of whisper attachments and shows each one as a zoomable photo or a playable
 * video. getPoolId picks the view type from the item, createHolder inflates the matching layout,
 * and bindHolder routes to bindPhoto or bindVideo. getCachedFilePath chooses between local and
 * remote content: a file on disk whose length matches the item's size is used directly. Otherwise
 * photos are fetched from the server with session cookies, and videos wait for a download
 * requested through ItemLoadListener. Each item's status drives the video cell's controls, and
 * playVideo and the onDownload methods change it and then call notifyDataSetChanged to rebind.
 */
package app.messenger;

import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener;
import com.volokh.danylo.video_player_manager.meta.MetaData;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem.FileEntity;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.PhotoPagerAdapter;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WhisperPreviewAdapter extends PhotoPagerAdapter<FileEntity, WhisperPreviewAdapter.BaseViewHolder> {
    private final LayoutInflater inflater;
    private Context context;
    /**
     * Supplies the host name that bindPhoto places into photo download URLs.
     */
    private OfficeFileLoader urlProvider;

    /**
     * playVideo calls this to start downloading a video that has no complete local copy. The
     * position comes from indexOf, and playVideo passes null as the listener.
     */
    public interface ItemLoadListener {
        void request(int position, FileEntity data, DownloadListener2 listener);
    }
    public interface ItemClickListener {
        void onItemClick(FileEntity photo);
    }
    public interface DownloadListener2 {
        public void onCancelled(int position, @NonNull String sid);
        public void onFailed(int position, @NonNull String sid);
        public void onProgress(int position, @NonNull String sid, int progress);
        public void onComplete(int position, @NonNull String sid, File file);
    }
    static class BaseViewHolder extends PhotoPagerAdapter.RecyclerViewHolder {
        BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    public static class PhotoViewHolder extends BaseViewHolder {
        public final PhotoView photoView;
        public final ColorProgressBar loadingCircle;

        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.imv_gesture_whisper_item);
            // Lets the user zoom a photo up to ten times its fitted scale.
            photoView.setMaximumScale(10);
            loadingCircle = itemView.findViewById(R.id.imv_loading_circle);
        }
    }
    public static class VideoViewHolder extends BaseViewHolder {
        public final MediaController mediaController;
        public final VideoView videoView;
        public final ImageView thumbnail;
        public final ViewGroup videoContainer;
        public final ViewGroup previewContainer;
        public final ViewGroup actionContainer;
        public final TextView durationText;
        public final DonutProgress progressView;
        public final ImageView downloadFailView;

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            mediaController = new MediaController(itemView.getContext());
            thumbnail = itemView.findViewById(R.id.wp_video_imgReview);
            videoView = itemView.findViewById(R.id.picassoVideoView);
            videoContainer = itemView.findViewById(R.id.vg_video_view);
            previewContainer = itemView.findViewById(R.id.vg_image_preview_video);
            actionContainer = itemView.findViewById(R.id.vg_action_click);
            durationText = itemView.findViewById(R.id.wp_video_duraion);
            progressView = itemView.findViewById(R.id.progress_down_video_html);
            downloadFailView = itemView.findViewById(R.id.imv_video_download_fail);

            // The controller and the VideoView are linked both ways, so the controller's play and
            // seek controls act on this cell's video.
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
        }
    }

    private RequestManager requestManager;
    private String userId;
    private String session;
    private List<FileEntity> items;
    private ItemLoadListener loadRequester;
    private ItemClickListener itemClickListener;
    private ImageOptions defaultOptions;
    /**
     * Monitor held around the notifyDataSetChanged calls made by playVideo and the download
     * callbacks. The item changes that come before those calls are made outside it.
     */
    private final Object lock = new Object();
    private ImageOptions thumbOptions;
    private ImageOptions videoOptions;
    private int thumbSize;
    /**
     * Collects the VideoView of each video holder that createHolder builds.
     */
    private List<VideoView> videoViews;

    public WhisperPreviewAdapter(Context context, RequestManager requestManager, ViewPager pager, int thumbSize) {
        this.requestManager = requestManager;
        this.context = context;
        this.thumbSize = thumbSize;
        items = new ArrayList<>();
        defaultOptions = ImageHelper.createRequestOptions();
        // Used for both remote and local photos: an error-background placeholder while loading,
        // sized by thumbSize, and center-cropped.
        thumbOptions = new ImageOptions()
                .placeholder(R.drawable.tc_bg_error_1)
                .override(this.thumbSize)
                .centerCrop().build();
        // Video thumbnails are sized to the chat preview width and use the circle transform and
        // center crop.
        int width = ImageHelper.getChatPreviewWidth(context);
        videoOptions = (ImageOptions) new ImageOptions()
                .override(width)
                .placeholder(R.drawable.tc_bg_error_1)
                .transform(AvatarDefaults.circleTransform)
                .centerCrop().build();
        urlProvider = new OfficeFileLoader(context);
        // The user key and session are read once here and reused as cookies for every remote photo
        // request. They therefore reflect the session at construction time.
        userId = SessionUtil.getHMailKey(context);
        session = SessionUtil.getMirariaSession(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        videoViews = new ArrayList<>();
        new SingleVideoPlayerManager(new PlayerItemChangeListener() {
            @Override
            public void onPlayerItemChanged(MetaData marker) {
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BaseViewHolder createHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, int viewType) {
        View itemView;
        // viewType is the value from getPoolId: 0 for photos and 1 for videos. Any other value
        // falls to the plain holder below.
        switch (viewType) {

            case 0:
                // Inflated with this.inflater, taken from the system service in the constructor,
                // rather than the inflater argument. attachToRoot is false, so the view is
                // returned unattached to container.
                itemView = this.inflater.inflate(R.layout.cell_whisper_preview_photo, container, false);
                return new PhotoViewHolder(itemView);

            case 1:
                itemView = this.inflater.inflate(R.layout.cell_whisper_preview_video, container, false);
                VideoViewHolder video = new VideoViewHolder(itemView);
                // The VideoView of every video holder created is recorded here.
                videoViews.add(video.videoView);
                return video;

            default:
                itemView = this.inflater.inflate(R.layout.cell_whisper_preview_photo, container, false);
                // Unknown types reuse the photo layout but as a plain holder, so bindHolder
                // binds nothing for them.
                return new BaseViewHolder(itemView);
        }
    }
    @Override
    public void bindHolder(@NonNull BaseViewHolder holder, @NonNull FileEntity entity) {
        if (holder instanceof PhotoViewHolder) {
            bindPhoto(holder, entity);
        }
        else if (holder instanceof VideoViewHolder) {
            bindVideo(holder, entity);
        }
    }
    /**
     * Returns the base class's holder for a position, for callers outside the adapter.
     */
    public PhotoPagerAdapter.RecyclerViewHolder getViewHolder(int position) {
        return getHolder(position);
    }

    private void bindPhoto(BaseViewHolder baseHolder, FileEntity entity) {
        PhotoViewHolder holder = (PhotoViewHolder) baseHolder;
        // The loading circle is shown at the start of each bind. Both listener callbacks below
        // hide it, whether the load succeeds or fails.
        holder.loadingCircle.setVisibility(View.VISIBLE);

        holder.photoView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(entity);
            }
        });

        // Null means there is no local file of the expected size, so the photo is fetched from the
        // server.
        String filepath = getCachedFilePath(context, entity);
        if (filepath == null) {
            // The URL is https plus the host, with the file number and cn in the path and
            // bigdata_enabled fixed to true. It is also stored on the entity through
            // setLinkdownload.
            final String linkdownload = String.format(
                    Locale.ENGLISH,
                    "%s%s/ngw/whisper/main/download/id/%s/cn/%s/?bigdata_enabled=%s",
                    "https://", urlProvider.getBaseHost(), entity.getFile_no(), entity.getFile_cn(), "true");
            entity.setLinkdownload(linkdownload);

            // The session and user key go in as cookie headers, so the request carries the
            // signed-in session.
            final GlideUrl glideUrl = new GlideUrl(
                    linkdownload,
                    HttpHeaders.cookieRequest(session, userId));

            requestManager.load(glideUrl)
                    .apply(thumbOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.loadingCircle.setVisibility(View.GONE);
                            // Returning false lets Glide go on to update the target itself,
                            // placing the image or the error drawable into photoView.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.loadingCircle.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(holder.photoView);
        }
        else {
            // A complete local copy is loaded from its path with the same options and the same
            // loading-circle handling.
            requestManager.load(filepath)
                    .apply(thumbOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.loadingCircle.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.loadingCircle.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(holder.photoView);
        }
    }
    private void bindVideo(BaseViewHolder holder1, FileEntity entity) {
        VideoViewHolder holder = (VideoViewHolder) holder1;
        String filepath = getCachedFilePath(context, entity);
        if (entity != null) {
            // Without a local file, the thumbnail is a bundled drawable and the text shows the
            // size string held in the entity. With one, the file itself is loaded as a bitmap and
            // its on-disk length is formatted.
            if (filepath == null) {
                requestManager.load(R.drawable.test4)
                        .apply(defaultOptions)
                        .into(holder.thumbnail);
                // durationText is given a size string here, not a play time.
                holder.durationText.setText(entity.getFilesize());
            }
            else {
                requestManager.asBitmap().load(filepath)
                        .apply(videoOptions)
                        .into(holder.thumbnail);
                final long size = new File(filepath).length();
                holder.durationText.setText(FileUtils2.formatSize(size));
            }
        }
        holder.videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(entity);
                }
            }
        });
        // Tapping the failure icon runs playVideo again, which requests the download anew while
        // the file is still absent.
        holder.downloadFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(holder, entity);
            }
        });

        // status: 1 downloaded, 3 download failed, 4 playing, 5 downloading
        if (entity.getStatus() == 1 || !TextUtils.isEmpty(filepath)) {
            holder.progressView.setVisibility(View.GONE);
            holder.downloadFailView.setVisibility(View.GONE);
            holder.previewContainer.setVisibility(View.VISIBLE);
            holder.actionContainer.setVisibility(View.VISIBLE);
        }
        else if (entity.getStatus() == 5) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.downloadFailView.setVisibility(View.GONE);
            holder.previewContainer.setVisibility(View.VISIBLE);
            holder.actionContainer.setVisibility(View.GONE);
        }
        else if (entity.getStatus() == 3) {
            holder.progressView.setVisibility(View.GONE);
            holder.downloadFailView.setVisibility(View.VISIBLE);
            holder.previewContainer.setVisibility(View.VISIBLE);
            holder.actionContainer.setVisibility(View.GONE);
        }
        else {
            holder.progressView.setVisibility(View.GONE);
            holder.downloadFailView.setVisibility(View.GONE);
            holder.previewContainer.setVisibility(View.VISIBLE);
            holder.actionContainer.setVisibility(View.VISIBLE);
        }

        // Progress is set on every bind, even though the view is visible only in the downloading
        // state.
        holder.progressView.setProgress(entity.getProcess());

        holder.actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(holder, entity);
            }
        });

        holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The preview is hidden only when playback was started through playVideo, which
                // sets status 4 before calling start.
                if (entity.getStatus() == 4) {
                    holder.previewContainer.setVisibility(View.GONE);
                }
            }
        });

        // An error or the end of playback brings the preview back over the video. Returning false
        // leaves VideoView's own error handling in place.
        holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                holder.previewContainer.setVisibility(View.VISIBLE);
                return false;
            }
        });

        holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                holder.previewContainer.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Without a local file, and only when a load requester is set, the item is marked downloading
     * (5) and its download is requested. With a file, it is marked playing (4) and played from
     * that path. Both paths rebind all cells, so bindVideo shows the new status.
     */
    private void playVideo(VideoViewHolder holder, FileEntity entity) {
        String filepath = getCachedFilePath(context, entity);
        if (filepath == null) {
            if (loadRequester != null) {
                entity.setStatus(5);
                // indexOf gives -1 when the entity is no longer in the list, and that value is
                // passed on unchanged.
                loadRequester.request(indexOf(entity), entity, null);
                synchronized (lock) {
                    notifyDataSetChanged();
                }
            }
        }
        else {
            entity.setStatus(4);
            holder.videoView.setVideoPath(filepath);
            holder.videoView.start();
            synchronized (lock) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public FileEntity getItem(int position) {
        return items.get(position);
    }
    @Override
    public int getPoolId(int position) {
        // Photos are recognised first by their flag, then other files by the category of their
        // name. Only the category VIDEO maps to 1, and anything else takes the base class's pool
        // id. position must lie within items, or get throws.
        if (items != null) {
            FileEntity entity = items.get(position);
            if (entity.getIs_photo()) {
                return 0;
            }
            final String type = FileTypeUtil.getFileCategory(entity.getFilename());
            if (type.equals("VIDEO")) {
                return 1;
            }
        }
        return super.getPoolId(position);
    }

    public int indexOf(FileEntity entity) {
        // List.indexOf matches by equals, and a null entity gives -1 without searching.
        return entity != null && items != null ? items.indexOf(entity) : -1;
    }
    public List<FileEntity> getItems() {
        return items;
    }
    public void setItems(List<FileEntity> items) {
        // The given list is copied into the adapter's own list, so later changes to the caller's
        // list are not seen. Null just empties it.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public void setLoadRequester(ItemLoadListener loadRequester) {
        this.loadRequester = loadRequester;
    }
    public void onDownloadComplete(int position, File file) {
        // Nothing is updated unless an item click listener is set. The entity is marked downloaded
        // (1) with the file's absolute path on the calling thread, then the rebind is posted to
        // the UI thread. context must be an Activity for the cast to succeed.
        if (itemClickListener == null) {
            return;
        }
        // A position outside the list (the list was replaced meanwhile) has nothing to update.
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.get(position).setStatus(1);
        items.get(position).setFilepath(file.getAbsolutePath());
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void onDownloadFailed(int position) {
        // Under the same click-listener condition, the change to failed (3), the rebind and the
        // error toast all run on the UI thread. An out-of-range position skips the status change
        // but still rebinds and shows the toast.
        if (itemClickListener == null) {
            return;
        }
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    if (position >= 0 && position < items.size()) {
                        items.get(position).setStatus(3);
                    }
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                    Toast.makeText(context, R.string.whisper_download_file_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** A stopped download: the item goes back to not downloaded and its progress to 0. */
    public void onDownloadCancelled(int position) {
        // Unlike the other download callbacks, this one does not require a click listener. The
        // reset and the rebind run on the UI thread.
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    if (position >= 0 && position < items.size()) {
                        items.get(position).setStatus(0);
                        items.get(position).setProcess(0);
                    }
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Visits each position's holder from the base class, hiding the controller and stopping
     * playback in every video cell, then rebinds all cells. Item statuses are left unchanged.
     */
    public void stopAllVideos() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BaseViewHolder holder = getHolder(i);
                if (holder instanceof VideoViewHolder) {
                    ((VideoViewHolder) holder).mediaController.hide();
                    ((VideoViewHolder) holder).videoView.stopPlayback();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the expected download path for an entity and returns it only when a complete file
     * exists there. A null entity yields an empty string rather than null.
     */
    public static String getCachedFilePath(Context context, FileEntity entity) {
        if (entity == null) {
            return "";
        }

        String fileName = entity.getFilename();
        try {
            // If sanitizing throws, the raw file name is used as it is.
            fileName = FileUtils.sanitizeFileName(entity.getFilename());
        } catch (Exception ignored) { }

        // The name is the file number, a dot, then the file name. For example, file number 42 with
        // name clip.mp4 gives the groupware directory followed by /42.clip.mp4.
        final String filepath = String.format(
                Locale.ENGLISH, "%s/%s",
                FileStorage.getGroupwareDir(context),
                entity.getFile_no() + "." + fileName);
        File file = new File(filepath);
        // Completeness is judged by length alone. For example, 500 bytes on disk against a size of
        // 1000 returns null, as does a missing file. A size that is not a number makes parseLong
        // throw.
        return file.exists() && file.length() == Long.parseLong(entity.getSize()) ? filepath : null;
    }

}
