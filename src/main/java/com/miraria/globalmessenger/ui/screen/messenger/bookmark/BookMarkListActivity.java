/*
 * Shows the user's bookmarked messages, either for one room or for all rooms when no room key is
 * given, and opens, downloads, plays or forwards their attached files. Loader 1 reads the locally
 * stored list through FileListLoader, using the timestamp held in the FetchState. Pages are
 * requested from MessengerCenterService. The list-completed broadcast updates that FetchState and
 * restarts the loader, and the content observer restarts it on any message change. Tapping a file
 * builds a FileTransferItem and routes it by file state, either opening the local copy or
 * requesting a download. pendingFileNumber links a requested download to the
 * FILE_DOWNLOAD_FINISHED broadcast that later opens it. Receivers and the observer live between
 * onStart and onStop.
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
import app.messenger.BaseActivity;
import app.messenger.FileTransferItem;
import app.messenger.CacheFiles;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.DownloadRecord;
import app.messenger.FileItemList;
import app.messenger.FileListLoader;
import app.messenger.QuickActionDialog;
import app.messenger.ResumableFileTransfer;
import app.messenger.RoomInfo;
import app.messenger.ServerAddress;

/**
 * Serves as the list fragment's listener, the quick-action dialog's listener, the voice player's
 * listener and the loader callbacks, so most user actions and data deliveries end up in this
 * class.
 */
public class BookMarkListActivity extends BaseActivity implements BookmarkListFragment.BookmarkListener, QuickActionDialog.OnQuickActionListener, VoicePlayer.PlaybackListener, LoaderManager.LoaderCallbacks<Vector> {

    /**
     * Created in onCreate and released in onDestroy. It toggles playback for type 7 items and
     * reports status changes back through onItemChanged.
     */
    private VoicePlayer groupwareHelper;
    private BookmarkListFragment bookMarkFragment;
    private AlertDialog alertDialog;
    /**
     * Host of the current session's server, or "" when SessionUtil returns no server info. It is
     * only used to build the download URL in the thumbnail branch of downloadOrSend.
     */
    private String serverAddress;
    /**
     * Read from the "extra_room" extra and may be null. It is passed to the loader, to page
     * requests and to clearBookmarkListByRoom, and it decides which list-completed broadcasts this
     * screen accepts.
     */
    private String roomKey;
    /**
     * Paging state shared by loadNextPage, the list-completed broadcast and onCreateLoader. It is
     * assigned before super.onCreate so that fragments re-attached during state restore find it
     * non-null in onAttachFragment.
     */
    private FetchState fileListHelper;
    /**
     * Set to false when a page request is sent and to true when its completion broadcast arrives,
     * then handed to the fragment with each loader delivery.
     */
    private boolean reloadRequired;
    /**
     * Created during activity construction on the main thread, so the content observer's callbacks
     * run there too.
     */
    private Handler handler = new Handler();
    private ContentChangeObserver contentObserver = new ContentChangeObserver(handler);
    /**
     * File number of the item whose download this screen started for opening. Only a
     * finished-download broadcast with this number opens anything. It is cleared after handling
     * and on receiver register and unregister.
     */
    private String pendingFileNumber;
    /**
     * Maps a sender key to its contact. Only non-null lookups are stored, so a sender with no
     * contact is queried again on every call. The map is cleared in onDestroy.
     */
    private HashMap<String, RosterUser> roomProviderCache = new HashMap<>();

