/*
 * Shows a room's file messages in a load-more list with swipe-to-refresh, and hands all fetching
 * and item actions to the hosting activity, which onAttach casts to FileListListener. The host
 * pushes results in through setFiles, which replaces the adapter's whole item list.
 * finishLoadMore, showEmptyState and showInfo switch the progress, empty and info views. The
 * adapter binds each Message2 to an icon, name, size, date and transfer state. For a file whose
 * status shows neither done nor error, it keeps a DirectoryWatcher on its state path so that
 * changes trigger throttled refreshes; clearCache stops these watchers. onCreateView must run
 * before setFiles, finishLoadMore or showInfo, because they use views it assigns without null
 * checks.
 */
package com.miraria.globalmessenger.ui.screen.messenger.filelist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.TimeUtils;
import com.miraria.core.util.FileUtils;
import com.garteno.android.clouddiskexplorer.CloudDiskAdapter;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;
import com.garteno.lib.widget.typecellchat.FileListViewHolder;

import java.util.HashMap;

import app.messenger.DirectoryWatcher;
import app.messenger.FileItemList;
import app.messenger.ImageOptions;
import app.messenger.ResumableFileTransfer;
import app.messenger.WarningOverlayBase;

public class FileListFragment extends WarningOverlayBase {

    /**
     * Set in onAttach and nulled in onDetach; adapter callbacks check it for null, but the
     * load-more and refresh listeners call it directly.
     */
    private FileListListener listener;
    private LoadMoreRecycleUniversalView fileList;
    private FileListAdapter adapter;
    private ImageView noFileView;
    private TextView infoText;
    private ProgressBar networkProgress;
    private ProgressBar loadMoreProgress;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Re-enables load-more after a page arrives and hides the bottom spinner that onLoadMore
     * shows.
     */
    public void finishLoadMore() {
        if (fileList != null) {
            fileList.setCanLoadMore(true);
            fileList.finishLoading();
        }
        loadMoreProgress.setVisibility(View.GONE);
    }

