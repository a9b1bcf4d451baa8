/*
 * Shows a chat room's image file messages as a grid, with pull-to-refresh and load-more paging
 * handed to the host activity through FileListCallback. The activity pushes data in through
 * setFileList, which replaces the adapter's list. For each item the adapter picks one thumbnail
 * source and resizes the cell to the loaded image's aspect ratio. It also reads a per-item
 * transfer state path to show a progress bar or an error icon. While a transfer is in progress it
 * watches that path, and changes there trigger throttled full refreshes of the grid. Clicks and
 * long clicks go back to the activity, which onAttach requires to implement FileListCallback and
 * which onDetach releases.
 */
package com.miraria.globalmessenger.ui.screen.messenger.filelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;
import com.garteno.lib.widget.popupmenuchat.SpacingItemDecoration;
import com.garteno.lib.widget.typecellchat.ImageChatViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import app.messenger.AccountStore;
import app.messenger.BatchedUpdateScheduler;
import app.messenger.DirectoryWatcher;
import app.messenger.FileItemList;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import app.messenger.HttpHeaders;
import com.bumptech.glide.request.RequestListener;
import app.messenger.ImageOptions;
import com.bumptech.glide.request.target.Target;
import app.messenger.ResumableFileTransfer;
import app.messenger.ServerAddress;
import app.messenger.WarningOverlayBase;

public class ImageFileListFragment extends WarningOverlayBase {
    private static class ImageAdapter extends RecyclerView.Adapter<ImageChatViewHolder> {

        /**
         * Builds authenticated thumbnail requests against the session server. Host and user key
         * are read once at construction, so a later server or account change is not seen by an
         * existing loader. The adapter is held weakly, so a pending Glide callback does not keep
         * it reachable.
         */
        private static class HttpThumbnailLoader {
            private WeakReference<ImageAdapter> adapterRef;
            private String serverHost;
            private String userKey;

            public HttpThumbnailLoader(ImageAdapter adapter) {
                ServerAddress server = SessionUtil.getServerInfo(adapter.activity);
                // A missing server or account leaves an empty string, and loadHttpThumbnail then
                // returns before starting any request.
                this.serverHost = server != null ? server.getHost() : "";
                Account account = AccountStore.getSelectedAccount(adapter.activity);
                this.userKey = account != null ? account.getUserKey() : "";
                this.adapterRef = new WeakReference<>(adapter);
            }

