/*
 * Shows the bookmarked messages of one chat room inside a RoomBookmarkFragment and lets the user
 * open, play, forward, share or un-bookmark their files. Bookmark pages are requested from
 * MessengerCenterService. The completion broadcast updates the FetchState cursor and restarts the
 * FileListLoader, which passes its result to the fragment. Tapping a file turns the message into a
 * FileTransferItem, then either opens the local copy or requests a download and remembers its
 * number in pendingFileNumber. The matching download-finished broadcast then opens the file.
 * Broadcast receivers and the message ContentObserver are registered in onStart and removed in
 * onStop, so the list only reacts while the screen is visible.
 */
package com.miraria.globalmessenger.ui.screen.messenger.bookmark;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.VoicePlayer;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewImageFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewVideoFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewImageActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewVideoActivity;
import com.miraria.globalmessenger.ui.screen.messenger.contact_room_selector.ContactRoomSelectorActivity;
import com.miraria.globalmessenger.ui.screen.messenger.filelist.FetchState;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.AudioStatusEvent;
import app.messenger.CacheFiles;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.DownloadRecord;
import app.messenger.FileTransferItem;
import app.messenger.FileItemList;
import app.messenger.FileListLoader;
import app.messenger.QuickActionDialog;
import app.messenger.ResumableFileTransfer;
import app.messenger.RoomInfo;
import app.messenger.ServerAddress;
import app.messenger.BaseActivity;

/**
 * Acts as the fragment's listener, the quick-action dialog's listener, the voice player's playback
 * listener and the callback owner of a single loader, so most list events from the fragment end up
 * in this class.
 */
