/*
 * Shows one room's bookmarked messages as a paged list, and drives loading, refreshing, deleting
 * and auto-downloading through callbacks to the host activity. The room key comes from the
 * fragment arguments, and the host is cast to RoomBookmarkListener when the fragment attaches. The
 * host answers page requests by calling updateList, which copies the list into the adapter, and
 * finishLoadMore. The adapter binds each message either as a file row (download state, thumbnail,
 * cloud and forward buttons) or as a plain text row. It watches the state paths of files still
 * transferring and batches the refreshes their changes trigger. Sender lookup casts the activity
 * to BookMarkListByRoomKeyActivity, so the adapter needs that host.
 */
package com.miraria.globalmessenger.ui.screen.messenger.bookmark;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.miraria.core.util.FileUtils;
import com.garteno.android.clouddiskexplorer.CloudDiskAdapter;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;
import com.garteno.lib.widget.typecellchat.ImRoomViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import app.messenger.AccountStore;
import app.messenger.BatchedUpdateScheduler;
import app.messenger.ChatDataAccess;
import app.messenger.DirectoryWatcher;
import app.messenger.FileItemList;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import app.messenger.HttpHeaders;
import com.bumptech.glide.request.RequestListener;
import app.messenger.ImageOptions;
import com.bumptech.glide.request.target.Target;
import app.messenger.ProviderFactory;
import app.messenger.ResumableFileTransfer;
import app.messenger.RoomInfo;
import app.messenger.ServerAddress;
import app.messenger.WarningOverlayBase;

/**
 * Views are looked up in onCreateView. listener exists only between onAttach and onDetach, so most
 * callbacks check it for null first.
 */
public class RoomBookmarkFragment extends WarningOverlayBase {
    private TextView roomNameText;
    private ProgressBar progressBar;
    private ProgressBar loadMoreProgress;
    private LoadMoreRecycleUniversalView loadMoreView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private RoomBookmarkAdapter adapter;
    /**
     * The host activity, cast in onAttach and set back to null in onDetach.
     */
    private RoomBookmarkListener listener;