            void loadHttpThumbnail(final Context context, RequestManager requestManager, final ImageOptions requestOptions, String roomKey, final Message2 item, final ImageView imageView, final ConstraintLayout layoutContainer) {
                // If any piece of the URL or headers is missing, no request is made and the
                // ImageView is left as it was.
                if (TextUtils.isEmpty(this.serverHost) || TextUtils.isEmpty(this.userKey) || TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(item.getNumber())) {
                    return;
                }
                final ImageAdapter adapter = this.adapterRef.get();
                if (adapter == null) {
                    return;
                }
                if (layoutContainer != null) {
                    // Lays the cell out before the request starts; the real ratio is applied later
                    // in onResourceReady, once the image size is known.
                    adapter.bindThumbnail(layoutContainer, imageView, item, "", false);
                }
                String url = String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_thumb_one.php?timestamp=%s&number=%s&roomkey=%s", new Object[]{"https://", this.serverHost, "" + item.getCreateDate(), item.getNumber(), roomKey});
                // The headers repeat the query values and add a freshly obtained auth key. Both
                // listener methods return false, so Glide still places the result or error into
                // imageView itself.
                requestManager.load(new GlideUrl(url, HttpHeaders.fileInfoHeaders(SessionUtil.getNewAuthKey(context), this.userKey, "" + item.getCreateDate(), item.getNumber(), roomKey))).apply(requestOptions).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException glideException, Object obj, Target<Drawable> target, boolean z) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean z) {
                        ImageAdapter imageAdapter;
                        // The adapter is read again through the weak reference because it may have
                        // been collected by the time the image arrives.
                        if (layoutContainer != null && (imageAdapter = adapterRef.get()) != null) {
                            String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            imageAdapter.bindThumbnail(layoutContainer, imageView, item, ratio);
                            return false;
                        }
                        return false;
                    }
                }).into(imageView);
            }
        }

        /**
         * Must be assigned before HttpThumbnailLoader is constructed, since that constructor reads
         * adapter.activity.
         */
        private Activity activity;
        LayoutInflater inflater;
        /**
         * Set when the session supports "GETTHUMBNAIL"; it is only passed on to
         * transferStateHelper.
         */
        private boolean useServerThumbnail;
        /**
         * Set when the session supports "HTTPTHUMBNAILONE"; it selects the server-thumbnail branch
         * in onBindViewHolder.
         */
        private boolean useHttpThumbnail;
        private RequestManager imageLoader;
        private ImageOptions placeholderOptions;
        private FileItemList items;
        private HttpThumbnailLoader httpLoader;
        private ImageOptions thumbnailOptions;
        private int thumbnailSize;
        private ConstraintSet constraintSet;
        private BatchedUpdateScheduler transferStateHelper;

        /**
         * Maps each transfer state path to its watcher, so each path has at most one watcher at a
         * time.
         */
        private HashMap<String, DirectoryWatcher> thumbnailLoaders;
        /**
         * Created with the default constructor, so it posts to the looper of the thread that
         * builds the adapter.
         */
        private Handler handler = new Handler();
        /**
         * Time of the last scheduleRefresh call, not of the last refresh that actually ran.
         */
        long lastRefreshTime = 0;

        private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        private ImageFileListFragment fragment;
        private String roomKey;

        // Throttles refreshes triggered by file changes: runs at once when the last one is old enough, else later.
        private void scheduleRefresh() {
            // Drops any refresh still waiting, so a burst of changes ends in a single
            // notifyDataSetChanged.
            handler.removeCallbacks(refreshRunnable);

            long now = System.currentTimeMillis();
            // Example: calls at 0 ms, 30 ms and 60 ms. The first runs at once; the second is moved
            // to 80 ms; the third cancels that and moves it to 110 ms. Because lastRefreshTime is
            // updated on every call, changes arriving under 120 ms apart keep pushing the refresh
            // later.
            if (now > lastRefreshTime + 120L) {
                handler.post(refreshRunnable);
            } else {
                handler.postDelayed(refreshRunnable, 50);
            }
            lastRefreshTime = now;
        }

        /**
         * Called from the fragment's onDestroy to clear the batched transfer-state scheduler.
         */
        public void cancelPending() {
            if (transferStateHelper != null) {
                transferStateHelper.clear();
            }
        }

        private void removeWatcher(String key) {
            DirectoryWatcher watcher = thumbnailLoaders.get(key);
            if (watcher != null) {
                // The listener is detached before stopping, so this watcher can no longer call
                // scheduleRefresh.
                watcher.setListener(null);
                watcher.stopWatching();
                thumbnailLoaders.remove(key);
            }
        }

        private void watchDirectory(String displayName) {
            // Rebinding a cell whose transfer is still running reuses the existing watcher instead
            // of adding a second one.
            if (!thumbnailLoaders.containsKey(displayName)) {
                DirectoryWatcher watcher = new DirectoryWatcher(displayName);
                watcher.setListener(new DirectoryWatcher.Listener() {
                    @Override
                    public void onChange(String path) {
                        scheduleRefresh();
                    }
                });
                thumbnailLoaders.put(displayName, watcher);
                watcher.startWatching();
            }
        }

        ImageAdapter(Activity activity, RequestManager requestManager, ImageFileListFragment fragment) {
            this.constraintSet = new ConstraintSet();
            this.activity = activity;
            this.useHttpThumbnail = SessionUtil.hasSupportApi(activity, "HTTPTHUMBNAILONE");
            this.httpLoader = new HttpThumbnailLoader(this);
            this.items = new FileItemList();
            this.fragment = fragment;
            this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
            this.useServerThumbnail = SessionUtil.hasSupportApi(activity, "GETTHUMBNAIL");
            this.imageLoader = requestManager;
            this.thumbnailSize = ImageHelper.getThumbnailSize(activity);

            this.placeholderOptions = ImageHelper.createRequestOptions();
            this.thumbnailLoaders = new HashMap<>();
            // Thumbnails are center-cropped to a square of thumbnailSize, with a placeholder and
            // no fade-in.
            this.thumbnailOptions = new ImageOptions().placeholder(R.drawable.fl_placeholder_bg).centerCrop().dontAnimate().override(thumbnailSize);
            transferStateHelper = new BatchedUpdateScheduler(activity, useHttpThumbnail, useServerThumbnail);
        }

        @Override
        public ImageChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageChatViewHolder(inflater.inflate(R.layout.fl_grid_item_image, parent, false));
        }

        /**
         * The list is copied into the adapter's own FileItemList, and null gives an empty grid.
         * roomKey is stored before the notify so every rebind uses the new room.
         */
        public void setItems(FileItemList items, String roomKey) {
            this.roomKey = roomKey;
            this.items.clear();
            if (items != null)
                this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ImageChatViewHolder holder, int position) {
            final Message2 item = items.get(position);
            MessageDetail file = item.getFile();
            if (file != null) {
                // No thumbnail file makes this a default-icon item. Its icon is chosen from the
                // file name's extension and is used only in the isDefaultIcon branch.
                File thumbnail = file.findThumbnail(activity, roomKey, item.getNumber());
                boolean isDefaultIcon = thumbnail == null;
                int iconRes = isDefaultIcon
                        ? FileIconResolver.getIconForExtension(FileUtils.getFileExtension(file.getFileName()))
                        : R.drawable.tc_ic_default;
                boolean hasHttpThumbnail = !TextUtils.isEmpty(file.getHttpServerHostName());
                boolean shouldDownload = false;

                // Branches are tried in order: a set HTTP server host loads getFilePath(), server
                // thumbnails come next, then the extension icon, and only otherwise the local
                // thumbnail. So a local thumbnail is used only when neither HTTP option applies.
                if (hasHttpThumbnail) {
                    bindThumbnail(holder.rootLayout, holder.image, item, file.getFilePath(), false);

                    final ImageOptions requestOptions = thumbnailOptions;
                    imageLoader.load(item.getFile().getFilePath()).apply(requestOptions).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            bindThumbnail(holder.rootLayout, holder.image, item, ratio);
                            return false;
                        }
                    }).into(holder.image);
                } else if (useHttpThumbnail) {
                    httpLoader.loadHttpThumbnail(activity, imageLoader, thumbnailOptions, roomKey, item, holder.image, holder.rootLayout);
                } else if (isDefaultIcon) {
                    bindThumbnail(holder.rootLayout, holder.image, item, file.getFilePath(), true);
                    imageLoader.asBitmap().load(Integer.valueOf(iconRes)).apply(placeholderOptions).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            String ratio = GlobalMessenger.getAspectRatio(resource.getWidth(), resource.getHeight());
                            bindThumbnail(holder.rootLayout, holder.image, item, ratio);
                            return false;
                        }
                    }).into(holder.image);
                } else {
                    bindThumbnail(holder.rootLayout, holder.image, item, thumbnail.getPath(), false);
                    imageLoader.load(thumbnail).apply(thumbnailOptions).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            bindThumbnail(holder.rootLayout, holder.image, item, ratio);
                            return false;
                        }
                    }).into(holder.image);
                }

                // The display name is the transfer state path for the file key. If that comes out
                // empty, it falls back to the path for the joined room key and message number.
                String displayName = resolveDisplayName(file.getFileKey());
                if (TextUtils.isEmpty(displayName)) {
                    displayName = resolveDisplayName(Message2.joinKey(roomKey, item.getNumber()));
                }

                int downloadProgress = FeatureUtils.getDownloadPercent(file, displayName);
                int downloadState = FeatureUtils.getFileStatus(file, displayName);
                // The values are Android visibility constants: 0 is VISIBLE, 4 is INVISIBLE and 8
                // is GONE.
                int infoVisibility = 4;
                int progressBarVisibility = 8;
                switch (downloadState) {
                    // States 2, 8 and 0 mark the item for automatic opening; states 3, 5, 6 and 7
                    // show the error icon. Every state except the in-progress default stops
                    // watching its path.
                    case 2:
                    case 8:
                        removeWatcher(displayName);
                        infoVisibility = 4;
                        shouldDownload = true;
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        removeWatcher(displayName);
                        infoVisibility = 0;
                        break;
                    case 0:
                        removeWatcher(displayName);
                        shouldDownload = true;
                        infoVisibility = 4;
                        break;
                    default:
                        // Transfer in progress: follow the state file for progress updates
                        watchDirectory(displayName);
                        progressBarVisibility = 0;
                        infoVisibility = 4;
                        break;
                }
                // The action overlay is shown when either the progress bar or the error icon is
                // visible, and removed otherwise.
                holder.actionView.setVisibility(progressBarVisibility == 0 || infoVisibility == 0 ? 0 : 8);
                holder.errorIcon.setVisibility(infoVisibility);
                holder.progress.setVisibility(progressBarVisibility);
                holder.progress.setProgress(downloadProgress);

                // Items without a local thumbnail go to update; items with one go to
                // scheduleUpdate. Both get the current roomKey.
                if (isDefaultIcon) {
                    transferStateHelper.update(roomKey, item);
                } else {
                    transferStateHelper.scheduleUpdate(roomKey, item);
                }

                holder.bookmarkIcon.setVisibility(8);
                if (item.hasMediaPath()) {
                    holder.bookmarkIcon.setVisibility(0);
                }
                // Items with an HTTP server host are never auto-opened from here.
                if (!hasHttpThumbnail) {
                    requestDownloadIfNeeded(item, shouldDownload);
                }
            }
            // Listeners are set again on every bind, so a recycled cell reports the item it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callback is null after onDetach, and a click then does nothing.
                    if (fragment.callback != null) {
                        fragment.callback.onItemClicked(item);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fragment.notifyItemLongClick(item);
                    // Returning true consumes the long press, so no click is also delivered.
                    return true;
                }
            });
        }

        private void requestDownloadIfNeeded(Message2 item, boolean z) {
            if (fragment.callback != null) {
                // The activity is asked to open the file only when the bind marked it for opening
                // and the message reports the file as small enough.
                if (z && item.isFileSmallEnough()) {
                    fragment.callback.onFileOpen(item);
                }
            }
        }

        private String resolveDisplayName(String fileKey) {
            return ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(activity), fileKey);
        }

        /**
         * Stops and forgets every directory watcher, so the next bind of an in-progress item
         * starts a fresh one.
         */
        public void cancelAllLoads() {
            for (DirectoryWatcher watcher : thumbnailLoaders.values()) {
                watcher.setListener(null);
                watcher.stopWatching();
            }
            thumbnailLoaders.clear();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so they change whenever the list is replaced.
            return position;
        }

        /**
         * Used before a load starts, with a path or key and a flag; the icon branch passes true.
         */
        private void bindThumbnail(ConstraintLayout layoutContainer, ImageView imageView, Message2 message2, String pathOrKey, boolean z) {
            GlobalMessenger.applyPhotoRatio(null, layoutContainer, constraintSet, imageView, message2, pathOrKey, z);
        }

        /**
         * Used from onResourceReady with the computed ratio string; both overloads share one
         * ConstraintSet.
         */
        private void bindThumbnail(ConstraintLayout constraintLayout, ImageView imageView, Message2 message2, String str) {
            GlobalMessenger.applyPhotoRatioIfChanged(null, constraintLayout, constraintSet, imageView, message2, str);
        }
    }

    /**
     * Implemented by the host activity. loadFiles reports whether a load began: true shows the
     * bottom spinner, false ends the load-more state.
     */
    public interface FileListCallback {
        void onItemClicked(Message2 message2);

        void onItemMenu(Message2 message2);

        void reloadImageFiles();

        boolean loadFiles(boolean refresh);

        void onFileOpen(Message2 message2);
    }

    private FileListCallback callback;
    private LoadMoreRecycleUniversalView fileGrid;
    private ImageAdapter adapter;
    private ImageView noFileView;
    private ProgressBar topProgress;
    private ProgressBar bottomProgress;
    private SwipeRefreshLayout swipeRefresh;

    private TextView infoText;

    /**
     * Re-enables paging and stops the grid's loading state. bottomProgress is used without a null
     * check, so this must follow onCreateView.
     */
    public void finishLoadMore() {
        if (fileGrid != null) {
            fileGrid.setCanLoadMore(true);
            fileGrid.stopLoading();
        }
        bottomProgress.setVisibility(View.GONE);
    }

    public ImageFileListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // FileListCallback.
        this.callback = (FileListCallback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_file_list_image, container, false);
        infoText = (TextView) rootView.findViewById(R.id.tv_information);
        topProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_image);
        // The top spinner starts visible only while MessengerCenterService is running.
        topProgress.setVisibility(MessengerCenterService.isServiceRunning(getActivity()) ? View.VISIBLE : View.GONE);
        bottomProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_image_bottom);
        fileGrid = (LoadMoreRecycleUniversalView) rootView.findViewById(R.id.fl_grid_image);
        fileGrid.addItemDecoration(new SpacingItemDecoration(toPx(5)));
        fileGrid.setItemAnimator(new DefaultItemAnimator());
        noFileView = (ImageView) rootView.findViewById(R.id.fl_image_nofile);
        adapter = new ImageAdapter(getActivity(), GlideHelper.getGlideRequests(this), this);
        fileGrid.setAdapter(adapter);

        noFileView.setVisibility(View.GONE);
        if (callback != null) {
            // Asks the activity for data right after the adapter is attached, so a following
            // setFileList has somewhere to put it.
            callback.reloadImageFiles();
        }
        fileGrid.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (callback.loadFiles(false)) {
                    bottomProgress.setVisibility(View.VISIBLE);
                } else {
                    fileGrid.stopLoading();
                }
            }
        });
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is only requested while the service runs; otherwise the spinner is
                // stopped at once. After a request, setFileList with isRefresh stops it.
                if (MessengerCenterService.isServiceRunning(getActivity())) {
                    callback.loadFiles(true);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after onCreateView, hence the null check.
        if (adapter != null)
            adapter.cancelPending();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = null;
    }

    /**
     * Swaps the empty-list image and top spinner for the information text.
     */
    public void showInformation() {
        noFileView.setVisibility(View.GONE);
        topProgress.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
    }

    /**
     * Returns fileGrid.isAtBottom(), or false before the view exists.
     */
    public boolean hasMoreToLoad() {
        if (fileGrid != null) {
            return fileGrid.isAtBottom();
        }
        return false;
    }

    public void showLoadingIfEmpty() {
        noFileView.setVisibility(View.GONE);
        // The top spinner is shown only when the grid has no items, so existing rows are not
        // covered by it.
        if (adapter != null && adapter.getItemCount() <= 0) {
            topProgress.setVisibility(View.VISIBLE);
        }
    }

    private int toPx(int dp) {
        // Converts dp to whole pixels: 5 dp at density 2.0 gives 10, and at density 1.5 gives 7.5,
        // which rounds to 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private void notifyItemLongClick(Message2 item) {
        if (callback != null) {
            callback.onItemMenu(item);
        }
    }

    public void onPlaceholder() {
    }

    /**
     * A refresh stops both spinners and, once the new items are in, shows the empty-list image
     * when there are none. A paging update leaves the empty-list image as it was.
     */
    public void setFileList(FileItemList items, String roomKey, boolean isRefresh) {
        if (isRefresh) {
            swipeRefresh.setRefreshing(false);
            topProgress.setVisibility(View.GONE);
        }
        adapter.setItems(items, roomKey);
        if (isRefresh) {
            noFileView.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the adapter's directory watchers are stopped here.
     */
    public void cancelPendingLoads() {
        if (adapter != null) {
            adapter.cancelAllLoads();
        }
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