public class BookMarkListByRoomKeyActivity extends BaseActivity implements RoomBookmarkFragment.RoomBookmarkListener, QuickActionDialog.OnQuickActionListener, VoicePlayer.PlaybackListener, LoaderManager.LoaderCallbacks<Vector> {
    /**
     * Only loader id handled by onCreateLoader; initLoader, restartLoader and the observer all use
     * it, and any other id yields a null loader.
     */
    private static final int LOADER_BOOKMARK_LIST = 1;
    /**
     * Created during construction on the main thread, so the content observer's callbacks and the
     * loader restarts they trigger run on the main thread.
     */
    private Handler handler = new Handler();
    private String roomKey;
    private RoomBookmarkFragment listFragment;
    private ChatMessageObserver chatMessageObserver = new ChatMessageObserver(handler);
    /**
     * Paging cursor for bookmark requests: it holds the oldest loaded timestamp and whether more
     * pages exist. The completion broadcast updates it, AUTHENTICATED and requestPage reset it,
     * and onCreateLoader reads its timestamp.
     */
    private FetchState fileList;
    /**
     * Maps a sender key to its contact; only non-null lookups are stored, so unknown senders are
     * queried again each time. Cleared in onDestroy.
     */
    private HashMap<String, RosterUser> contactCache = new HashMap<>();
    /**
     * File number of the last download started by a user tap. Auto-downloads never set it, so
     * their completion broadcasts are ignored. It is cleared after a matching broadcast and
     * whenever the download receiver is registered or unregistered.
     */
    private String pendingFileNumber;
    /**
     * Host from the saved session, or an empty string when there is none; used to build the share
     * URL in auto-downloads.
     */
    private String serverHost;
    private VoicePlayer groupwareHelper;
    /**
     * Holds the cloud-disk install prompt so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Handles two completion actions. The first opens the path carried in the intent with the
     * secret preview screens. The public variant opens the path stored on the message with the
     * regular preview screens.
     */
    BroadcastReceiver fileDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumber = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");
                String filePath = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_path");
                // Only the download this screen asked for is acted on; completions for other files
                // fall through untouched.
                if (fileNumber.equals(pendingFileNumber)) {
                    Message2 message = ChatDataAccess.getInstance().getMessageFileByKeys(BookMarkListByRoomKeyActivity.this, roomKey, fileNumber);
                    // Opening needs the stored message, its file record and a file that exists at
                    // the path sent in the broadcast.
                    if (message != null && message.getFile() != null && new File(filePath).exists()) {
                        if (message.getType() == 3) {
                            MirariaSecretPreviewVideoActivity.startWithPath(BookMarkListByRoomKeyActivity.this, filePath);
                        } else if (message.getType() == 2) {
                            MirariaSecretPreviewImageActivity.start(BookMarkListByRoomKeyActivity.this, filePath);
                        } else if (message.getType() == 7) {
                            DownloadRecord record = new DownloadRecord(message.getNumber(), 1, message.getFile().getFilePath());
                            // Toggle: if this record is already playing, a second completion or
                            // tap stops it instead of restarting it.
                            if (groupwareHelper.isPlaying(record)) {
                                groupwareHelper.stop();
                            } else {
                                groupwareHelper.play(record);
                            }

                            // The row shows play state, so the adapter is redrawn after every play
                            // or stop.
                            if (listFragment != null) {
                                listFragment.refreshAdapter();
                            }
                        }
                    }
                    // Cleared even when nothing could be opened, so a repeated broadcast for the
                    // same number does nothing.
                    pendingFileNumber = null;
                }
            } else if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumber = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");
                if (fileNumber.equals(pendingFileNumber)) {
                    Message2 message = ChatDataAccess.getInstance().getMessageFileByKeys(BookMarkListByRoomKeyActivity.this, roomKey, fileNumber);
                    // The file is resolved from the stored message, not from the intent, so the
                    // existence check uses the database path.
                    if (message != null && message.getFile() != null) {
                        File file = new File(message.getFile().getFilePath());
                        if (file.exists()) {
                            if (message.getType() == 2) {
                                MirariaPreviewImageFileActivity.startFromRoomKey(BookMarkListByRoomKeyActivity.this, roomKey, fileNumber);
                            } else if (message.getType() == 3) {
                                MirariaPreviewVideoFileActivity.startWithRoomFile(BookMarkListByRoomKeyActivity.this, roomKey, fileNumber);
                            } else if (message.getType() == 7) {
                                DownloadRecord record = new DownloadRecord(message.getNumber(), 1, message.getFile().getFilePath());
                                if (groupwareHelper.isPlaying(record)) {
                                    groupwareHelper.stop();
                                } else {
                                    groupwareHelper.play(record);
                                }

                                if (listFragment != null) {
                                    listFragment.refreshAdapter();
                                }
                            } else if ("IMAGE".equals(FileTypeUtil.getFileCategory(file.getName())) && FeatureUtils.isFileDownloadAllowed(BookMarkListByRoomKeyActivity.this)) {
                                AppUtil.openFile(BookMarkListByRoomKeyActivity.this, file, file.getName(), 100, getString(R.string.application_not_found_error));
                            }
                        }
                    }
                    pendingFileNumber = null;
                }
            }
        }
    };

    /**
     * True once a server page has arrived for the current request, reset to false when
     * requestBookmarkPage sends a new one; handed to the fragment with each loader result.
     */
    private boolean listRefreshed;
    /**
     * Reacts to bookmark-page completion and re-authentication; other registered actions reach it
     * but match no branch.
     */
    private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miraria.globalmessenger.action.GET.BOOKMARK.LIST.COMPLETED".equals(action)) {
                int count = intent.getIntExtra("com.miraria.globalmessenger.extra.talk.count", 0);
                long oldestTime = intent.getLongExtra("com.miraria.globalmessenger.extra.talk.first.message_time", 0L);
                // A missing or zero timestamp is stored as -1; requestBookmarkPage later clamps
                // any negative cursor back to 0, which it treats as the first page.
                if (oldestTime == 0L) {
                    oldestTime = -1L;
                }
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                // Room match: both keys empty, or both non-empty and equal. With this screen's key
                // null and the extra "", it matches; with "R1" versus null, it doesn't.
                if ((TextUtils.isEmpty(BookMarkListByRoomKeyActivity.this.roomKey) && TextUtils.isEmpty(roomKey)) || (!TextUtils.isEmpty(BookMarkListByRoomKeyActivity.this.roomKey) && BookMarkListByRoomKeyActivity.this.roomKey.equals(roomKey))) {
                    if (BookMarkListByRoomKeyActivity.this.fileList != null) {
                        BookMarkListByRoomKeyActivity.this.fileList.update(oldestTime, count);
                        listRefreshed = true;
                        // Restarting, not just reloading, makes onCreateLoader build a new
                        // FileListLoader with the timestamp just written to fileList.
                        getSupportLoaderManager().restartLoader(LOADER_BOOKMARK_LIST, null, BookMarkListByRoomKeyActivity.this);
                        // Ends the fragment's load-more indicator once the page is in.
                        if (BookMarkListByRoomKeyActivity.this.listFragment != null) {
                            BookMarkListByRoomKeyActivity.this.listFragment.finishLoadMore();
                        }
                    }
                }
            } else if ("com.miraria.globalmessenger.action.AUTHENTICATED".equals(action)) {
                // After re-authentication the cursor starts over. The fragment shows its empty
                // state only when a first-page request actually went out.
                if (fileList != null) {
                    fileList.reset();
                    if (requestBookmarkPage(fileList, false)) {
                        listFragment.showEmptyState();
                    }
                }
            }
        }
    };

    protected void onPrepareContent() {

    }

    protected void onReleaseContent() {

    }

    /**
     * Captures the bookmark fragment whether it was just added or restored, and asks for the first
     * page. With loadMore false, that request is only sent while the cursor clamps to 0.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof RoomBookmarkFragment) {
            listFragment = (RoomBookmarkFragment) fragment;
            // fileList and roomKey are set in onCreate before super.onCreate, because a fragment
            // restored by super.onCreate can attach here before the rest of onCreate runs.
            requestBookmarkPage(fileList, false);
        }
    }

    private void unregisterMessageObserver() {
        getContentResolver().unregisterContentObserver(chatMessageObserver);
    }

    /**
     * Forgets any request made before the screen stopped; completions are delivered only through
     * the in-process LocalBroadcastManager.
     */
    private void registerDownloadReceiver() {
        pendingFileNumber = null;
        IntentFilter filter = new IntentFilter("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED");
        filter.addAction("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(fileDownloadReceiver, filter);
    }

    /**
     * Fallback title for senders not found in contacts: one of two fixed labels chosen by
     * CodeFlags, or an empty string when neither check matches.
     */
    private String getRoomTypeLabel(String roomKey) {
        if (CodeFlags.containsCodeG(roomKey)) {
            return getString(R.string.guest_name_label);
        } else if (CodeFlags.containsCodeL(roomKey)) {
            return getString(R.string.live_name_label);
        }
        return "";
    }


    /**
     * Answers whether the voice player is currently playing the file identified by this path and
     * download key.
     */
    @Override
    public boolean checkRoomAccess(String filePath, String downloadKey) {
        return groupwareHelper.isPlaying(filePath, downloadKey);
    }

    /**
     * Converts a tapped message into a FileTransferItem and picks an action from its stored
     * download status. Status 8 always requests. Status 0 opens only a downloaded and complete
     * file, otherwise requests. Status 2 opens when complete, otherwise requests. Statuses 3, 5, 6
     * and 7 go through redownloadFile. Any other status, a message without a file, or a user who
     * isn't allowed leads to nothing.
     */
    private void handleFileClick(@NonNull Message2 message, String roomKey) {
        if (message.getFile() != null) {
            // The state path combines the app files directory and the file key; getFileStatus
            // reads resumable progress from it.
            String fileStateKey = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(this), message.getFile().getFileKey());
            int oldStatus = FeatureUtils.getFileStatus(message.getFile(), fileStateKey);
            if (FeatureUtils.isAllowedForUser(this, message)) {
                String address = message.getFile().getAddress();
                int port = message.getFile().getPort();
                String fileKey = message.getFile().getFileKey();
                long fileSize = message.getFile().getFileSize();
                String fileName = message.getFile().getFileName();
                String filePath = message.getFile().getFilePath();
                String fileNumber = message.getNumber();
                long createTime = message.getCreateDate();
                boolean cloudAvailable = message.getFile().isSupportCloudDisk();
                int sendMode = message.getThirdPartyId();
                String previewURL = message.getFile().getHttpServerFileName();
                String thumbnailURL = message.getFile().getHttpServerFileName();
                String description = message.getFile().getHttpServerStoragePath();
                String httpServerHostName = message.getFile().getHttpServerHostName();
                String senderKey = message.getSenderKey();
                long duration = message.getFile().getFileRecordTime();
                // Whether the sender is the logged-in user, passed to FileTransferItem.
                boolean isMySentFile = RosterUser.isLoggedInUser(this, senderKey);
                // Arguments are positional; a reordering here would silently swap fields such as
                // file name and path in the item.
                FileTransferItem downloadableFile = new FileTransferItem(message.getMessageId(), address, port, fileKey, fileSize,
                        oldStatus, fileStateKey, fileName, filePath, fileNumber,
                        createTime, isMySentFile, cloudAvailable, sendMode, previewURL, thumbnailURL, description, httpServerHostName, senderKey, message.getType(), duration);
                // The stored download status decides whether to request, open or fetch the file again
                if (oldStatus == 8) {
                    handleFileAction(downloadableFile, roomKey);
                } else if (oldStatus == 0) {
                    if (!downloadableFile.isDownloaded()) {
                        handleFileAction(downloadableFile, roomKey);
                    } else if (!downloadableFile.isComplete()) {
                        handleFileAction(downloadableFile, roomKey);
                    } else {
                        openDownloadedFile(downloadableFile, roomKey);
                    }
                } else if (oldStatus == 2) {
                    if (!downloadableFile.isComplete()) {
                        if (!downloadableFile.isThumbnailType()) {
                            // Before an incomplete non-thumbnail file is requested again, the
                            // item's local path is emptied; thumbnail-type items keep theirs.
                            downloadableFile.setLocalPath("");
                        }
                        handleFileAction(downloadableFile, roomKey);
                    } else if (FeatureUtils.isFileDownloadAllowed(this)) {
                        openDownloadedFile(downloadableFile, roomKey);
                    } else {
                        openDownloadedFile(downloadableFile, roomKey);
                    }
                } else if (oldStatus == 3 || oldStatus == 5 || oldStatus == 6 || oldStatus == 7) {
                    // The resolved state replaces the stored one; redownloadFile only acts when it
                    // comes out as 3, 6 or 7.
                    downloadableFile.setSendState(FeatureUtils.resolveFileStatus(this, senderKey, oldStatus));
                    File file = new File(filePath);
                    if (!(downloadableFile.isMine() && (!downloadableFile.isMine() || !file.exists()))) {
                        redownloadFile(downloadableFile, roomKey);
                    }
                }
            }
        }
    }


    /**
     * Titles the quick-action dialog with the sender's contact label, or the room-type label when
     * the sender isn't a known contact. The user's choice returns through onQuickAction.
     */
    private void showShareDialog(@NonNull Message2 message) {
        String senderKey = message.getSenderKey();
        RosterUser roomUser = getCachedRoom(senderKey);
        String title;
        if (roomUser != null) {
            title = roomUser.getDisplayLabel(this);
        } else {
            title = getRoomTypeLabel(senderKey);
        }
        QuickActionDialog dialog = QuickActionDialog.newInstance(new RoomInfo(message, title), false, true, true);
        dialog.show(getSupportFragmentManager());
    }

    private void registerBookmarkReceiver() {
        IntentFilter filter = new IntentFilter("com.miraria.globalmessenger.action.GET.BOOKMARK.LIST.COMPLETED");
        filter.addAction("com.miraria.globalmessenger.action.AUTHENTICATED");
        filter.addAction("com.miraria.globalmessenger.action.GET.THUMBNAIL.COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(bookmarkReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        pendingFileNumber = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileDownloadReceiver);
    }

    private void unregisterBookmarkReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookmarkReceiver);
    }

    /**
     * Descendant notification is on, so a change to any single message URI under CONTENT_URI also
     * reloads the list.
     */
    private void registerMessageObserver() {
        getContentResolver().registerContentObserver(Message2.CONTENT_URI,
                true, chatMessageObserver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fileList = new FetchState();
        // Read before super.onCreate for the same reason as fileList: a restored fragment may
        // attach during that call.
        roomKey = getIntent().getStringExtra("extra_room");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_list);
        setTitle(getString(R.string.chat_list_menu_important_message));
        // Captured once; a later server change is not picked up by this screen.
        ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        serverHost = serverAddress != null ? serverAddress.getHost() : "";
        groupwareHelper = new VoicePlayer(this);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolBar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listFragment != null) {
                    listFragment.onListCleared();
                }
                onBackPressed();
            }
        });

        // Only added on a fresh start. On recreation the fragment manager restores the tagged
        // fragment, and onAttachFragment picks it up again.
        if (savedInstanceState == null) {
            RoomBookmarkFragment fragment = RoomBookmarkFragment.newInstance(roomKey);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, "fragment_bookmark_list_tag").commit();
        }

        // initLoader reuses a surviving loader across configuration changes; a new one reads
        // fileList's timestamp at creation.
        getSupportLoaderManager().initLoader(LOADER_BOOKMARK_LIST, null, this);

        // Only warns; the screen still loads, and requests made later check service availability
        // themselves.
        if (!MessengerCenterService.isServiceRunning(this)) {
            Toast.makeText(this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the cached bookmark rows for this room and the contact lookups, so the next visit
        // reloads from the server.
        ChatDataAccess.getInstance().clearBookmarkListByRoom(this, roomKey);
        if (listFragment != null) {
            listFragment.clearRoomCache();
        }
        contactCache.clear();

        // Dismissed here so the cloud-disk prompt doesn't outlive its activity window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        groupwareHelper.release();
    }

    /**
     * Observer and receivers are active only between onStart and onStop, which bounds when
     * pendingFileNumber can be matched.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerMessageObserver();
        registerBookmarkReceiver();
        registerDownloadReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listFragment != null) {
            // Ends any load-more indicator, because the completion broadcast that would end it
            // can't arrive while unregistered.
            listFragment.finishLoadMore();
        }
        unregisterMessageObserver();
        unregisterBookmarkReceiver();
        unregisterDownloadReceiver();

        // Stops voice playback when the screen leaves the foreground.
        groupwareHelper.stop();
    }

    @Override
    public void onItemOpen(@NonNull Message2 message, String roomKey) {
        handleFileClick(message, roomKey);
    }

    @Override
    public void onItemChanged(AudioStatusEvent changeEvent) {
        if (listFragment != null) {
            listFragment.refreshAdapter();
        }
    }

    @Override
    public void showMessageMenu(RoomInfo room) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("b_k_u_k_force_show_all", false);
        bundle.putParcelable("b_k_n_k_tag4", room);
        ContactRoomSelectorActivity.start(this, bundle);
    }


    /**
     * Looks a contact up by key, first in contactCache and then through the contact provider. A
     * null result is returned but not cached.
     */
    public RosterUser getCachedRoom(String roomKey) {
        RosterUser room = contactCache.get(roomKey);
        if (room == null) {
            room = ContactProviderHelper.getInstance().queryContactByUserKey(this, roomKey);
            if (room != null) {
                contactCache.put(roomKey, room);
            }
        }
        return room;
    }

    @Override
    public void onViewAllClicked(String senderKey) {
        // Added on top of the list with a back-stack entry, so Back pops the detail and returns to
        // the list.
        MessageDetailFragment fragment = MessageDetailFragment.newInstance(senderKey);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, "fragment_message_detail_tag")
                .addToBackStack(null).commit();
    }


    /**
     * Fetches a file again only while the service is available and the item's state is 3, 6 or 7.
     * State 7 deletes both the stored transfer file and the local file and clears the local path.
     * States 3 and 6 only empty the local directory's children. The request then goes through
     * handleFileAction, so its completion opens the file.
     */
    private void redownloadFile(@NonNull FileTransferItem item, String roomKey) {
        if (isServiceAvailable() && (item.getSendState() == 3 || item.getSendState() == 6 || item.getSendState() == 7)) {
            if (item.getSendState() == 7) {
                FileUtils.deleteRecursively(FileStorage.resolveFilePath(this, item.getTransferKey()));
                FileUtils.deleteRecursively(new File(item.getLocalPath()));
                item.setLocalPath("");
            } else {
                CacheFiles.deleteChildren(new File(item.getLocalPath()), true);
            }
            handleFileAction(item, roomKey);
            if (listFragment != null) {
                listFragment.refreshAdapter();
            }
        }
    }

    /**
     * Dispatches the dialog's choice: 2 opens the contact/room picker to forward, 8 asks the
     * service to delete the bookmark, 6 opens the file locally, 7 hands it to the cloud-disk app,
     * and 3 asks the service to save it to cloud disk. Other values are ignored.
     */
    @Override
    public void onQuickAction(RoomInfo room, int action) {
        if (action == 2) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("b_k_u_k_force_show_all", false);
            bundle.putParcelable("b_k_n_k_tag4", room);
            ContactRoomSelectorActivity.start(this, bundle);
        } else if (action == 8) {
            MessengerCenterService.sendBookmarkDelete(this, room.getOwnerName(), room.getMimeType(), room.getExtra());
        } else if (action == 6) {
            openLocalFile(room.getFilePath(), room.getThumbPath());
        } else if (action == 7) {
            shareToCloudDisk(room.getFilePath(), room.getThumbPath());
        } else if (action == 3) {
            requestTalkMessages(room.getMimeType(), room.getTimestamp(), room.getOwnerName());
        }
    }

    /**
     * The number is recorded before the request is sent, so a fast completion broadcast still
     * matches it.
     */
    private void handleFileAction(@NonNull FileTransferItem item, String roomKey) {
        pendingFileNumber = item.getFileNumberKey();
        sendFileRequest(item, roomKey, false);
    }


    /**
     * Asks the bound service whether a transfer for this file is in progress. Third-party-sent
     * files are tracked under the room-and-number thumbnail key, others under their file key. With
     * no service it reports true, so onAutoDownload skips the file.
     */
    private boolean isDownloadRunning(String roomKey, String fileNumber, String fileKey, boolean sipSend) {
        MessengerCenterService centerService = getService();
        if (centerService != null) {
            if (sipSend) {
                String storeKey = MessageDetail.formatThumbnailKey(roomKey, fileNumber);
                return centerService.isTaskRunning(roomKey, fileNumber, storeKey);
            } else {
                return centerService.isTaskRunning(roomKey, fileNumber, fileKey);
            }
        }
        return true;
    }

    /**
     * Opens a local copy only if it exists. When downloads are allowed, images and videos use the
     * regular previews, voice toggles playback, and other types go to an external app. When they
     * aren't, only video, image and voice are handled, through the secret previews or the player;
     * other types do nothing.
     */
    private void openDownloadedFile(@NonNull FileTransferItem downloadableFile, String roomKey) {
        File file = new File(downloadableFile.getLocalPath());
        if (!file.exists()) {
            return;
        }
        if (FeatureUtils.isFileDownloadAllowed(this)) {
            if (downloadableFile.getType() == 2) {
                MirariaPreviewImageFileActivity.startFromRoomKey(this, roomKey, downloadableFile.getFileNumberKey());
            } else if (downloadableFile.getType() == 3) {
                MirariaPreviewVideoFileActivity.startWithRoomFile(this, roomKey, downloadableFile.getFileNumberKey());
            } else if (downloadableFile.getType() == 7) {
                if (groupwareHelper.isPlaying(downloadableFile)) {
                    groupwareHelper.stop();
                } else {
                    groupwareHelper.play(downloadableFile);
                }

                if (listFragment != null) {
                    listFragment.refreshAdapter();
                }
            } else {
                AppUtil.openFile(this, file, downloadableFile.getFileName(), 100, getString(R.string.application_not_found_error));
            }
        } else {
            if (downloadableFile.getType() == 3) {
                MirariaSecretPreviewVideoActivity.startWithPath(this, downloadableFile.getLocalPath());
            } else if (downloadableFile.getType() == 2) {
                MirariaSecretPreviewImageActivity.start(this, downloadableFile.getLocalPath());
            } else if (downloadableFile.getType() == 7) {
                if (groupwareHelper.isPlaying(downloadableFile)) {
                    groupwareHelper.stop();
                } else {
                    groupwareHelper.play(downloadableFile);
                }

                if (listFragment != null) {
                    listFragment.refreshAdapter();
                }
            }
        }
    }

    /**
     * Called by the fragment for automatic fetching. It builds the same item as a tap but sends it
     * with autoDownload true, so pendingFileNumber stays unchanged and nothing opens on
     * completion.
     */
    @Override
    public void onAutoDownload(@NonNull Message2 message, String roomKey) {
        if (isDownloadRunning(roomKey, message.getNumber(), message.getFile().getFileKey(), message.isThirdPartySent())) {
            return;
        }
        if (FeatureUtils.isAllowedForUser(this, message)) {
            String fileStateKey = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(this), message.getFile().getFileKey());
            int oldStatus = FeatureUtils.getFileStatus(message.getFile(), fileStateKey);
            String address = message.getFile().getAddress();
            int port = message.getFile().getPort();
            String fileKey = message.getFile().getFileKey();
            long fileSize = message.getFile().getFileSize();
            String fileName = message.getFile().getFileName();
            String filePath = message.getFile().getFilePath();
            String fileNumber = message.getNumber();
            long createTime = message.getCreateDate();
            boolean cloudAvailable = message.getFile().isSupportCloudDisk();
            int sendMode = message.getThirdPartyId();
            String previewURL = message.getFile().getHttpServerFileName();
            String thumbnailURL = message.getFile().getHttpServerFileName();
            String description = message.getFile().getHttpServerStoragePath();
            String httpServerHostName = message.getFile().getHttpServerHostName();
            String senderKey = message.getSenderKey();
            long duration = message.getFile().getFileRecordTime();
            boolean downloadable = RosterUser.isLoggedInUser(this, senderKey);

            FileTransferItem downloadableFile = new FileTransferItem(message.getMessageId(), address, port,
                    fileKey, fileSize, oldStatus, fileStateKey,
                    fileName, filePath, fileNumber, createTime, downloadable, cloudAvailable, sendMode,
                    previewURL, thumbnailURL, description, httpServerHostName, senderKey, message.getType(), duration);
            sendFileRequest(downloadableFile, roomKey, true);

        }
    }

    /**
     * Picks one of three download routes from the item's kind. Downloadable items use the
     * room-and-number thumbnail key, thumbnail types use the HTTP-backed fast download, and others
     * use the file key with the sender address and port, or a file-want request. Auto-downloads go
     * through the bound service instance; taps use the static start methods with this context.
     * Nothing happens without the service.
     */
    private void sendFileRequest(FileTransferItem item, String roomKey, boolean autoDownload) {
        String fallbackNumber = roomKey;
        if (isServiceAvailable()) {
            if (item.isDownloadable()) {
                String userKey = item.getUserKey();
                // The store key derives from room key and file number, so the local path is the
                // same on every request for that file.
                String storeKey = MessageDetail.formatThumbnailKey(roomKey, item.getFileNumberKey());
                String filePath = FileStorage.resolveFilePath(this, storeKey);
                long fileSize = item.getFileSize();
                if (autoDownload) {
                    MessengerCenterService centerService = getService();
                    if (centerService != null) {
                        centerService.sendFileMessageShort(roomKey, item.getFileNumberKey(), storeKey, userKey, filePath, fileSize, false, -1L);
                    }
                } else {
                    MessengerCenterService.startDownloadFileNonTcp(this, roomKey, item.getFileNumberKey(), storeKey, userKey, filePath, fileSize, false, -1L);
                }
            } else if (item.isThumbnailType()) {
                // The fast route also needs connectivity and active membership of the room;
                // otherwise the item is skipped.
                if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, roomKey)) {
                    String fileKey = item.getTransferKey();
                    if (!TextUtils.isEmpty(fileKey)) {
                        String filePath = FileStorage.resolveFilePath(this, fileKey);
                        long fileSize = item.getFileSize();
                        String mineType = item.getUserKey();
                        String fileNumber = item.getFileNumberKey();
                        String fileName = item.getFileName();
                        String senderName = item.getFileName();
                        String previewUrl = item.getServerFilePath();
                        String thumbnailUrl = item.getServerFileName();
                        long duration = item.getSipDuration();
                        // Both server file names are required; returning here also skips the
                        // adapter refresh at the end.
                        if (TextUtils.isEmpty(previewUrl) || TextUtils.isEmpty(thumbnailUrl)) {
                            return;
                        }
                        // Prefers a thumbnail stored under the file key. If none exists, it
                        // switches to a roomKey_fileNumber name, using the room key when the
                        // number is empty; room "R1" with number "" gives "R1_R1".
                        String localFilePath = FileStorage.resolveFilesSubPath(this, fileKey, "thumb");
                        if (!new File(localFilePath).exists()) {
                            if (TextUtils.isEmpty(fileNumber)) {
                                fileNumber = fallbackNumber;
                            }
                            localFilePath = FileStorage.resolveFilesSubPath(this, String.format(Locale.ENGLISH, "%s_%s", roomKey, fileNumber), "thumb");
                        }
                        String typeName = Message2.typeToString(item.getType());
                        long talkSeq = item.getTimestamp();
                        if (autoDownload) {
                            MessengerCenterService centerService = getService();
                            if (centerService != null) {
                                // The share URL is built from the session host captured in
                                // onCreate; with no session the host part is empty.
                                String shareURL = String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_file.php", "https://", serverHost);
                                centerService.startFileDownloadTask(roomKey, fileNumber, fileKey, shareURL, filePath, fileSize, true, true, mineType, typeName, filePath, fileName, senderName, "", previewUrl, thumbnailUrl, localFilePath, duration, item.getSubRoomNames(), talkSeq);
                            }
                        } else {
                            MessengerCenterService.startFastDownloadFileNonTcp(this, roomKey, item.getFileNumberKey(), fileKey, filePath, fileSize, mineType, typeName, fileName, senderName, "", previewUrl, thumbnailUrl, localFilePath, duration, item.getSubRoomNames(), talkSeq);
                        }
                    }
                }
            } else {
                String fileKey = item.getTransferKey();
                if (!TextUtils.isEmpty(fileKey)) {
                    String userKey = item.getAddress();
                    int port = item.getPort();
                    String filePath = FileStorage.resolveFilePath(this, fileKey);
                    long fileSize = item.getFileSize();
                    if (autoDownload) {
                        MessengerCenterService centerService = getService();
                        if (centerService != null) {
                            MessengerCenterService.startDownloadFile(centerService, roomKey, item.getFileNumberKey(), userKey, port, fileKey, filePath, fileSize);
                        }
                    } else {
                        MessengerCenterService.startDownloadFile(this, roomKey, item.getFileNumberKey(), userKey, port, fileKey, filePath, fileSize);
                    }
                } else if (!autoDownload) {
                    String fileNumber = item.getFileNumberKey();
                    long timestamp = item.getSipDuration();
                    MessengerCenterService.startFileWant(this, roomKey, fileNumber, timestamp);
                }
            }
            // Taps refresh the row at once so its progress state shows; auto-downloads leave
            // redrawing to the fragment.
            if (!autoDownload && listFragment != null) {
                listFragment.refreshAdapter();
            }
        }
    }


    /**
     * Opens an existing file with an external app under request code 101; a missing file is
     * ignored.
     */
    private void openLocalFile(String filePath, String fileName) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        AppUtil.openFile(this, file, fileName, 101, getString(R.string.application_not_found_error));
    }

    /**
     * Sends an existing file to the cloud-disk app chosen by build variant. If that app isn't
     * installed, it shows a prompt whose OK button opens the store page for the same package.
     */
    private void shareToCloudDisk(String filePath, String fileName) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        String packageName;
        if (GlobalMessenger.isMofficeBuild(this)) {
            packageName = "webdisk.moffice.com.vn.hp";
        } else {
            packageName = "webdisk.globalgroupware.com.vn.hp";
        }
        boolean appFound = AppUtil.shareFileToPackage(this, packageName, file, fileName, 102, getString(R.string.application_not_found_error));
        if (!appFound) {
            String message = getString(R.string.application_clouddisk_not_found_error);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setNegativeButton(android.R.string.cancel, null);
            final String storePackage = packageName;
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtil.openMarket(BookMarkListByRoomKeyActivity.this, storePackage);
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sends one bookmark-page request of 20 and returns true only when it was sent. Nothing
     * happens without an account or when the cursor has no more pages. The timestamp is clamped to
     * 0 when negative, and a request goes out only for the first page or an explicit load-more.
     * Example: cursor -1 clamps to 0 and sends even with loadMore false, while cursor 1700 with
     * loadMore false returns false.
     */
    private boolean requestBookmarkPage(@NonNull FetchState state, boolean loadMore) {
        boolean ret = false;

        if (AccountStore.getAccountInfo(this) == null) {
            return ret;
        }

        if (state.hasMore()) {
            long lastTime = state.getTimestamp();
            final long firstTime = lastTime >= 0 ? lastTime : 0;
            final long pageSize = 20L;
            Logger2.logDebug("BookMarkListActivity", "first time = " + firstTime + " count = " + pageSize);
            if (firstTime == 0 || loadMore) {
                // A new request makes the next loader result count as not yet refreshed until its
                // completion broadcast arrives.
                listRefreshed = false;
                MessengerCenterService.requestBookmarkList(this, roomKey, firstTime, (int) pageSize);
                ret = true;
            }

        }
        return ret;
    }

    private void requestTalkMessages(String mimeType, long talkSeq, String senderName) {
        MessengerCenterService.startSaveClouddiskFile(this, senderName, mimeType, talkSeq);
    }

    /**
     * Reloads from the local store once the fragment's views exist, using the current cursor
     * timestamp.
     */
    @Override
    public void onViewReady() {
        getSupportLoaderManager().restartLoader(LOADER_BOOKMARK_LIST, null, this);
    }

    /**
     * Opens the quick-action dialog for the message; the actual choice is handled in
     * onQuickAction.
     */
    @Override
    public void onItemDeleted(Message2 room) {
        showShareDialog(room);
    }

    /**
     * Starts this screen for one room; the key goes under "extra_room", which onCreate reads
     * before super.onCreate.
     */
    public static void launch(Context context, String roomKey) {
        Intent intent = new Intent(context, BookMarkListByRoomKeyActivity.class);
        Bundle args = new Bundle();
        args.putString("extra_room", roomKey);
        intent.putExtras(args);
        context.startActivity(intent);
    }



    /**
     * Reloads the bookmark list whenever message rows change, but only after the fragment has
     * attached, since the loader result needs a target.
     */
    private class ChatMessageObserver extends ContentObserver {

        public ChatMessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards the older callback to the URI variant so both behave the same.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (listFragment != null) {
                getSupportLoaderManager().restartLoader(LOADER_BOOKMARK_LIST, null, BookMarkListByRoomKeyActivity.this);
            }
        }
    }

    /**
     * Builds a FileListLoader for this room bounded by the cursor's timestamp; because it reads
     * fileList at creation, callers restart the loader after changing the cursor.
     */
    @Override
    public Loader<Vector> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Vector> loader = null;
        switch (id) {
            case LOADER_BOOKMARK_LIST:
                loader = new FileListLoader<>(this, roomKey, 0, 0, fileList.getTimestamp());
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Vector> loader, Vector items) {
        // Results are cast to FileItemList and passed with listRefreshed, so the fragment can tell
        // a fresh server page from a local reload.
        if (loader instanceof FileListLoader) {
            if (listFragment != null) {
                listFragment.updateList((FileItemList) items, listRefreshed);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Vector> loader) {

    }

    /**
     * Called by the fragment to page. With loadMore true the cursor is reset first. The fragment's
     * canLoadMore, not the argument, then becomes the loadMore flag for requestBookmarkPage.
     * Returns false when no fragment is attached.
     */
    @Override
    public boolean requestPage(boolean loadMore) {
        boolean ret = false;
        if (listFragment != null) {
            if (loadMore) {
                fileList.reset();
            }
            boolean hasData = listFragment.canLoadMore();
            ret = requestBookmarkPage(fileList, hasData);
        }
        return ret;
    }
}