    /**
     * Brings back the network spinner only while the adapter holds no items, so a refresh over a
     * filled list shows no spinner.
     */
    public void showEmptyState() {
        noFileView.setVisibility(View.GONE);
        if (adapter != null) {
            if (adapter.getItemCount() <= 0) networkProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the list view exists and is scrolled to its bottom.
     */
    public boolean canLoadMore() {
        return fileList != null && fileList.isAtBottom();
    }

    /**
     * Stops every transfer watcher; later binds of in-progress files create new ones.
     */
    public void clearCache() {
        if (adapter != null) {
            adapter.clearWatchers();
        }
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement FileListListener.
        listener = (FileListListener) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_file_list_etc, container, false);
        infoText = inflate.findViewById(R.id.tv_information);
        networkProgress = inflate.findViewById(R.id.progress_bar_etc);
        // The first-load spinner starts visible only when the messenger service reports it is
        // running.
        networkProgress.setVisibility(!MessengerCenterService.isServiceRunning(getActivity()) ? View.GONE : View.VISIBLE);
        loadMoreProgress = inflate.findViewById(R.id.progress_bar_image_bottom);
        fileList = inflate.findViewById(R.id.fl_listview_file);
        fileList.setItemAnimator(new DefaultItemAnimator());
        noFileView = inflate.findViewById(R.id.fl_file_nofile);
        // The adapter keeps the fragment so bound rows can reach its listener and its long-click
        // handler.
        adapter = new FileListAdapter(getActivity(), GlideHelper.getGlideRequests(this), this);
        fileList.setAdapter(adapter);
        noFileView.setVisibility(View.GONE);
        swipeRefresh = inflate.findViewById(R.id.swipe_refresh);
        // Asks for the first load each time the view is built; results come back through setFiles.
        if (listener != null) listener.reloadOtherFiles();
        fileList.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnRecycleLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A true return means another page was requested, so the bottom spinner stays up
                // until finishLoadMore; on false the loading state ends at once.
                if (listener.loadOtherFiles(false)) loadMoreProgress.setVisibility(View.VISIBLE);
                else fileList.finishLoading();
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without the running service no reload is requested, so the refresh indicator is
                // cleared here; otherwise setFiles with refresh true clears it.
                if (MessengerCenterService.isServiceRunning(getActivity())) {
                    listener.loadOtherFiles(true);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        return inflate;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, adapter clicks and play-state checks skip the host.
        listener = null;
    }

    public void onEmpty() {
    }

    /**
     * Replaces the empty image and network spinner with the information text.
     */
    public void showInfo() {
        noFileView.setVisibility(View.GONE);
        networkProgress.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
    }

    /**
     * A long press opens the host's menu for that message.
     */
    private void onItemLongClick(Message2 message) {
        if (listener != null) {
            listener.onFileMenu(message);
        }
    }

    /**
     * Binds Message2 rows and owns one DirectoryWatcher per transfer state path. Item ids are
     * plain positions.
     */
    private static class FileListAdapter extends RecyclerView.Adapter<FileListViewHolder> {

        private FileItemList items;
        LayoutInflater inflater;
        private Activity activity;
        private ImageOptions imageOptions;
        private RequestManager imageLoader;
        /**
         * Created on the thread that builds the adapter (onCreateView), so notifyRunnable runs on
         * that thread's looper.
         */
        private Handler handler = new Handler();
        long lastNotifyTime = 0;
        private Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        /**
         * Keyed by resolved state path, so rows sharing a path share one watcher.
         */
        private HashMap<String, DirectoryWatcher> watchers = new HashMap<>();
        private FileListFragment fragment;
        private String roomKey;

        public FileListAdapter(Activity activity, RequestManager imageLoader, FileListFragment fragment) {
            super();
            this.activity = activity;
            this.fragment = fragment;
            this.items = new FileItemList();
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.imageLoader = imageLoader;
            imageOptions = ImageHelper.createRequestOptions();
        }

        /**
         * Detaches the listener before stopping so a late change event cannot schedule a refresh;
         * does nothing if no watcher exists for the path.
         */
        private void removeWatcher(String resumePath) {
            DirectoryWatcher w = watchers.get(resumePath);
            if (w != null) {
                w.setListener(null);
                w.stopWatching();
                watchers.remove(resumePath);
            }
        }

        /**
         * Builds the resumable-transfer state path for a file key under the app's files directory.
         */
        private String resolvePath(String fileKey) {
            String storage = FileStorage.getFilesDir(activity);
            return ResumableFileTransfer.buildStatePath(storage, fileKey);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Throttles refreshes: notifies at once unless the last one was within 120 ms, else after 50 ms
        private void scheduleNotify() {
            // Cancelling first collapses a burst into one refresh. Example: with the last request
            // at t=0, a change at t=60 posts a 50 ms delay, and another at t=90 cancels that and
            // reposts for t=140.
            handler.removeCallbacks(notifyRunnable);
            long now = System.currentTimeMillis();
            if (now > lastNotifyTime + 120) {
                handler.post(notifyRunnable);
            } else {
                handler.postDelayed(notifyRunnable, 50);
            }
            // Records when the request was made, not when the refresh runs.
            lastNotifyTime = now;
        }

        @Override
        public void onViewRecycled(@NonNull FileListViewHolder holder) {
            super.onViewRecycled(holder);
            // Cancels the holder's pending icon load so it cannot land in the reused view.
            imageLoader.clear(holder.fileImage);
        }

        @NonNull
        @Override
        public FileListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fl_list_item_file, parent, false);
            return new FileListViewHolder(view);
        }

        /**
         * Copies the entries into the adapter's own list; a null input leaves it empty. roomKey is
         * kept for the fallback state path in onBindViewHolder.
         */
        public void setItems(FileItemList in, String roomKey) {
            items.clear();
            if (in != null) items.addAll(in);
            this.roomKey = roomKey;
            notifyDataSetChanged();
        }

        /**
         * Adds at most one watcher per path; each change event from it asks for a throttled
         * refresh.
         */
        private void addWatcher(String filePath) {
            if (!watchers.containsKey(filePath)) {
                DirectoryWatcher w = new DirectoryWatcher(filePath);
                w.setListener(new DirectoryWatcher.Listener() {
                    @Override
                    public void onChange(String p) {
                        scheduleNotify();
                    }
                });
                watchers.put(filePath, w);
                w.startWatching();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final FileListViewHolder holder, int position) {
            final Message2 data = items.get(position);
            MessageDetail fileDetail = data.getFile();
            // Rows without file details are skipped, and nothing in the holder is updated for
            // them.
            if (fileDetail == null) return;
            int type = data.getType();
            int fileIcon = R.drawable.tc_ic_play_in;
            // Type 7 rows get a play icon, or a pause icon when the host reports that file and
            // number as playing; other types get an icon chosen by file extension.
            if (type == 7) {
                if (fragment.listener != null && fragment.listener.isPlaying(fileDetail.getFilePath(), data.getNumber())) {
                    fileIcon = R.drawable.tc_ic_pause_in;
                }
            } else {
                fileIcon = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(fileDetail.getFileName()));
            }
            imageLoader.load(fileIcon).apply(imageOptions).into(holder.fileImage);
            holder.fileName.setText(fileDetail.getFileName());
            // The byte count is passed to the formatter as a decimal string.
            holder.fileSize.setText(CloudDiskAdapter.formatFileSize("" + fileDetail.getFileSize()));
            holder.timeText.setText(TimeUtils.formatDateTime(activity, data.getCreateDate()));

            String filePath = resolvePath(fileDetail.getFileKey());
            // When the file key gives no path, the path falls back to the key joined from room key
            // and message number.
            if (TextUtils.isEmpty(filePath)) {
                filePath = resolvePath(Message2.joinKey(roomKey, data.getNumber()));
            }
            int progress = FeatureUtils.getDownloadPercent(fileDetail, filePath);
            int status = FeatureUtils.getFileStatus(fileDetail, filePath);
            int progressVis = View.GONE;
            int errorVis = View.INVISIBLE;
            int bgVis = View.GONE;
            // Statuses 2, 8 and 0 show the file icon, statuses 3, 5, 6 and 7 show the error icon,
            // and all three of these branches drop any watcher. Any other status shows progress
            // and watches the path so refreshes follow the transfer.
            if (status == 2 || status == 8) {
                removeWatcher(filePath);
            } else if (status == 3 || status == 5 ||
                    status == 7 || status == 6) {
                removeWatcher(filePath);
                progressVis = View.GONE;
                errorVis = View.VISIBLE;
            } else if (status == 0) {
                removeWatcher(filePath);
                progressVis = View.GONE;
            } else {
                progressVis = View.VISIBLE;
                addWatcher(filePath);
            }
            holder.errorIcon.setVisibility(errorVis);
            holder.fileProgress.setVisibility(progressVis);
            holder.fileProgress.setProgress(progress);
            // The file icon shows only when neither the error icon nor the progress bar is
            // visible; status 3, for example, leaves it GONE.
            if (errorVis != View.VISIBLE && progressVis != View.VISIBLE) bgVis = View.VISIBLE;
            holder.fileImage.setVisibility(bgVis);

            // Listeners are rebound on every bind so they capture this row's message, not one from
            // a recycled position.
            holder.fileItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragment.listener != null) {
                        fragment.listener.onFileClick(data);
                    }
                }
            });
            holder.fileItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    fragment.onItemLongClick(data);
                    return true;
                }
            });
            // Reset before the check because holders are reused across rows.
            holder.bookmarkIcon.setVisibility(View.GONE);
            if (data.hasMediaPath()) {
                holder.bookmarkIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each watcher's listener is detached before it stops, as in removeWatcher.
         */
        public void clearWatchers() {
            for (DirectoryWatcher w : watchers.values()) {
                w.setListener(null);
                w.stopWatching();
            }
            watchers.clear();
        }

    }

    /**
     * Implemented by the hosting activity; every file fetch and item action goes through it.
     */
    public interface FileListListener {
        void onFileClick(Message2 message);

        void onFileMenu(Message2 message);

        boolean isPlaying(String filePath, String number);

        void reloadOtherFiles();

        /**
         * reset is true from swipe-to-refresh and false from load-more; only load-more reads the
         * result.
         */
        boolean loadOtherFiles(boolean reset);
    }

    /**
     * The adapter list is replaced, not appended, so each call must carry every file to show.
     * refresh true also ends the swipe and network spinners and shows the empty image when the
     * list is empty; refresh false only swaps the items.
     */
    public void setFiles(FileItemList files, String roomKey, boolean refresh) {
        if (refresh) {
            swipeRefresh.setRefreshing(false);
            networkProgress.setVisibility(View.GONE);
        }
        adapter.setItems(files, roomKey);
        if (refresh) {
            noFileView.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

}