    /**
     * Paired with registerContentObserver: one is called in onStop, the other in onStart.
     */
    private void unregisterContentObserver2() {
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Handles two completion actions. The plain one opens the path carried in the intent with the
     * path-based secret previews. The _PUBLIC_ALL_USER one reads the path stored on the message
     * and opens the room-keyed previews or an external app.
     */
    BroadcastReceiver fileDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumber = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");
                String filePath = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_path");

                // Downloads that this screen did not start for opening (auto downloads, other
                // screens) do not match and are ignored.
                if (fileNumber.equals(pendingFileNumber)) {
                    Message2 m = ChatDataAccess.getInstance().getMessageFileByKeys(BookMarkListActivity.this, roomKey, fileNumber);
                    if (m != null && m.getFile() != null) {
                        // Nothing opens unless the file named by the broadcast's path extra is
                        // present on disk.
                        if (new File(filePath).exists()) {
                            if (m.getType() == 3) {
                                MirariaSecretPreviewVideoActivity.startWithPath(BookMarkListActivity.this, filePath);
                            } else if (m.getType() == 2) {
                                MirariaSecretPreviewImageActivity.start(BookMarkListActivity.this, filePath);
                            } else if (m.getType() == 7) {
                                DownloadRecord downloadRecord = new DownloadRecord(m.getNumber(), 1, m.getFile().getFilePath());
                                // Tapping a voice item that is already playing stops it; otherwise
                                // playback starts. The list is then refreshed so the row shows the
                                // new state.
                                if (groupwareHelper.isPlaying(downloadRecord)) {
                                    groupwareHelper.stop();
                                } else {
                                    groupwareHelper.play(downloadRecord);
                                }
                                if (bookMarkFragment != null) {
                                    bookMarkFragment.refreshList();
                                }
                            }
                        }
                    }
                    // Cleared whether or not anything was opened, so a second broadcast for the
                    // same file number does nothing.
                    pendingFileNumber = null;
                }
            } else if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumber = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");
                if (fileNumber.equals(pendingFileNumber)) {
                    Message2 m = ChatDataAccess.getInstance().getMessageFileByKeys(BookMarkListActivity.this, roomKey, fileNumber);
                    if (m != null && m.getFile() != null) {
                        // Unlike the first action, this one trusts the path stored on the message
                        // rather than an intent extra.
                        File fileTransferred = new File(m.getFile().getFilePath());
                        if (fileTransferred.exists()) {
                            if (m.getType() == 2) {
                                MirariaPreviewImageFileActivity.startFromRoomKey(BookMarkListActivity.this, roomKey, fileNumber);
                            } else if (m.getType() == 3) {
                                MirariaPreviewVideoFileActivity.startWithRoomFile(BookMarkListActivity.this, roomKey, fileNumber);
                            } else if (m.getType() == 7) {
                                DownloadRecord downloadRecord = new DownloadRecord(m.getNumber(), 1, m.getFile().getFilePath());
                                if (groupwareHelper.isPlaying(downloadRecord)) {
                                    groupwareHelper.stop();
                                } else {
                                    groupwareHelper.play(downloadRecord);
                                }
                                if (bookMarkFragment != null) {
                                    bookMarkFragment.refreshList();
                                }
                            } else {
                                // Other types are opened only when the name looks like a document
                                // and downloads are allowed. Request code 100 is the same one
                                // openFile uses.
                                if (FileTypeUtil.isDocumentFile(fileTransferred.getName()) && FeatureUtils.isFileDownloadAllowed(BookMarkListActivity.this)) {
                                    AppUtil.openFile(BookMarkListActivity.this, fileTransferred, fileTransferred.getName(), 100, getString(R.string.application_not_found_error));
                                }
                            }
                        }
                    }
                    pendingFileNumber = null;
                }
            }
        }
    };

    /**
     * Clearing here means a download requested before the screen stopped will not auto-open after
     * it restarts.
     */
    private void registerFileReceiver() {
        pendingFileNumber = null;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED");
        intentFilter.addAction("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(fileDownloadReceiver, intentFilter);
    }

    /**
     * Fallback sender label used when no contact is found. Keys flagged by CodeFlags.containsCodeG
     * or containsCodeL get a fixed string resource, and any other key gets "".
     */
    private String getRoomLabel(String key) {
        if (CodeFlags.containsCodeG(key)) {
            return getString(R.string.guest_name_label);
        } else if (CodeFlags.containsCodeL(key)) {
            return getString(R.string.live_name_label);
        } else {
            return "";
        }
    }

    /**
     * Does nothing for messages without a file or for users FeatureUtils rejects. It derives a
     * file state from the resumable-transfer state file and then chooses between opening the local
     * copy (openFile), requesting a download that opens on completion (openBookmarkItem), and
     * discarding and re-requesting (discardDownloadedFile). States outside 0, 2, 3, 5, 6, 7 and 8
     * are ignored.
     */
    private void handleBookmarkItem(Message2 m, String roomNumber) {
        if (m.getFile() != null) {
            String downloadDir = FileStorage.getDownloadDir(this);
            // This is the path of the resumable-transfer state file for the file key, not the
            // downloaded file. It becomes the item's state path, and the message's own file path
            // becomes localPath.
            String filePath = ResumableFileTransfer.buildStatePath(downloadDir, m.getFile().getFileKey());
            int fileState = FeatureUtils.getFileStatus(m.getFile(), filePath);
            if (!FeatureUtils.isAllowedForUser(this, m)) {
                return;
            }
            String address = m.getFile().getAddress();
            int port = m.getFile().getPort();
            String fileKey = m.getFile().getFileKey();
            long fileSize = m.getFile().getFileSize();
            String fileName = m.getFile().getFileName();
            String localPath = m.getFile().getFilePath();
            String messageKey = m.getNumber();
            long timestamp = m.getCreateDate();
            boolean isCloudDisk = m.getFile().isSupportCloudDisk();

            int thirdPartyId = m.getThirdPartyId();
            String httpServerFileReceiver = m.getFile().getHttpServerFileReceiver();
            String httpServerFilePath = m.getFile().getHttpServerFilePath();
            String httpServerStoragePath = m.getFile().getHttpServerStoragePath();
            String httpServerHostName = m.getFile().getHttpServerHostName();

            String senderKey = m.getSenderKey();
            long realType = m.getFile().getFileRecordTime();
            boolean isOwnMessage = RosterUser.isLoggedInUser(this, m.getSenderKey());

            // Argument order matters: the state path goes right after fileState, and the local
            // path goes right after fileName. onAutoDownload builds the item the same way.
            FileTransferItem item = new FileTransferItem(m.getMessageId(), address, port, fileKey, fileSize, fileState, filePath, fileName, localPath, messageKey, timestamp, isOwnMessage, isCloudDisk, thirdPartyId, httpServerFileReceiver, httpServerFilePath, httpServerStoragePath, httpServerHostName, senderKey, m.getType(), realType);

            // Example: state 0 with a downloaded and complete copy goes to openFile. State 0
            // missing either check, or state 8, goes to openBookmarkItem, which records
            // pendingFileNumber so that the finished broadcast opens it.
            if (fileState == 8) {
                openBookmarkItem(item, roomNumber);
            } else if (fileState == 0) {
                if (!item.isDownloaded()) {
                    openBookmarkItem(item, roomNumber);
                } else {
                    if (!item.isComplete()) {
                        openBookmarkItem(item, roomNumber);
                    } else {
                        openFile(item, roomNumber);
                    }
                }
            } else if (fileState == 2) {
                if (!item.isComplete()) {
                    if (!item.isCloudDisk()) {
                        // Non-cloud-disk items are re-requested with an empty local path, while
                        // cloud-disk items keep theirs.
                        item.setLocalPath("");
                    }
                    openBookmarkItem(item, roomNumber);
                } else {
                    // Both branches call openFile, which itself checks whether downloads are
                    // allowed and picks the normal or the secret preview.
                    if (FeatureUtils.isFileDownloadAllowed(this)) {
                        openFile(item, roomNumber);
                    } else {
                        openFile(item, roomNumber);
                    }
                }
            } else if (fileState == 3 || fileState == 5 || fileState == 6 || fileState == 7) {

                // The raw state is mapped through the sender into a send state that is stored on
                // the item; discardDownloadedFile decides what to delete from that stored value.
                int status = FeatureUtils.resolveFileStatus(BookMarkListActivity.this, m.getSenderKey(), fileState);
                File file = new File(localPath);
                item.setSendState(status);

                // This reduces to "not mine, or the local file exists". For example, an own
                // message whose file is missing gives false and nothing happens, while another
                // user's message always gives true.
                boolean canAccess = !(item.isMine() && (!item.isMine() || !file.exists()));
                if (canAccess) {
                    discardDownloadedFile(item, roomNumber);
                }
            }
        }
    }

    /**
     * The sender name comes from the cached contact, falling back to getRoomLabel. The chosen
     * action comes back through onQuickAction.
     */
    private void showItemOptions(Message2 message2) {
        RosterUser provider = findRoomProvider(message2.getSenderKey());
        String senderName = provider != null ? provider.getDisplayName(this) : getRoomLabel(message2.getSenderKey());
        QuickActionDialog dialog = QuickActionDialog.newInstance(new RoomInfo(message2, senderName), false, true, true);
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Of the registered actions, only the list-completed and authenticated ones have branches in
     * bookmarkListReceiver.
     */
    private void registerBookmarkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miraria.globalmessenger.action.GET.BOOKMARK.LIST.COMPLETED");
        intentFilter.addAction("com.miraria.globalmessenger.action.AUTHENTICATED");
        intentFilter.addAction("com.miraria.globalmessenger.action.GET.THUMBNAIL.COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(bookmarkListReceiver, intentFilter);
    }

    /**
     * Also clears the pending file, so after onStop no download started earlier will auto-open.
     */
    private void unregisterFileReceiver() {
        pendingFileNumber = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileDownloadReceiver);
    }

    private void unregisterBookmarkReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookmarkListReceiver);
    }

    /**
     * Drives paging. A completed page updates the FetchState and reloads local data.
     * Re-authentication restarts paging from the first page.
     */
    private BroadcastReceiver bookmarkListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miraria.globalmessenger.action.GET.BOOKMARK.LIST.COMPLETED".equals(action)) {
                int requestedCount = intent.getIntExtra("com.miraria.globalmessenger.extra.talk.count", 0);
                long firstMessageTime = intent.getLongExtra("com.miraria.globalmessenger.extra.talk.first.message_time", 0);

                // A missing or zero time is stored as -1. loadNextPage clamps negatives back to 0,
                // so the next request starts from the beginning again.
                if (firstMessageTime == 0) {
                    firstMessageTime = -1;
                }
                String rk = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");

                // Accepts a broadcast when both keys are empty, or when this screen's key equals
                // the broadcast's. Example: screen null with a broadcast of "" matches; screen "A"
                // with a broadcast of "B" or "" is ignored.
                if ((TextUtils.isEmpty(roomKey) && TextUtils.isEmpty(rk)) || (!TextUtils.isEmpty(roomKey) && roomKey.equals(rk))) {
                    if (fileListHelper != null) {
                        fileListHelper.update(firstMessageTime, requestedCount);
                        reloadRequired = true;
                        // Restarting (not init) forces onCreateLoader to run again, so the new
                        // loader reads the timestamp just written into the FetchState.
                        getSupportLoaderManager().restartLoader(1, null, BookMarkListActivity.this);
                        if (bookMarkFragment != null) {
                            // Ends the fragment's load-more state even when the page brought no
                            // rows.
                            bookMarkFragment.onLoadMoreComplete();
                        }
                    }
                }
            } else if ("com.miraria.globalmessenger.action.AUTHENTICATED".equals(action)) {
                if (fileListHelper != null) {
                    fileListHelper.reset();
                    // Resetting first makes loadNextPage see the first page (timestamp 0), so a
                    // request goes out even though fullList is false.
                    boolean needToLogin = loadNextPage(fileListHelper, false);
                    if (needToLogin) {
                        // A true result means a request was just sent, and the fragment is
                        // switched to its empty state in the meantime.
                        bookMarkFragment.showEmptyState();
                    }
                }
            }
        }
    };

    protected void onPrepareContent() {

    }

    /**
     * Adds the detail fragment into the same container as the list and puts it on the back stack,
     * so Back returns to the list.
     */
    @Override
    public void onProfileClick(String key) {
        MessageDetailFragment fragment = MessageDetailFragment.newInstance(key);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, "fragment_message_detail_tag").addToBackStack(null).commit();
    }

    /**
     * Called once the fragment's view exists, so the restarted loader delivers data it can
     * display.
     */
    @Override
    public void onViewReady() {
        getSupportLoaderManager().restartLoader(1, null, BookMarkListActivity.this);
    }

    @Override
    public void onMessageLongClick(Message2 message2) {
        showItemOptions(message2);
    }

    /**
     * Opens the room-scoped bookmark screen instead of filtering this one.
     */
    @Override
    public void onRoomClick(String roomKey) {
        BookMarkListByRoomKeyActivity.launch(this, roomKey);
    }

    protected void onReleaseContent() {

    }

    /**
     * Requests the first page as soon as the list fragment attaches, both on first creation and on
     * restore. The result of loadNextPage is ignored here.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BookmarkListFragment) {
            bookMarkFragment = (BookmarkListFragment) fragment;
            loadNextPage(fileListHelper, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate: see the field comment on fileListHelper.
        fileListHelper = new FetchState();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_list);

        setTitle(getString(R.string.chat_list_menu_important_message));

        ServerAddress server = SessionUtil.getServerInfo(this);
        // Stays "" when no server info is stored. The thumbnail download URL is built from it.
        serverAddress = server != null ? server.getHost() : "";

        groupwareHelper = new VoicePlayer(this);

        Intent intent = getIntent();
        roomKey = intent.getStringExtra("extra_room");

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolBar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        // Resets the fragment before leaving, so its state is not carried into the back
        // navigation.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookMarkFragment != null) {
                    bookMarkFragment.reset();
                }
                onBackPressed();
            }
        });

        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, and onAttachFragment picks it up again.
        if (null == savedInstanceState) {
            BookmarkListFragment fragment = BookmarkListFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, "fragment_bookmark_list_tag").commit();
        }

        // initLoader reuses an existing loader 1 across configuration changes, whereas later data
        // changes use restartLoader.
        getSupportLoaderManager().initLoader(1, null, this);

        // This only warns; the screen still loads its local data.
        if (!MessengerCenterService.isServiceRunning(this)) {
            Toast.makeText(this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only id 1 is supported. The FetchState timestamp is read at creation time, which is why the
     * code restarts the loader after every FetchState update.
     */
    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            return new FileListLoader<>(this, roomKey, 0, 0, fileListHelper.getTimestamp());
        } else {
            return null;
        }
    }

    /**
     * Drops the locally stored bookmark rows for this room key, the fragment's items, the contact
     * cache and any open dialog. The voice player is released last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called with the same room key the screen was opened with, including null.
        ChatDataAccess.getInstance().clearBookmarkListByRoom(this, roomKey);
        if (bookMarkFragment != null) {
            bookMarkFragment.clearItems();
        }
        roomProviderCache.clear();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        groupwareHelper.release();
    }

    /**
     * Registered here and removed in onStop, so no broadcasts or content changes are processed
     * while the screen is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerContentObserver();
        registerBookmarkReceiver();
        registerFileReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bookMarkFragment != null) {
            bookMarkFragment.onLoadMoreComplete();
        }
        unregisterContentObserver2();
        unregisterBookmarkReceiver();
        unregisterFileReceiver();
        // Audio stops whenever the screen is no longer visible, not only on destroy.
        groupwareHelper.stop();
    }

    private void registerContentObserver() {
        // The true flag also delivers changes to any URI below Message2.CONTENT_URI.
        getContentResolver().registerContentObserver(Message2.CONTENT_URI, true, contentObserver);
    }

    /**
     * Returns null when the contact provider has no entry for the key. Successful lookups are
     * cached for the life of the activity.
     */
    public RosterUser findRoomProvider(String senderKey) {
        RosterUser item = roomProviderCache.get(senderKey);
        if (item == null) {
            item = ContactProviderHelper.getInstance().queryContactByUserKey(this, senderKey);
            if (item != null) {
                roomProviderCache.put(senderKey, item);
            }
        }
        return item;
    }

    /**
     * Works only while connected and only for send states 3, 6 and 7. State 7 deletes the transfer
     * file resolved from the transfer key and the local file, then clears the path. States 3 and 6
     * clear the local directory through CacheFiles. Each case then re-requests the file through
     * openBookmarkItem, so it opens when done.
     */
    private void discardDownloadedFile(FileTransferItem fileItem, String roomKey) {
        if (!isConnected()) {
            return;
        }

        if (fileItem.getSendState() == 3 || fileItem.getSendState() == 6 || fileItem.getSendState() == 7) {
            if (fileItem.getSendState() == 7) {
                FileUtils.deleteRecursively(FileStorage.resolveFilePath(BookMarkListActivity.this, fileItem.getTransferKey()));
                FileUtils.deleteRecursively(new File(fileItem.getLocalPath()));
                fileItem.setLocalPath("");
            } else {
                CacheFiles.clearDirectory(new File(fileItem.getLocalPath()), true);
            }
            openBookmarkItem(fileItem, roomKey);
            if (bookMarkFragment != null) {
                bookMarkFragment.refreshList();
            }
        }
    }

    /**
     * Returns silently when the file is missing. The second parameter is passed to
     * AppUtil.openFile in the slot where other calls pass a file name, and request code 101 is
     * used.
     */
    private void openWithApp(String filePath, String messageKey) {
        File target = new File(filePath);
        if (!target.exists()) {
            return;
        }
        AppUtil.openFile(this, target, messageKey, 101, getString(R.string.application_not_found_error));
    }

    /**
     * With forMe set, paging restarts from the first page. It returns true only when a request was
     * sent, and always false before the list fragment has attached.
     */
    @Override
    public boolean loadPage(boolean forMe) {
        if (bookMarkFragment != null) {
            if (forMe) {
                fileListHelper.reset();
            }
            return loadNextPage(fileListHelper, bookMarkFragment.canLoadMore());
        }
        return false;
    }

    @Override
    public void openMessage(Message2 item, String roomKey) {
        handleBookmarkItem(item, roomKey);
    }

    @Override
    public void onItemChanged(AudioStatusEvent audioStatusEvent) {
        if (bookMarkFragment != null) {
            bookMarkFragment.refreshList();
        }
    }

    /**
     * Returns true while the voice player is playing the given room's message; the player alone
     * decides the answer.
     */
    @Override
    public boolean canOpenFile(String roomKey, String messageKey) {
        return groupwareHelper.isPlaying(roomKey, messageKey);
    }

    /**
     * Builds the same arguments as quick action 2, so both forward paths open the selector in the
     * same mode.
     */
    @Override
    public void onForward(RoomInfo roomInfo) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("b_k_u_k_force_show_all", false);
        arguments.putParcelable("b_k_n_k_tag4", roomInfo);
        ContactRoomSelectorActivity.start(this, arguments);
    }

    /**
     * Action 2 forwards. Action 8 deletes the bookmark through the service. Actions 6 and 7 open
     * or share the local file. Action 3 saves to cloud disk. Other ids are ignored. The same
     * RoomInfo getters feed different service parameters in each branch.
     */
    @Override
    public void onQuickAction(RoomInfo roomInfo, int actionId) {
        if (actionId == 2) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("b_k_u_k_force_show_all", false);
            arguments.putParcelable("b_k_n_k_tag4", roomInfo);
            ContactRoomSelectorActivity.start(this, arguments);
        } else if (actionId == 8) {
            MessengerCenterService.sendBookmarkDelete(this, roomInfo.getOwnerName(), roomInfo.getMimeType(), roomInfo.getExtra());
        } else if (actionId == 6) {
            openWithApp(roomInfo.getFilePath(), roomInfo.getThumbPath());
        } else if (actionId == 7) {
            openWithCloudDisk(roomInfo.getFilePath(), roomInfo.getThumbPath());
        } else if (actionId == 3) {
            fetchMessagesFrom(roomInfo.getMimeType(), roomInfo.getTimestamp(), roomInfo.getOwnerName());
        }
    }

    /**
     * Requires the local file to exist. When downloads are allowed, images and videos open the
     * room-keyed previews, voice toggles playback, and anything else goes to an external app.
     * Otherwise images and videos open the path-based secret previews, voice toggles, and other
     * types do nothing.
     */
    private void openFile(FileTransferItem fileItem, String roomKey) {
        File fileTransferred = new File(fileItem.getLocalPath());
        if (!fileTransferred.exists()) {
            return;
        }

        if (FeatureUtils.isFileDownloadAllowed(this)) {
            if (fileItem.getType() == 2) {
                MirariaPreviewImageFileActivity.startFromRoomKey(this, roomKey, fileItem.getFileNumberKey());
            } else if (fileItem.getType() == 3) {
                MirariaPreviewVideoFileActivity.startWithRoomFile(this, roomKey, fileItem.getFileNumberKey());
            } else if (fileItem.getType() == 7) {
                if (groupwareHelper.isPlaying(fileItem)) {
                    groupwareHelper.stop();
                } else {
                    groupwareHelper.play(fileItem);
                }
                if (bookMarkFragment != null) {
                    bookMarkFragment.refreshList();
                }
            } else {
                AppUtil.openFile(BookMarkListActivity.this, fileTransferred, fileItem.getFileName(), 100, getString(R.string.application_not_found_error));
            }
        } else {
            if (fileItem.getType() == 3) {
                MirariaSecretPreviewVideoActivity.startWithPath(this, fileItem.getLocalPath());
            } else if (fileItem.getType() == 2) {
                MirariaSecretPreviewImageActivity.start(this, fileItem.getLocalPath());
            } else if (fileItem.getType() == 7) {
                if (groupwareHelper.isPlaying(fileItem)) {
                    groupwareHelper.stop();
                } else {
                    groupwareHelper.play(fileItem);
                }
                if (bookMarkFragment != null) {
                    bookMarkFragment.refreshList();
                }
            }
        }
    }

    /**
     * The result is cast to FileItemList. If the fragment is not attached, the delivery is
     * dropped; the next restartLoader delivers again.
     */
    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector items) {
        if (loader instanceof FileListLoader) {
            if (bookMarkFragment != null) {
                bookMarkFragment.setItems((FileItemList) items, reloadRequired);
            }
        }
    }

    /**
     * Builds the same FileTransferItem as handleBookmarkItem but sends it on the TCP path without
     * setting pendingFileNumber, so automatic downloads never auto-open when they finish.
     */
    @Override
    public void onAutoDownload(Message2 message2, String roomKey) {
        // Messages with an HTTP server host are checked by their thumbnail key, others by file
        // key. A true result (task running, or no service) skips the download.
        if (isServiceAllowed(roomKey, message2.getNumber(), message2.getFile().getFileKey(), !TextUtils.isEmpty(message2.getFile().getHttpServerHostName()))) {
            return;
        }
        if (!FeatureUtils.isAllowedForUser(this, message2)) {
            return;
        }

        String downloadDir = FileStorage.getDownloadDir(this);
        String statePath = ResumableFileTransfer.buildStatePath(downloadDir, message2.getFile().getFileKey());
        int fileState = FeatureUtils.getFileStatus(message2.getFile(), statePath);
        String address = message2.getFile().getAddress();
        int port = message2.getFile().getPort();
        String fileKey = message2.getFile().getFileKey();
        long fileSize = message2.getFile().getFileSize();
        String fileName = message2.getFile().getFileName();
        String localPath = message2.getFile().getFilePath();
        String messageKey = message2.getNumber();
        long timestamp = message2.getCreateDate();
        boolean isCloudDisk = message2.getFile().isSupportCloudDisk();

        int thirdPartyId = message2.getThirdPartyId();
        String httpServerFileReceiver = message2.getFile().getHttpServerFileReceiver();
        String httpServerFilePath = message2.getFile().getHttpServerFilePath();
        String httpServerStoragePath = message2.getFile().getHttpServerStoragePath();
        String httpServerHostName = message2.getFile().getHttpServerHostName();

        String senderKey = message2.getSenderKey();
        long realType = message2.getFile().getFileRecordTime();
        boolean isOwnMessage = RosterUser.isLoggedInUser(this, message2.getSenderKey());

        FileTransferItem fileItem = new FileTransferItem(message2.getMessageId(), address, port, fileKey, fileSize, fileState, statePath, fileName, localPath, messageKey, timestamp, isOwnMessage, isCloudDisk, thirdPartyId, httpServerFileReceiver, httpServerFilePath, httpServerStoragePath, httpServerHostName, senderKey, message2.getType(), realType);
        downloadOrSend(fileItem, roomKey, true);
    }

    /**
     * Returns true when the service is unavailable, so callers treat a missing service the same as
     * a task already running. Example: with no bound service, onAutoDownload returns immediately.
     */
    private boolean isServiceAllowed(String roomKey, String messageKey, String fileKey, boolean preview) {
        MessengerCenterService groupwareService = getService();
        if (groupwareService != null) {
            if (preview) {
                String previewEntryKey = MessageDetail.formatThumbnailKey(roomKey, messageKey);
                return groupwareService.isTaskRunning(roomKey, messageKey, previewEntryKey);
            } else {
                return groupwareService.isTaskRunning(roomKey, messageKey, fileKey);
            }
        }
        return true;
    }

    /**
     * The target package is chosen by build flavor. If sharing fails, a dialog offers to open the
     * market for that package. The dialog is kept in alertDialog so onDestroy can dismiss it.
     */
    private void openWithCloudDisk(String originPath, String messageKey) {
        File originFile = new File(originPath);
        if (!originFile.exists()) {
            return;
        }

        String serviceAddress;
        if (GlobalMessenger.isMofficeBuild(this)) {
            serviceAddress = "webdisk.moffice.com.vn.hp";
        } else {
            serviceAddress = "webdisk.globalgroupware.com.vn.hp";
        }

        if (!AppUtil.shareFileToPackage(this, serviceAddress, originFile, messageKey, 102, getString(R.string.application_not_found_error))) {

            String errorText = getString(R.string.application_clouddisk_not_found_error);
            AlertDialog.Builder builder = new AlertDialog.Builder(BookMarkListActivity.this);
            builder.setMessage(errorText);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtil.openMarket(BookMarkListActivity.this, serviceAddress);
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * The pending number must be set before the request, so the finished broadcast can match it.
     * This path always uses the non-TCP start methods.
     */
    private void openBookmarkItem(FileTransferItem fileItem, String roomKey) {
        pendingFileNumber = fileItem.getFileNumberKey();
        downloadOrSend(fileItem, roomKey, false);
    }

    /**
     * Does nothing offline and chooses one of three transfer kinds for the item. With onTcp the
     * request goes to the bound service instance and is silently skipped when no service is bound;
     * otherwise static service starters are used with this context.
     */
    private void downloadOrSend(FileTransferItem fileItem, String roomKey, boolean onTcp) {
        if (!isConnected()) {
            return;
        }

        String fileNumber;

        // For downloadable items, the file name goes into the file-number argument, and the
        // preview key is formatted from the room key and the item's file number.
        if (fileItem.isDownloadable()) {
            fileNumber = fileItem.getFileName();
            String previewEntryKey = MessageDetail.formatThumbnailKey(roomKey, fileItem.getFileNumberKey());
            String previewPath = FileStorage.resolveFilePath(this, previewEntryKey);
            long realType = fileItem.getFileSize();
            if (onTcp) {
                MessengerCenterService groupwareService = getService();
                if (groupwareService != null) {
                    groupwareService.sendFileMessageShort(roomKey, fileItem.getFileNumberKey(), previewEntryKey, fileNumber, previewPath, realType, false, -1L);
                }
            } else {
                MessengerCenterService.startDownloadFileNonTcp(this, roomKey, fileItem.getFileNumberKey(), previewEntryKey, fileNumber, previewPath, realType, false, -1L);
            }
        } else if (fileItem.isThumbnailType()) {
            // Requires connection, active room membership, a transfer key, a server file path and
            // a server file name. If any is missing, it returns without refreshing the list.
            if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, roomKey)) {
                String fileKey = fileItem.getTransferKey();

                if (!TextUtils.isEmpty(fileKey)) {

                    String storagePath = FileStorage.resolveFilePath(this, fileKey);
                    long realType = fileItem.getFileSize();
                    String hash = fileItem.getUserKey();
                    String messageItem = fileItem.getFileNumberKey();
                    String fileName = fileItem.getFileName();
                    String owner = fileItem.getFileName();

                    String thumbnailUrl = fileItem.getServerFilePath();
                    String previewPath = fileItem.getServerFileName();

                    long fileSizePreview = fileItem.getFileSize();

                    if (TextUtils.isEmpty(thumbnailUrl) || TextUtils.isEmpty(previewPath)) {
                        return;
                    }

                    // Fall back to the room-scoped thumbnail when none is stored under the file key
                    String previewStoragePath = FileStorage.resolveFilesSubPath(this, fileKey, "thumb");
                    File previewStorage = new File(previewStoragePath);
                    if (!previewStorage.exists()) {
                        if (TextUtils.isEmpty(messageItem)) {
                            messageItem = roomKey;
                        }
                        // Example: room "R" with an empty message item uses key "R_R"; room "R"
                        // with item "5" uses "R_5".
                        String previewEntryKey = String.format(Locale.ENGLISH, "%s_%s", roomKey, messageItem);
                        previewStoragePath = FileStorage.resolveFilesSubPath(this, previewEntryKey, "thumb");
                    }

                    String mediaType = Message2.typeToString(fileItem.getType());
                    String extra = fileItem.getSubRoomNames();
                    long seqNo = fileItem.getSipDuration();
                    if (onTcp) {
                        MessengerCenterService groupwareService = getService();
                        if (groupwareService != null) {
                            String thumbUrl = String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_file.php", "https://", serverAddress);
                            groupwareService.startFileDownloadTask(roomKey, messageItem, fileKey, thumbUrl, storagePath, realType, true, true, hash, mediaType, storagePath, fileName, owner, "", thumbnailUrl, previewPath, previewStoragePath, fileSizePreview, extra, seqNo);
                        }

                    } else {
                        MessengerCenterService.startFastDownloadFileNonTcp(this, roomKey, fileItem.getFileNumberKey(), fileKey, storagePath, realType, hash, mediaType, fileName, owner, "", thumbnailUrl, previewPath, previewStoragePath, fileSizePreview, extra, seqNo);
                    }
                }
            }
        } else {

            // Items with a transfer key download from the address and port stored on the item,
            // with the address going into the file-number argument. Without a key, only the
            // non-TCP path sends a file-want request, and the TCP path does nothing.
            String fileKey = fileItem.getTransferKey();

            if (!TextUtils.isEmpty(fileKey)) {
                fileNumber = fileItem.getAddress();
                int sendType = fileItem.getPort();
                String storagePath = FileStorage.resolveFilePath(this, fileKey);
                long realType = fileItem.getFileSize();
                if (onTcp) {
                    MessengerCenterService groupwareService = getService();
                    if (groupwareService != null) {
                        MessengerCenterService.startDownloadFile(groupwareService, roomKey, fileItem.getFileNumberKey(), fileNumber, sendType, fileKey, storagePath, realType);
                    }
                } else {
                    MessengerCenterService.startDownloadFile(this, roomKey, fileItem.getFileNumberKey(), fileNumber, sendType, fileKey, storagePath, realType);
                }
            } else {
                if (!onTcp) {
                    MessengerCenterService.startFileWant(this, roomKey, fileItem.getFileNumberKey(), fileItem.getFileSize());
                }
            }
        }
        // Only user-initiated (non-TCP) requests refresh the list right away.
        if (!onTcp) {
            if (bookMarkFragment != null) {
                bookMarkFragment.refreshList();
            }
        }
    }

    /**
     * Returns false with no account or when FetchState reports no more pages. It otherwise sends a
     * 20-row request only for the first page (timestamp 0 or negative) or when fullList is set.
     * Example: timestamp -1 becomes 0 and is sent; timestamp 1500 with fullList false sends
     * nothing and returns false.
     */
    private boolean loadNextPage(FetchState listState, boolean fullList) {
        if (AccountStore.getAccount(this) == null) {
            return false;
        }
        if (listState.hasMore()) {
            long firstTime = listState.getTimestamp();
            firstTime = firstTime < 0 ? 0 : firstTime;
            int count = 20;
            Logger2.logDebug(BookMarkListActivity.class.getSimpleName(), "first time = " + firstTime + " count = " + count);
            if (firstTime == 0 || fullList) {
                // It stays false until the matching list-completed broadcast sets it again, so
                // observer-driven reloads in between deliver with false.
                reloadRequired = false;
                MessengerCenterService.requestBookmarkList(this, roomKey, firstTime, count);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a cloud-disk save through the service; nothing is fetched into this screen.
     */
    private void fetchMessagesFrom(String mimeType, long realType, String ownerName) {
        MessengerCenterService.startSaveClouddiskFile(this, ownerName, mimeType, realType);
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    /**
     * A null roomKey is stored as-is and then read back as null in onCreate.
     */
    public static void start(Context context, String roomKey) {
        Intent intent = new Intent(context, BookMarkListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extra_room", roomKey);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Any change under Message2.CONTENT_URI restarts loader 1, but only once the list fragment is
     * attached.
     */
    private class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older callback into the two-argument version, so both delivery paths
            // behave the same.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (bookMarkFragment != null) {
                getSupportLoaderManager().restartLoader(1, null, BookMarkListActivity.this);
            }
        }
    }
}
