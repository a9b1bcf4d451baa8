/*
 * Binds a whisper's attached files into a RecyclerView, using one of three row treatments. Photos
 * load a server-rendered preview or a local copy through Glide. Videos show a thumbnail of a
 * cached copy. All other files show a type icon with their download state. For those other rows,
 * FileClickListener and FileDownloadCallback drive the download, then openFile offers to open or
 * export the file. openFile re-checks the cache and, if the file is missing, shows a confirm
 * dialog whose positive button records pendingEntity so the next bind replays that row's click.
 * Entities arrive through setFileEntities, and click and download paths hold dataLock around each
 * full refresh.
 */
package app.messenger;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.ImageDefaults;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.ui.screen.groupware.WhisperDetailActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewVideoFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewVideoActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class WhisperFileAdapter extends RecyclerView.Adapter<WhisperFileAdapter.FileViewHolder> {
    /**
     * Receives photo and video row clicks with the bound entity and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(WhisperDetailItem.FileEntity entity, int position);
    }

    /**
     * Asked to start a download for an entity; the callback it receives ignores events whose path
     * isn't that entity's buildKey string.
     */
    public interface DownloadListener2 {
        void onDownloadRequested(WhisperDetailItem.FileEntity entity, WhisperDetailActivity.DownloadProgressCallback callback);
    }

    /**
     * Shared monitor that click handlers, download runnables and the confirm dialog hold while
     * calling notifyDataSetChanged.
     */
    final Object dataLock = new Object();
    Context context;
    /**
     * Entity whose click should be replayed on its next bind; set by the confirm dialog's positive
     * button and cleared once replayed.
     */
    private WhisperDetailItem.FileEntity pendingEntity;
    private LayoutInflater inflater;
    ItemClickListener itemClickListener;
    DownloadListener2 downloadListener;
    private WhisperDetailItem whisperItem;
    /**
     * Session values read once in the constructor and passed to HttpHeaders.cookieRequest for
     * every photo preview request.
     */
    private String sessionToken;
    private String clientId;
    private ArrayList<WhisperDetailItem.FileEntity> fileEntities;
    private OfficeFileLoader hostConfig;
    private RequestManager requestManager;
    private ImageOptions thumbOptions;
    private ImageOptions imageOptions;
    private ImageOptions errorOptions;
    /**
     * Kept so a new confirm dialog is built only when no earlier one is still showing.
     */
    private AlertDialog confirmDialog;

    public WhisperFileAdapter(Context context, RequestManager requestManager, WhisperDetailItem whisperItem, int thumbSize) {
        this.context = context;
        new PhotoLoader(context);
        this.hostConfig = new OfficeFileLoader(context);
        this.requestManager = requestManager;
        this.imageOptions = ImageDefaults.getDefaultOptions();
        // errorOptions serve photo rows and swap in an error drawable on failure; thumbOptions
        // serve video thumbnails, sized to thumbSize, circle-transformed and center-cropped.
        this.errorOptions = new ImageOptions().error(R.drawable.tc_bg_error_1).centerCrop().build();
        this.thumbOptions = (ImageOptions) new ImageOptions().override(thumbSize).error(R.drawable.tc_bg_error_1).transform(AvatarDefaults.CIRCLE).centerCrop().build();
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.whisperItem = whisperItem;
        this.sessionToken = SessionUtil.getHMailKey(context);
        this.clientId = SessionUtil.getMirariaSession(context);
    }

    @Override
    public int getItemCount() {
        // Zero until setFileEntities supplies a list, so a freshly built adapter shows no rows.
        return this.fileEntities != null ? this.fileEntities.size() : 0;
    }

    @Override
    @NonNull
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.cell_attachment_whisper_html, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Joins file_cn and file_no with an underscore: cn "7" and no "42" give "7_42", and a null cn
     * gives "null_42". FileDownloadCallback compares this key with each event's path.
     */
    final String buildKey(WhisperDetailItem.FileEntity entity) {
        Locale locale = Locale.ENGLISH;
        String pattern = "%s_%s";
        String cn = entity.getFile_cn();
        String no = entity.getFile_no();
        Object[] objs = new Object[]{cn, no};
        String key = String.format(locale, pattern, objs);
        return key;
    }

    public void setItemClickListener(WhisperFileAdapter.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDownloadListener(WhisperFileAdapter.DownloadListener2 listener) {
        this.downloadListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final FileViewHolder holder, final int position) {
        // Rows reuse recycled holders, so each branch sets the overlay visibility it needs rather
        // than relying on the inflated layout.
        final WhisperDetailItem.FileEntity entity = this.fileEntities.get(position);
        Locale locale;
        String pattern;
        String host;
        String url;
        if(entity.getIs_photo()) {
            holder.playIcon.setVisibility(View.GONE);
            // A null result means no local copy, so the preview is fetched from the server
            // instead.
            String key = FileCache.findLocalFile(this.context, entity);
            if(key == null) {
                locale = Locale.ENGLISH;
                // The preview size is passed as both width and height, so the server is asked for
                // a square rendering; bigdata_enabled is sent as true in every request.
                pattern = "%s%s/ngw/whisper/main/reviewofficefile/?" + "cn=%s&no=%s&memo=%s" + "&width=%d&height=%d" + "&mode=office&bigdata_enabled=%s";
                host = this.hostConfig.getBaseHost();
                String cn = entity.getFile_cn();
                String no = entity.getFile_no();
                String memo = this.whisperItem.getNo();
                Object[] objs1 = new Object[]{"https://", host, cn, no, memo, ImageDefaults.getPreviewSize(this.context), ImageDefaults.getPreviewSize(this.context), "true"};
                url = String.format(locale, pattern, objs1);
                // Recorded on the entity each time the row binds without a local copy.
                entity.setLinkdownload(url);
                GlideUrl glideUrl = new GlideUrl(url, HttpHeaders.cookieRequest(this.clientId, this.sessionToken));
                // Both callbacks return false, which lets Glide continue normally: the target gets
                // the drawable on success, or the error drawable from errorOptions on failure.
                RequestListener<Drawable> imageListener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                };
                this.requestManager.load(glideUrl).apply(this.errorOptions).listener(imageListener).into(holder.image);
            } else {
                RequestListener<Drawable> imageListener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                };
                this.requestManager.load(key).apply(this.errorOptions).listener(imageListener).into(holder.image);
            }
            // Photo rows only report the click; this listener never starts a download or calls
            // openFile.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemClickListener != null) {
                        itemClickListener.onItemClick(entity, position);
                    }
                }
            });
        } else if(FileTypeUtil.getFileCategory(entity.getFilename()).equals("VIDEO")) {
            holder.playIcon.setVisibility(View.VISIBLE);
            // Replays a click on the action view that the confirm dialog recorded, then clears it
            // so later binds of this row don't repeat it.
            if(pendingEntity != null && pendingEntity.equals(entity)) {
                holder.actionView.performClick();
                pendingEntity = null;
            }

            // Video thumbnails come only from a full-size cached copy; otherwise a fixed
            // placeholder drawable is shown.
            url = findCachedFile(this.context, entity);
            holder.actionView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.progressView.setProgress(entity.getProcess());
            if(url == null) {
                this.requestManager.load(Integer.valueOf(R.drawable.test4)).apply(this.imageOptions).into(holder.image);
            } else {
                this.requestManager.asBitmap().load(url).apply(this.thumbOptions).into(holder.image);
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Video clicks are ignored while the session disallows downloads; otherwise
                    // they go to itemClickListener rather than into the download flow.
                    if(!SessionUtil.isFileCanDownload(WhisperFileAdapter.this.context)) {
                        return;
                    }

                    if(WhisperFileAdapter.this.itemClickListener != null) {
                        WhisperFileAdapter.this.itemClickListener.onItemClick(entity, position);
                    }

                }
            });
        } else {
            holder.playIcon.setVisibility(View.GONE);
            if(pendingEntity != null && pendingEntity.equals(entity)) {
                holder.actionView.performClick();
                pendingEntity = null;
            }

            url = findCachedFile(this.context, entity);
            // A row counts as done when its status is 1 or a full-size cached copy exists; then
            // the action area is hidden whatever the status.
            boolean actionGone = entity.getStatus() == 1 || !TextUtils.isEmpty(url);
            if(!actionGone) {
                // Status 5 is set by FileClickListener when a download is requested: show the
                // action area with its progress ring.
                if(entity.getStatus() == 5) {
                    holder.actionView.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.playIcon.setVisibility(View.GONE);
                    holder.errorIcon.setVisibility(View.GONE);
                } else if(entity.getStatus() == 3) {
                    holder.actionView.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.GONE);
                    holder.errorIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.actionView.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.errorIcon.setVisibility(View.GONE);
                }
            } else {
                holder.actionView.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
            }

            // Restores this entity's stored progress so a recycled ring doesn't keep another
            // file's value.
            holder.progressView.setProgress(entity.getProcess());
            int icon = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(entity.getFilename()));
            holder.image.setImageResource(icon);
            // A new listener per bind captures this entity and holder, so download events update
            // the holder that was bound when the row was clicked.
            holder.rootView.setOnClickListener(new FileClickListener(this, entity, holder));
        }

    }

    /**
     * Returns true and shows a confirm dialog, unless one is already showing, when no full-size
     * cached copy exists, so the caller stops. Returns false when the cached file is present. The
     * negative button only dismisses the dialog.
     */
    private boolean showDownloadInterruptDialog(final WhisperDetailItem.FileEntity entity) {
        String path = findCachedFile(this.context, entity);
        if(TextUtils.isEmpty(path)) {
            if(this.confirmDialog == null || !this.confirmDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(R.string.alert_confirm_title);
                builder.setMessage(R.string.preview_file_interupt);
                builder.setNegativeButton(17039360, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marking the entity and refreshing makes onBindViewHolder replay a click
                        // on that row's action view.
                        pendingEntity = entity;
                        synchronized(dataLock) {
                            notifyDataSetChanged();
                        }

                    }
                });
                this.confirmDialog = builder.create();
                this.confirmDialog.show();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a cached file. When the feature check allows downloads, videos go to the preview
     * player, other files clicked from a view get a popup menu to export or preview, and files
     * without a view open directly in an external app. When it doesn't, only videos are shown, in
     * the secret preview player; other files do nothing.
     */
    final void openFile(final WhisperDetailItem.FileEntity entity, final View v, final String path, boolean isVideo) {
        // The cache is re-checked here, so a path whose file is missing or has the wrong size
        // leads to the confirm dialog instead of opening.
        if(!this.showDownloadInterruptDialog(entity)) {
            final File file = new File(path);
            if(FeatureUtils.isFileDownloadAllowed(this.context)) {
                if(isVideo) {
                    MirariaPreviewVideoFileActivity.startWithRoomFile(this.context, file.getAbsolutePath(), entity.getFilename());
                } else if(v != null) {
                    PopupMenu menu = new PopupMenu(this.context, v);
                    menu.inflate(R.menu.menu_whisper_file_preview_export);
                    menu.show();
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch(item.getItemId()) {
                                case R.id.menu_export:
                                    (new WhisperFileAdapter.ExportFileTask(context)).execute(new String[]{path, entity.getFilename()});
                                    break;
                                case R.id.menu_preview:
                                    // Preview hands the file to AppUtil.openFile along with a
                                    // message for when no app can open it.
                                    AppUtil.openFile((Activity)context, file, file.getName(), 100, context.getString(R.string.application_not_found_error));
                            }

                            return true;
                        }
                    });
                } else {
                    AppUtil.openFile((Activity)this.context, file, file.getName(), 100, this.context.getString(R.string.application_not_found_error));
                }
            } else if(isVideo) {
                MirariaSecretPreviewVideoActivity.startWithPath(this.context, file.getAbsolutePath());
            }

        }
    }

    // Returns the local path only when the downloaded file exists with the expected size.
    public static String findCachedFile(Context context, WhisperDetailItem.FileEntity entity) {
        // Starts as the full filename and is then replaced by its extension; if extraction throws,
        // the full filename stays and becomes the suffix.
        String filename = entity.getFilename();

        try {
            filename = FileUtils.getFileExtension(entity.getFilename());
        } catch (Exception e) {
        }

        // The local name is file_no, a dot and the extension inside the groupware directory; for
        // example, file_no "42" with extension "pdf" gives "<dir>/42.pdf".
        String path = String.format(Locale.ENGLISH, "%s/%s", new Object[]{FileStorage.getGroupwareDir(context), entity.getFile_no() + "." + filename});
        File nativeFile = new File(path);
        // The size must match exactly, so a partly written download counts as missing; a size
        // string that isn't a number makes parseLong throw NumberFormatException.
        return nativeFile.exists() && nativeFile.length() == Long.parseLong(entity.getSize()) ? path : null;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, then redraws every row.
     */
    public void setFileEntities(ArrayList<WhisperDetailItem.FileEntity> entities) {
        this.fileEntities = entities;
        this.notifyDataSetChanged();
    }

    /**
     * Copies a cached file to an export location off the UI thread, then registers the copy and
     * announces it on the UI thread.
     */
    private static class ExportFileTask extends AsyncTask<String, Void, String> {
        /**
         * Weak so a finished task doesn't keep a closed screen's context alive; onPostExecute
         * skips its work once the context is gone.
         */
        private WeakReference<Context> contextRef;

        ExportFileTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            File sourceFile = new File(params[0]);
            // getName strips any directory part from the display filename before it is resolved to
            // the export location.
            String exportPath = FileStorage.resolveDefaultFile(new File(params[1]).getName());
            FileUtils.copyFile(sourceFile.getAbsolutePath(), exportPath);
            return exportPath;
        }

        @Override
        protected void onPostExecute(String path) {
            Context context = (Context)this.contextRef.get();
            if(context != null) {
                // Runs only while the context survives; the copy itself has already been made
                // either way.
                FileStorage.saveMediaFile(context, path);
                Toast.makeText(context, R.string.preview_copy_export_info, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Looks up the row's views once by id so binds can toggle them directly.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup rootView;
        public ViewGroup actionView;
        public DonutProgress progressView;
        public ImageView errorIcon;
        public ImageView image;
        public ImageView playIcon;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView)itemView.findViewById(R.id.item_image_img);
            this.errorIcon = (ImageView)itemView.findViewById(R.id.item_image_error);
            this.rootView = (ViewGroup)itemView.findViewById(R.id.item_image_root_vg);
            this.actionView = (ViewGroup)itemView.findViewById(R.id.item_image_action_vg);
            this.progressView = (DonutProgress)itemView.findViewById(R.id.item_image_progress);
            ImageView bookmarkView = (ImageView)itemView.findViewById(R.id.tc_bookmark);
            this.playIcon = (ImageView)itemView.findViewById(R.id.imv_play_video_whisper);
        }
    }
}