    /**
     * Stores the room key under "EXTRA_ROOM_KEY", the key onActivityCreated reads back. Android
     * keeps fragment arguments when it recreates the fragment, so the key survives.
     */
    public static RoomBookmarkFragment newInstance(String roomKey) {
        RoomBookmarkFragment fragment = new RoomBookmarkFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_ROOM_KEY", roomKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implements ProviderFactory so that it can be passed to ChatRoom.getDisplayName as the
     * provider. Both the row binding and the fragment title use it this way.
     */
    private static class RoomBookmarkAdapter extends RecyclerView.Adapter<ImRoomViewHolder> implements ProviderFactory {
        LayoutInflater inflater;
        private final RequestManager glideRequests;
        /**
         * Maps the value each message returns from getThumbnailUrl to its ChatRoom. Only non-null
         * lookups are stored. clearRoomCache empties the map.
         */
        private HashMap<String, ChatRoom> roomCache = new HashMap<>();
        /**
         * The adapter's own list. setItems copies entries into it, so later changes to the
         * caller's list do not reach the adapter.
         */
        private FileItemList items;
        private Activity activity;
        private RoomBookmarkFragment fragment;
        private ImageOptions placeholderOptions;
        private ImageOptions errorOptions;
        private int thumbnailSize;
        /**
         * The no-argument Handler binds to the looper of the thread that builds the adapter, which
         * is onCreateView's thread. notifyRunnable therefore runs there.
         */
        private Handler handler = new Handler();
        private BatchedUpdateScheduler downloadHelper;
        /**
         * Both flags are read once in the constructor from the session's supported API list. A
         * change in support only takes effect with a new adapter.
         */
        private boolean useGetThumbnail;
        private boolean useHttpThumbnail;
        private ServerThumbnailLoader serventLoader;
        /**
         * Holds one watcher per state path, so rebinding a row that is still transferring does not
         * start a second watcher on the same path.
         */
        private HashMap<String, DirectoryWatcher> thumbnailWatchers = new HashMap<>();

        /**
         * activity must be assigned before ServerThumbnailLoader is built, because the loader
         * reads adapter.activity to get the server host and account.
         */
        public RoomBookmarkAdapter(Activity context, RequestManager requestManager, RoomBookmarkFragment listener) {
            this.activity = context;
            this.items = new FileItemList();
            this.fragment = listener;
            this.useHttpThumbnail = SessionUtil.hasSupportApi(activity, "HTTPTHUMBNAILONE");
            serventLoader = new ServerThumbnailLoader(this);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.useGetThumbnail = SessionUtil.hasSupportApi(context, "GETTHUMBNAIL");
            this.glideRequests = requestManager;
            thumbnailSize = ImageHelper.getThumbnailSize(activity);
            placeholderOptions = ImageHelper.createRequestOptions();
            // The error drawable is shown when a thumbnail load fails. Images are overridden to a
            // thumbnailSize square and center-cropped.
            errorOptions = new ImageOptions().error(R.drawable.tc_bg_error).override(thumbnailSize).centerCrop().build();
            downloadHelper = new BatchedUpdateScheduler(activity, useHttpThumbnail, useGetThumbnail);
        }

        /**
         * Starts at most one watcher per path. Every change event calls scheduleRefresh, which
         * rebinds the whole list rather than one row. The watcher stays until a later bind sees a
         * settled state and calls stopThumbnailWatch, or until clearThumbnailWatchers runs.
         */
        private void watchFile(String statePath) {
            if(!thumbnailWatchers.containsKey(statePath)) {

                DirectoryWatcher watcher = new DirectoryWatcher(statePath);
                watcher.setListener(new DirectoryWatcher.Listener() {
                    @Override
                    public void onChange(String path) {
                        scheduleRefresh();
                    }
                });

                thumbnailWatchers.put(statePath, watcher);
                watcher.startWatching();
            }

        }


        /**
         * A single shared instance, so removeCallbacks in scheduleRefresh can cancel a refresh
         * that is still pending.
         */
        private Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        /**
         * Holds the time of the last scheduleRefresh call, not of the last actual notify.
         */
        long lastNotifyTime = 0;

        // Throttles list refreshes triggered by file watcher updates.
        private void scheduleRefresh() {
            // Example: a call at t=1000 ms with lastNotifyTime 0 posts at once. A call at t=1030
            // cancels anything pending and posts for t=1080. A call at t=1060 moves that to
            // t=1110.
            handler.removeCallbacks(notifyRunnable);

            long now = System.currentTimeMillis();
            if (now > lastNotifyTime + 120) {
                handler.post(notifyRunnable);
            } else {
                handler.postDelayed(notifyRunnable, 50);
            }
            // This is updated on every call. A steady stream of events less than 120 ms apart
            // therefore keeps taking the 50 ms delayed path.
            lastNotifyTime = now;
        }


        /**
         * Clears before copying, so a null argument leaves the list empty. The full
         * notifyDataSetChanged rebinds every row without item animations.
         */
        public void setItems(FileItemList items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public ImRoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // nameText is hidden for every row here, even though binding still fills it with the
            // room name. The pre-draw listener removes itself, so it runs once per holder. On
            // first layout it shows "view all" if the title text exceeds its maximum lines.
            View root = inflater.inflate(R.layout.im_item_room, parent, false);
            ImRoomViewHolder holder = new ImRoomViewHolder(root);
            holder.viewAllText.setText(R.string.chat_view_all);
            holder.nameText.setVisibility(View.GONE);
            holder.titleText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    holder.titleText.getViewTreeObserver().removeOnPreDrawListener(this);
                    holder.viewAllText.setVisibility(holder.titleText.isExceedingMaxLines() ? View.VISIBLE : View.INVISIBLE);
                    return true;
                }
            });
            return holder;
        }


        /**
         * Builds a transfer state path under the app files directory from the given key.
         */
        private String resolveStatePath(String numberOrKey) {
            String root = FileStorage.getFilesDir(activity);
            return ResumableFileTransfer.buildStatePath(root, numberOrKey);
        }

        /**
         * Clears the listener before stopping, so a late event cannot trigger another refresh.
         * Removing the map entry lets watchFile start a new watcher if the file becomes active
         * again.
         */
        private void stopThumbnailWatch(String statePath) {
            DirectoryWatcher watcher = thumbnailWatchers.get(statePath);
            if (watcher != null) {
                watcher.setListener(null);
                watcher.stopWatching();
                thumbnailWatchers.remove(statePath);
            }
        }


        @Override
        public void onBindViewHolder(ImRoomViewHolder holder, int position) {
            // Rows split on whether the message has file details: file rows get download state and
            // a thumbnail or icon, other rows get the body preview.
            final Message2 localHolder = items.get(position);
            final MessageDetail file = localHolder.getFile();

            if (file != null) {
                holder.titleText.setText(file.getFileName());
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(CloudDiskAdapter.formatFileSize(file.getFileSize() + ""));
                holder.timeText.setText(TimeUtils.formatDateTime(activity, localHolder.getCreateDate()));
                // If the file key yields an empty path, the fallback key joins the message's
                // thumbnail URL value and its number.
                String statePath = resolveStatePath(file.getFileKey());
                if(TextUtils.isEmpty(statePath)) {
                    statePath = resolveStatePath(Message2.joinKey(localHolder.getThumbnailUrl(), localHolder.getNumber()));
                }

                // Both the percent and the status are read against the same state path, so the
                // progress bar and the state buckets below agree.
                int downPercent = FeatureUtils.getDownloadPercent(file, statePath);
                int downState = FeatureUtils.getFileStatus(file, statePath);

                boolean showError = false;
                boolean isDownloading = false;
                boolean isAllowAutoDown = false;
                // States 0, 2 and 8 stop watching and allow auto-download. States 3, 5, 6 and 7
                // stop watching and show the error icon. Any other value, for example 1 or 4,
                // starts a watcher and shows progress.
                if (downState == 2 || downState == 8) {
                    stopThumbnailWatch(statePath);
                    isAllowAutoDown = true;
                } else if(downState == 3 || downState == 5 || downState == 7 || downState == 6) {
                    stopThumbnailWatch(statePath);
                    showError = true;
                } else if(downState == 0) {
                    stopThumbnailWatch(statePath);
                    isAllowAutoDown = true;
                } else {
                    watchFile(statePath);
                    isDownloading = true;
                }

                // The error icon uses INVISIBLE, so it keeps its space. The progress bar uses
                // GONE, so it gives its space up.
                holder.errorIcon.setVisibility(showError?View.VISIBLE:View.INVISIBLE);

                holder.fileProgress.setVisibility(isDownloading?View.VISIBLE:View.GONE);
                holder.fileProgress.setProgress(downPercent);
                // Both views are hidden for error rows. The type branches below may change them
                // again: type 7 and other-file rows hide contentLayout, and types 2 and 3 hide
                // resourceImage.
                holder.contentLayout.setVisibility(showError ? View.GONE : View.VISIBLE);
                holder.resourceImage.setVisibility(showError ? View.GONE : View.VISIBLE);

                // A file counts as remote when it has a non-empty HTTP server host name. That
                // choice selects the thumbnail source and the forward button's visibility.
                boolean isRemote = !TextUtils.isEmpty(file.getHttpServerHostName());
                if (localHolder.getType() == 7) {
                    // Shows the pause icon when the listener reports access for this path and
                    // number. It falls back to the play icon when there is no listener.
                    int icon = fragment.listener != null && fragment.listener.checkRoomAccess(file.getFilePath(), localHolder.getNumber()) ? R.drawable.tc_ic_pause_in : R.drawable.tc_ic_play_in;

                    holder.contentLayout.setVisibility(View.GONE);
                    glideRequests.load(icon).apply(placeholderOptions).into(holder.resourceImage);

                } else if (localHolder.getType() == 2 || localHolder.getType() == 3) {
                    holder.resourceImage.setVisibility(View.GONE);
                    boolean usePhotoThumbnail = true;

                    File cacheFile = file.findThumbnail(activity, localHolder.getThumbnailUrl(), localHolder.getNumber());
                    int icon;
                    if (cacheFile == null) {
                        String fileExt = FileUtils.getFileExtension(file.getFileName());
                        icon = FileIconResolver.getIconForExtension(fileExt);
                        usePhotoThumbnail = false;
                    } else {
                        icon = R.drawable.tc_ic_default;
                    }

                    if (isRemote) {
                        // The layout is sized first, before the image arrives. onResourceReady
                        // then computes a ratio from the drawable's intrinsic size and reapplies
                        // it only if it changed. Returning false still lets Glide put the drawable
                        // into the view.
                        loadThumbnail(holder.contentLayout, holder.roomImage, localHolder, file.getFilePath(), false);
                        glideRequests.load(localHolder.getFile().getFilePath()).apply(errorOptions).listener(new RequestListener<Drawable>() {

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                String appliedRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                loadThumbnail(holder.contentLayout, holder.roomImage, localHolder, appliedRatio);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        }).into(holder.roomImage);
                    } else if (!useHttpThumbnail) {
                        if (usePhotoThumbnail) {
                            loadThumbnail(holder.contentLayout, holder.roomImage, localHolder, cacheFile.getPath(), false);
                            glideRequests.load(cacheFile).apply(errorOptions).listener(new RequestListener<Drawable>() {

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    String appliedRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                    loadThumbnail(holder.contentLayout, holder.roomImage, localHolder, appliedRatio);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(holder.roomImage);
                        } else {
                            // No cached thumbnail exists here, so the extension icon is loaded
                            // with isMipmap true.
                            loadThumbnail(holder.contentLayout, holder.roomImage, localHolder, file.getFilePath(), true);
                            glideRequests.load(icon).apply(placeholderOptions).listener(new RequestListener<Drawable>() {

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    String appliedRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                    loadThumbnail(holder.contentLayout, holder.roomImage, localHolder, appliedRatio);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(holder.roomImage);
                        }
                    } else {
                        // When HTTP thumbnails are supported, local type 2 and 3 rows always go to
                        // the server loader, even if a cached file was found.
                        serventLoader.loadServerThumbnail(activity, glideRequests, errorOptions, localHolder.getThumbnailUrl(), localHolder, holder.roomImage, holder.contentLayout);
                    }
                    // A cached thumbnail removes any pending entry for this message from
                    // downloadHelper. A missing one registers the message through update.
                    if (usePhotoThumbnail) {
                        downloadHelper.removePending(localHolder.getThumbnailUrl(), localHolder);
                    } else {
                        downloadHelper.update(localHolder.getThumbnailUrl(), localHolder);
                    }

                    // Auto-download applies only to local type 2 rows. It is further limited by
                    // the state check above and by the size check in autoDownload.
                    if (!isRemote && localHolder.getType() == 2) {
                        autoDownload(localHolder, localHolder.getThumbnailUrl(), isAllowAutoDown);
                    }
                } else {
                    String fileExt = FileUtils.getFileExtension(file.getFileName());
                    int icon = FileIconResolver.getIconForExtension(fileExt);
                    holder.contentLayout.setVisibility(View.GONE);
                    glideRequests.load(icon).apply(placeholderOptions).into(holder.resourceImage);
                }

                // The cloud button follows the file's cloud-disk support. Forward is offered only
                // for remote files.
                holder.cloudButton.setVisibility(file.isSupportCloudDisk() ? View.VISIBLE : View.GONE);
                holder.forwardButton.setVisibility(isRemote ? View.VISIBLE : View.GONE);
            } else {
                // Holders are recycled, so this branch resets every view the file branch may have
                // changed: the error icon, progress, file size, contentLayout and the image.
                holder.forwardButton.setVisibility(View.VISIBLE);
                holder.cloudButton.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.GONE);
                holder.resourceImage.setVisibility(View.VISIBLE);
                glideRequests.load(R.drawable.ic_right_menu_important_message).apply(placeholderOptions).into(holder.resourceImage);
                holder.errorIcon.setVisibility(View.GONE);
                holder.fileProgress.setVisibility(View.GONE);
                holder.titleText.setText(localHolder.getBodyPreview());
                holder.fileSize.setVisibility(View.GONE);
                holder.timeText.setText(TimeUtils.formatDateTime(activity, localHolder.getCreateDate()));
            }



            // Listeners are replaced on every bind and capture the final localHolder, so a click
            // acts on the message that is currently bound to the row.
            holder.cloudButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessengerCenterService.startSaveClouddiskFile(fragment.getActivity(), localHolder.getThumbnailUrl(), localHolder.getNumber(), localHolder.getCreateDate());
                }
            });

            holder.forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An unknown sender gives an empty name. The RoomInfo built from the message
                    // and that name goes to the host's menu.
                    RosterUser user = createProvider(localHolder.getSenderKey());
                    String senderName = user != null ? user.getName(activity) : "";
                    RoomInfo roomInfo = new RoomInfo(localHolder, senderName);
                    if (fragment.listener != null) {
                        fragment.listener.showMessageMenu(roomInfo);
                    }
                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only sends the delete request through the service. The shown adapter changes
                    // its rows only through setItems, so the row stays until the host supplies a
                    // new list.
                    MessengerCenterService.sendBookmarkDelete(activity, localHolder.getThumbnailUrl(), localHolder.getNumber(), localHolder.getBookmarkKey());
                }
            });

            holder.viewAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment.listener != null) {
                        fragment.listener.onViewAllClicked(localHolder.getBody());
                    }
                }
            });

            // The room lookup uses the message's thumbnail URL value as its key. The whole display
            // name is underlined.
            ChatRoom room = getRoom(localHolder.getThumbnailUrl());
            if (room != null) {
                SpannableString spannableString = new SpannableString(room.getDisplayName(activity, this));
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
                holder.nameText.setText(spannableString);
            } else {
                holder.nameText.setText("");
            }

            // Example: a sender named "Support" with a common_sent string of "sent" gives "Support
            // sent:". An unknown sender clears the label.
            RosterUser sender = createProvider(localHolder.getSenderKey());
            if (sender != null) {
                String senderInfo = String.format(Locale.ENGLISH, "%s %s:", sender.getName(activity), activity.getString(R.string.common_sent));
                holder.senderName.setText(senderInfo);
            } else {
                holder.senderName.setText("");
            }

            holder.roomItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment.listener != null) {
                        fragment.listener.onItemOpen(localHolder, localHolder.getThumbnailUrl());
                    }
                }
            });

            // A long press on a link in the title and a long click on the row both go through
            // notifyItemSelected to the host's onItemDeleted.
            holder.titleText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
                @Override
                public void onLinkLongPress() {
                    fragment.notifyItemSelected(localHolder);
                }
            });

            holder.roomItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fragment.notifyItemSelected(localHolder);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });

            // The pre-draw listener runs only once per holder, so rebinds rely on this check of
            // the current layout to show or hide "view all".
            holder.viewAllText.setVisibility(holder.titleText.isExceedingMaxLines() ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The fragment calls this from onDestroy to clear whatever downloadHelper still holds.
         */
        public void clearUpdates() {
            if (downloadHelper != null) {
                downloadHelper.clear();
            }
        }

        /**
         * Requires a listener, an allowed download state and a small enough file. The roomKey
         * passed here is the message's thumbnail URL value.
         */
        private void autoDownload(Message2 message2, String roomKey, boolean isAllowAutoDown) {
            if (fragment.listener != null && isAllowAutoDown && message2.isFileSmallEnough()) {
                Logger2.logDebug("JQT", message2.getFile().getFileName() + " allow auto " + isAllowAutoDown);
                fragment.listener.onAutoDownload(message2, roomKey);
            }
        }

        /**
         * Reads through the cache. A null lookup is not stored, so a missing room is queried again
         * on every bind.
         */
        private ChatRoom getRoom(String key) {
            ChatRoom chatRoom = roomCache.get(key);
            if (chatRoom == null) {
                chatRoom = ChatDataAccess.getInstance().getFullRoomByRoomKey(activity, key);
                if(chatRoom != null) {
                    roomCache.put(key, chatRoom);
                }
            }
            return chatRoom;
        }

        @Override
        public void onViewRecycled(@NonNull ImRoomViewHolder holder) {
            super.onViewRecycled(holder);
            // Cancels any Glide load still targeting roomImage, so a late result does not land on
            // the reused row. resourceImage is not cleared here.
            glideRequests.clear(holder.roomImage);
        }

        @Override
        public RosterUser createProvider(String key) {
            // The adapter's activity is cast to BookMarkListByRoomKeyActivity, so any other host
            // fails with ClassCastException. The RosterUser comes from that activity's
            // getCachedRoom.
            final BookMarkListByRoomKeyActivity bookMarkListByRoomKeyActivity = (BookMarkListByRoomKeyActivity) activity;
            return bookMarkListByRoomKeyActivity != null ? bookMarkListByRoomKeyActivity.getCachedRoom(key) : null;
        }

        /**
         * A static nested class holding only a WeakReference to the adapter, so its Glide
         * callbacks keep no strong path to the adapter. The server host and user key are read once
         * and default to empty strings.
         */
        private static class ServerThumbnailLoader {
            private WeakReference<RoomBookmarkAdapter> adapterRef;
            private String serverHost;
            private String userKey;

            public ServerThumbnailLoader(RoomBookmarkAdapter adapter) {
                ServerAddress serverAddress = SessionUtil.getServerInfo(adapter.activity);
                serverHost = serverAddress != null ? serverAddress.getHost() : "";

                Account account = AccountStore.getAccount(adapter.activity);
                userKey = account != null ? account.getUserKey() : "";

                adapterRef = new WeakReference<>(adapter);
            }

            void loadServerThumbnail(Context context, RequestManager glideRequests, ImageOptions errorOptions, String roomKey, Message2 message, ImageView thumbnailView, ConstraintLayout contentLayout) {
                // All four values must be non-empty. Otherwise nothing is requested and the view
                // keeps whatever it last showed.
                if (!TextUtils.isEmpty(serverHost) && !TextUtils.isEmpty(userKey) && !TextUtils.isEmpty(roomKey) && !TextUtils.isEmpty(message.getNumber())) {
                    RoomBookmarkAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        if (contentLayout != null) {
                            // Applies an empty ratio before the request starts. onResourceReady
                            // later replaces it with the real image ratio.
                            adapter.loadThumbnail(contentLayout, thumbnailView, message, "", false);
                        }

                        // The https URL combines the server host with the message create date,
                        // message number and room key as query values.
                        String url = String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_thumb_one.php?timestamp=%s&number=%s&roomkey=%s", "https://", serverHost, message.getCreateDate() + "", message.getNumber(), roomKey);

                        // The request headers carry a fresh auth key, the user key and the same
                        // create date, number and room key as the URL.
                        glideRequests.load(new GlideUrl(url, HttpHeaders.fileInfoHeaders(
                                SessionUtil.getNewAuthKey(context),
                                userKey,
                                message.getCreateDate() + "",
                                message.getNumber(),
                                roomKey))).apply(errorOptions).listener(new RequestListener<Drawable>() {

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The weak reference is read again here, because the adapter may
                                // be gone by the time the image arrives.
                                if (contentLayout != null) {
                                    RoomBookmarkAdapter adapter = adapterRef.get();
                                    if (adapter != null) {
                                        String appliedRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                        adapter.loadThumbnail(contentLayout, thumbnailView, message, appliedRatio);
                                    }
                                }
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        }).into(thumbnailView);
                    }
                }
            }
        }

        /**
         * Detaches and stops every watcher, then empties the map so later binds can register
         * watchers again.
         */
        public void clearThumbnailWatchers() {
            for(DirectoryWatcher watcher : thumbnailWatchers.values()) {
                watcher.setListener(null);
                watcher.stopWatching();
            }
            thumbnailWatchers.clear();
        }


        /**
         * One ConstraintSet is reused by every loadThumbnail call rather than allocated per row.
         */
        private ConstraintSet constraintSet = new ConstraintSet();

        /**
         * Always applies the ratio. isMipmap is true only when the image is a file-type icon
         * rather than a photo.
         */
        private void loadThumbnail(ConstraintLayout contentLayout, ImageView thumbnailView, Message2 message, String appliedRatio, boolean isMipmap) {
            GlobalMessenger.applyPhotoRatio(null, contentLayout, constraintSet, thumbnailView, message, appliedRatio, isMipmap);
        }

        /**
         * Applies the ratio only when it differs from what the layout already has. Glide callbacks
         * use it once the real image size is known.
         */
        private void loadThumbnail(ConstraintLayout contentLayout, ImageView thumbnailView, Message2 message, String appliedRatio) {
            GlobalMessenger.applyPhotoRatioIfChanged( null, contentLayout, constraintSet, thumbnailView, message, appliedRatio);
        }
    }

    public void onListCleared() {

    }

    /**
     * The host activity implements this interface, because onAttach casts the activity to it.
     */
    public interface RoomBookmarkListener {
        /**
         * true means a page request was started and the bottom progress bar should show. false
         * ends the load-more state at once. isForced is true for a swipe refresh.
         */
        boolean requestPage(boolean isForced);

        void showMessageMenu(RoomInfo roomInfo);

        boolean checkRoomAccess(String filePath, String number);

        void onItemOpen(Message2 message2, String roomKey);

        void onAutoDownload(Message2 message2, String roomKey);

        void onViewAllClicked(String textBody);

        void onViewReady();

        void onItemDeleted(Message2 message2);
    }

    /**
     * Pairs with onLoadMore returning true: it re-enables load more, ends the loading state and
     * hides the bottom progress bar.
     */
    public void finishLoadMore() {
        if (loadMoreView != null) {
            loadMoreView.setCanLoadMore(true);
            loadMoreView.finishLoading();
        }
        loadMoreProgress.setVisibility(View.GONE);
    }

    /**
     * Returns false before onCreateView has created the list.
     */
    public boolean canLoadMore() {
        if (loadMoreView != null) {
            return loadMoreView.isAtBottom();
        } else {
            return false;
        }
    }

    /**
     * Stops all watchers and empties the room cache, so the next binds look rooms up again through
     * ChatDataAccess.
     */
    public void clearRoomCache() {
        if(adapter != null) {
            adapter.clearThumbnailWatchers();
            adapter.roomCache.clear();
        }
    }

    /**
     * Hides the empty text and shows the main progress bar only while the adapter has no rows.
     */
    public void showEmptyState() {
        emptyView.setVisibility(View.GONE);
        if (adapter != null && adapter.getItemCount() <= 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        String roomKey = bundle.getString("EXTRA_ROOM_KEY");
        ChatDataAccess dataAccess = ChatDataAccess.getInstance();
        ChatRoom room = dataAccess.findRoomByRoomKey(getActivity(), roomKey);
        if(room != null) {
            roomNameText.setText(room.getDisplayName(getActivity(), adapter));
        }   else {
            roomNameText.setText("");
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        listener = (RoomBookmarkListener) a;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_bookmark_list_room_key, container, false);
        roomNameText = (TextView) layout.findViewById(R.id.tv_general_room_name);
        progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar_etc);
        progressBar.setVisibility(MessengerCenterService.isServiceRunning(getActivity()) ? View.VISIBLE : View.GONE);
        loadMoreProgress = (ProgressBar) layout.findViewById(R.id.progress_bar_image_bottom);
        loadMoreView = ((LoadMoreRecycleUniversalView) layout.findViewById(R.id.fl_listview_file));
        loadMoreView.setItemAnimator(new DefaultItemAnimator());
        loadMoreView.addItemDecoration(new DividerItemDecoration(loadMoreView.getContext(), DividerItemDecoration.VERTICAL));
        emptyView = (TextView) layout.findViewById(R.id.fl_file_nofile);
        adapter = new RoomBookmarkAdapter(getActivity(), GlideHelper.getGlideRequests(this), this);
        loadMoreView.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onViewReady();
        }
        loadMoreView.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnRecycleLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No null check on listener here. A true result shows the bottom progress until
                // finishLoadMore runs. A false result ends loading at once.
                if(listener.requestPage(false)) {
                    loadMoreProgress.setVisibility(View.VISIBLE);
                } else {
                    loadMoreView.finishLoading();
                }

            }
        });

        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A forced page is requested only while the service runs. Otherwise the spinner
                // stops at once. After a request it keeps spinning until updateList is called with
                // isRefresh true.
                if(MessengerCenterService.isServiceRunning(getActivity())) {
                    listener.requestPage(true);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearUpdates();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the listener-guarded callbacks become no-ops until the next attach.
        listener = null;
    }

    /**
     * A full rebind, which rereads each row's download state and thumbnail.
     */
    public void refreshAdapter() {
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row long presses are forwarded to the host as onItemDeleted. The fragment decides nothing
     * itself.
     */
    private void notifyItemSelected(Message2 item) {
        if(listener != null) {
            listener.onItemDeleted(item);
        }
    }

    /**
     * A refresh hides both progress indicators and, once items are set, shows the empty text only
     * when no rows remain. Load-more pages (isRefresh false) leave the empty text as it was, so a
     * refresh with 0 items followed by a non-empty page keeps it visible.
     */
    public void updateList(FileItemList itemList, boolean isRefresh) {
        if (isRefresh) {
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }
        adapter.setItems(itemList);
        if(isRefresh) {
            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
