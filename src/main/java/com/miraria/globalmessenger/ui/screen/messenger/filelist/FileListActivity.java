/*
 * Shows one chat room's shared files in two tabs, photos and other files, and lets the user open,
 * download, play, forward, bookmark or save them to a cloud disk. loadMediaList asks
 * MessengerCenterService for a page of file messages. The GET.FILES.COMPLETED broadcast then
 * updates that tab's FetchState and restarts loader 1 for photos or loader 2 for other files, and
 * onLoadFinished hands each result to the matching fragment. A content observer on
 * Message2.CONTENT_URI restarts the same loaders whenever stored messages change. Taps reach
 * processFileAction through openFileEntry or onFileOpen. When a download this screen asked for
 * finishes, downloadReceiver matches it against pendingFileNumber and opens the file; the
 * receivers and the observer live only between onStart and onStop.
 */
package com.miraria.globalmessenger.ui.screen.messenger.filelist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.VoicePlayer;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewVideoFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewVideoActivity;
import com.miraria.globalmessenger.ui.screen.messenger.contact_room_selector.ContactRoomSelectorActivity;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaPreviewSlidePhotoActivity;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaSecretPreviewSlidePhotoActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.messenger.BaseActivity;
import app.messenger.ChatDataAccess;
import app.messenger.FileTransferItem;
import app.messenger.ChatRoomState;
import app.messenger.ContactProviderHelper;
import app.messenger.DownloadRecord;
import app.messenger.FileItemList;
import app.messenger.FileListLoader2;
import app.messenger.ResumableFileTransfer;
import app.messenger.RoomInfo;
import app.messenger.AccountStore;
import app.messenger.AudioStatusEvent;
import app.messenger.CacheFiles;
import app.messenger.QuickActionDialog;
import app.messenger.ServerAddress;

/**
 * Serves as the callback target for both tab fragments, the quick action dialog, the voice player
 * and the loader manager. Every loader it creates returns a Vector that onLoadFinished casts to
 * FileItemList.
 */
public class FileListActivity extends BaseActivity implements FileListFragment.FileListListener, ImageFileListFragment.FileListCallback, QuickActionDialog.OnQuickActionListener, VoicePlayer.PlaybackListener, LoaderManager.LoaderCallbacks<Vector> {
    private static final String TAG = "FileListActivity";
    /**
     * Built with no Looper argument while the activity is constructed, so it is bound to that
     * thread's looper, and the observer's onChange runs there.
     */
    private Handler handler = new Handler();
    private FileChangeObserver contentObserver = new FileChangeObserver(handler);
    private String serverHost;
    private FileListFragment fileFragment;
    private ImageFileListFragment photoFragment;
    /**
     * Plays voice items (type 7) from either tab and reports whether a given item is the one
     * playing. onStop stops it and onDestroy releases it.
     */
    private VoicePlayer groupwareFileAdapter;
    private ViewPager viewPager;
    /**
     * Per-tab flags. loadMediaList clears the flag when it sends a request, and
     * GET.FILES.COMPLETED sets it again. The flag is passed to the fragment with every loader
     * result, so the fragment can tell a local-only reload from one that follows a finished server
     * fetch.
     */
    private boolean imageLoaded;
    private boolean otherLoaded;
    /**
     * Paging cursor for each tab. onCreateLoader reads its timestamp each time a loader is created
     * or restarted, loadMediaList reads timestamp and hasMore, and the GET.FILES.COMPLETED branch
     * of eventReceiver advances it.
     */
    private FetchState photoPagingState;
    private FetchState otherPagingState;
    private AlertDialog cloudDialog;
    /**
     * Contacts keyed by user key, filled lazily by getRoom. A key that resolves to null is not
     * stored, so it is queried again on each later lookup. Cleared in onDestroy.
     */
    private HashMap<String, RosterUser> roomCache = new HashMap<>();
    private ChatRoomState chatState;
    /**
     * File number of the last download started through requestFileDownload. downloadReceiver acts
     * only on finish broadcasts carrying this number and then sets it back to null.
     * registerDownloadReceiver and unregisterDownloadReceiver also clear it, so a download that
     * ends while the screen is stopped does not open anything later.
     */
    private String pendingFileNumber;

    /**
     * Fixed two-page adapter. The fragment at index i pairs with the title at index i, so both
     * lists must have the same order and length.
     */
    private static class FileListPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        private List<String> titles;

        FileListPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Fragment references are taken here, not from the instances built in onCreate. Fragments that
     * the FragmentManager restores after recreation also pass through this method, so the fields
     * always point at the attached fragments.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FileListFragment) {
            fileFragment = (FileListFragment) fragment;
        } else if (fragment instanceof ImageFileListFragment) {
            photoFragment = (ImageFileListFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);

        setTitle(getString(R.string.chat_option_file_list));

        // With no stored server info the host becomes an empty string. processFileAction later
        // puts this host into the HTTP upload URL.
        ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        serverHost = serverAddress != null ? serverAddress.getHost() : "";

        groupwareFileAdapter = new VoicePlayer(this);
        photoPagingState = new FetchState();
        otherPagingState = new FetchState();

        // launch stores the ChatRoomState under this key. Its room key is used by every loader,
        // request and broadcast filter on this screen.
        chatState = getIntent().getParcelableExtra("extra_chat_state");

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Drawable drawable = HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets each attached fragment clear or reset its view before the activity goes
                // back.
                if(fileFragment != null){
                    fileFragment.onEmpty();
                }
                if(photoFragment !=null){
                    photoFragment.onPlaceholder();
                }
                onBackPressed();
            }
        });

        viewPager = findViewById(R.id.viewpager);

        // Index 0 is the photo tab and index 1 the file tab. The titles below follow the same
        // order, because the pager adapter pairs them by index.
        List<Fragment> list = new Vector<>();
        list.add(Fragment.instantiate(this, ImageFileListFragment.class.getName()));
        list.add(Fragment.instantiate(this, FileListFragment.class.getName()));
        List<String> titles = new Vector<>();
        titles.add(getString(R.string.file_list_photo_tab_title));
        titles.add(getString(R.string.file_list_file_tab_title));
        FileListPagerAdapter fileListPagerAdapter = new FileListPagerAdapter(getSupportFragmentManager(), list, titles);
        viewPager.setAdapter(fileListPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Loader id 1 feeds the photo tab and id 2 the file tab; onCreateLoader maps each id to a
        // file type flag. initLoader reuses an existing loader with the same id after recreation
        // instead of building a new one.
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(2, null, this);

        // Warn when the messenger service is not available
        if (!MessengerCenterService.isServiceRunning(this)) {
            Toast.makeText(this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a FileListLoader2 for the room with file type 1 for images or 0 for other files,
     * starting from the tab's current paging timestamp. restartLoader calls this method again, so
     * each restart reads the newest cursor. Any other id yields null.
     */
    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            return new FileListLoader2<>(this, chatState.getRoomId(), chatState.getRoomKey(), 1, 0, 0, photoPagingState.getTimestamp());
        } else if (id == 2) {
            return new FileListLoader2<>(this, chatState.getRoomId(), chatState.getRoomKey(), 0, 0, 0, otherPagingState.getTimestamp());
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    /**
     * Routes the result by the loader's own file type, not by its id: type 1 goes to the photo tab
     * and type 0 to the file tab. A result is dropped if its fragment is not attached yet.
     */
    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector data) {
        if (loader instanceof FileListLoader2) {
            FileListLoader2 loader2 = (FileListLoader2) loader;
            if (loader2.getFileType() == 1) {
                if (photoFragment != null) {
                    photoFragment.setFileList((FileItemList) data, chatState.getRoomKey(), imageLoaded);
                }

            } else if (loader2.getFileType() == 0) {
                if (fileFragment != null) {
                    fileFragment.setFiles((FileItemList) data, chatState.getRoomKey(), otherLoaded);
                }
            }
        }
    }

    /**
     * Clears the shared message file list, stops pending photo loads, empties the fragment and
     * contact caches, and removes page listeners. It dismisses any open cloud disk dialog so no
     * window outlives the activity, then releases the voice player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatDataAccess.getInstance().clearMsgFileList(this);
        if (photoFragment != null) {
            photoFragment.cancelPendingLoads();
        }
        if (fileFragment != null) {
            fileFragment.clearCache();
        }
        roomCache.clear();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        if (cloudDialog != null) {
            cloudDialog.dismiss();
            cloudDialog = null;
        }
        groupwareFileAdapter.release();
    }

    /**
     * Receivers are registered before the first page requests go out, so no completion broadcast
     * can arrive unheard. With hasMoreToLoad false, each request is sent only when the tab's
     * cursor is at the first page.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerFileObserver();
        registerEventReceiver();
        registerDownloadReceiver();

        loadMediaList(photoPagingState, false, "IMAGE");
        loadMediaList(otherPagingState, false, "OTHERS");
    }

    @Override
    protected void onConnected() {
    }

    /**
     * Undoes onStart and stops any voice playback. From here until the next onStart, download and
     * fetch broadcasts are ignored.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (photoFragment != null) {
            photoFragment.finishLoadMore();
        }
        unregisterFileObserver();
        unregisterEventReceiver();
        unregisterDownloadReceiver();
        groupwareFileAdapter.stop();
    }

    @Override
    protected void onDisconnected() {
    }

    /**
     * Returns the contact for a user key, querying ContactProviderHelper only on a cache miss. It
     * can return null, and showFileActionDialog then falls back to getSpecialUserName.
     */
    public RosterUser getRoom(String key) {
        RosterUser orgUser = roomCache.get(key);
        if (orgUser == null) {
            orgUser = ContactProviderHelper.getInstance().queryContactByUserKey(this, key);
            if (orgUser != null) {
                roomCache.put(key, orgUser);
            }
        }
        return orgUser;
    }

    @Override
    public boolean isPlaying(String fileUri, String fileNumber) {
        return groupwareFileAdapter.isPlaying(fileUri, fileNumber);
    }

    /**
     * Reloads from the local store whenever messages under Message2.CONTENT_URI change, restarting
     * only the loaders whose fragment is attached.
     */
    private class FileChangeObserver extends ContentObserver {
        public FileChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards to the two-argument form, so both paths do the same
            // restart.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (photoFragment != null) {
                getSupportLoaderManager().restartLoader(1, null, FileListActivity.this);
            }
            if (fileFragment != null) {
                getSupportLoaderManager().restartLoader(2, null, FileListActivity.this);
            }
        }
    }

    private void registerFileObserver() {
        // notifyForDescendants is true, so changes to any URI below CONTENT_URI also trigger the
        // observer.
        getContentResolver().registerContentObserver(com.miraria.globalmessenger.provider.Message2.CONTENT_URI, true, contentObserver);
    }

    private void unregisterFileObserver() {
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Opens an already stored file and returns silently if nothing exists at the local path. When
     * downloads are allowed: type 2 opens the photo slide preview, type 3 the video preview, type
     * 7 toggles voice playback, and anything else goes to an external app with request code 100.
     * When downloads are not allowed, the secret preview screens are used for types 3 and 2, and
     * other types except 7 do nothing.
     */
    private void openFileByType(FileTransferItem info) {
        File file = new File(info.getLocalPath());
        if (!file.exists()) {
            return;
        }
        if (FeatureUtils.isFileDownloadAllowed(this)) {
            if (info.getType() == 2) {
                MirariaPreviewSlidePhotoActivity.launch(this, chatState.getRoomKey(), info.getFileNumberKey());
            } else if (info.getType() == 3) {
                MirariaPreviewVideoFileActivity.startWithRoomFile(this, chatState.getRoomKey(), info.getFileNumberKey());
            } else if (info.getType() == 7) {
                // Tapping the item that is playing stops it, and tapping any other voice item
                // starts it. Both lists are then refreshed so their play indicators match the
                // player.
                if (groupwareFileAdapter.isPlaying(info)) {
                    groupwareFileAdapter.stop();
                } else {
                    groupwareFileAdapter.play(info);
                }
                if (fileFragment != null) {
                    fileFragment.refreshList();
                }
                if (photoFragment != null) {
                    photoFragment.refreshAdapter();
                }
            } else {
                AppUtil.openFile(this, file, info.getFileName(), 100, getString(R.string.application_not_found_error));
            }
        } else {
            if (info.getType() == 3) {
                MirariaSecretPreviewVideoActivity.startWithPath(this, info.getLocalPath());
            } else if (info.getType() == 2) {
                MirariaSecretPreviewSlidePhotoActivity.launch(this, chatState.getRoomKey(), info.getFileNumberKey());
            } else if (info.getType() == 7) {
                if (groupwareFileAdapter.isPlaying(info)) {
                    groupwareFileAdapter.stop();
                } else {
                    groupwareFileAdapter.play(info);
                }
                if (fileFragment != null) {
                    fileFragment.refreshList();
                }
                if (photoFragment != null) {
                    photoFragment.refreshAdapter();
                }
            }
        }
    }

    /**
     * Names the sender from the contact cache, or from the guest or live label when no contact
     * exists, then shows the quick action dialog. Its result comes back through onQuickAction.
     */
    private void showFileActionDialog(Message2 message) {
        RosterUser room = getRoom(message.getUserKey());
        String userName = "";
        if (room != null) {
            userName = room.getDisplayName(this);
        } else {
            userName = getSpecialUserName(message.getUserKey());
        }
        boolean hasFile = message.hasMediaPath();
        QuickActionDialog.newInstance(new RoomInfo(message, userName), true, hasFile, true).show(getSupportFragmentManager());
    }

    /**
     * Handles a tap on a file item. It builds a FileTransferItem from the message, then downloads,
     * opens or refreshes the file depending on the kind returned by FeatureUtils.getFileKind.
     * Messages without a file attachment are ignored.
     */
    private void openFileEntry(Message2 message) {
        if (message.getFile() != null) {
            String fileKey = message.getFile().getFileKey();
            // The local path is the resumable transfer state path under the app's files directory,
            // keyed by the file key. getFileStatus compares the message's file against it to get
            // the kind that picks the branch below.
            String localFilePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(this), fileKey);
            int fileKind = FeatureUtils.getFileStatus(message.getFile(), localFilePath);
            // The permission check comes after the kind is computed but before any download, open
            // or delete, so a message the user may not access causes no action.
            if (!FeatureUtils.isAllowedForUser(this, message)) {
                return;
            }

            String mIpAddress = message.getFile().getAddress();
            int mPort = message.getFile().getPort();
            String mFileKey = message.getFile().getFileKey();
            long mFileSize = message.getFile().getFileSize();
            String mFileName = message.getFile().getFileName();
            String mFilePath = message.getFile().getFilePath();
            String mFileNumber = message.getNumber();
            long createDate = message.getCreateDate();
            boolean mIsCloudDisk = message.getFile().isSupportCloudDisk();
            int messageId = message.getThirdPartyId();
            String mFileReceiver = message.getFile().getHttpServerFileName();
            String mFileExtra = message.getFile().getHttpServerFileReceiver();
            String mFileExtra2 = message.getFile().getHttpServerFilePath();
            String mFileExtra3 = message.getFile().getHttpServerHostName();
            String mFileExtra4 = message.getUserKey();
            long mDuration = message.getFile().getFileRecordTime();
            // The arguments are positional and must follow FileTransferItem's constructor order.
            // The server file name, receiver, path and host, and the sender key, go into the slots
            // held by the mFileReceiver and mFileExtra variables as named.
            FileTransferItem info = new FileTransferItem(message.getMessageId(), mIpAddress,
                    mPort, mFileKey,
                    mFileSize, fileKind,
                    localFilePath, mFileName,
                    mFilePath, mFileNumber, createDate,
                    RosterUser.isLoggedInUser(this, message.getUserKey()),
                    mIsCloudDisk, messageId,
                    mFileReceiver, mFileExtra,
                    mFileExtra2, mFileExtra3,
                    mFileExtra4, message.getType(), mDuration);

            // Kind 8 always downloads. Kind 0 downloads unless the item is both downloaded and
            // complete, and only then opens it. Kind 2 downloads when incomplete and opens when
            // complete. Kinds 3, 5, 6 and 7 resolve a send state and may delete and fetch the file
            // again. Any other kind does nothing.
            if (fileKind == 8) {
                requestFileDownload(info);
            } else if (fileKind == 0) {
                if (!info.isDownloaded()) {
                    requestFileDownload(info);
                } else if (!info.isComplete()) {
                    requestFileDownload(info);
                } else {
                    openFileByType(info);
                }
            } else if (fileKind == 2) {
                if (!info.isComplete()) {
                    if (!info.isCloudDisk()) {
                        // Only non-cloud-disk items have their local path emptied before the
                        // request; cloud disk items keep it.
                        info.setLocalPath("");
                    }
                    requestFileDownload(info);
                } else {
                    if (FeatureUtils.isFileDownloadAllowed(this)) {
                        openFileByType(info);
                    } else {
                        openFileByType(info);
                    }
                }
            } else if (fileKind == 3 || fileKind == 5 || fileKind == 6 || fileKind == 7) {
                // resolveFileStatus turns the kind into the send state that deleteLocalFile
                // checks, where only states 3, 6 and 7 lead to any action.
                info.setSendState(FeatureUtils.resolveFileStatus(this, message.getUserKey(), fileKind));
                File file = new File(mFilePath);
                // Worked through the expression: a file from another user always gives true, and
                // the user's own file gives true only when a file exists at the message's file
                // path. For example, an own item whose path is missing gives false, so nothing is
                // deleted.
                boolean deleteFile = info.isMine() && (!info.isMine() || !file.exists()) ? false : true;
                if (deleteFile) {
                    deleteLocalFile(info);
                }
            }
        }
    }

    /**
     * Acts only while connected and only for send states 3, 6 and 7. State 7 deletes the resolved
     * transfer file and the whole local path and then empties the path. States 3 and 6 pass the
     * local path to CacheFiles.deleteChildren. Each case then starts a new download, which sets
     * pendingFileNumber, and refreshes both lists.
     */
    private void deleteLocalFile(FileTransferItem info) {
        if (isConnected()) {
            if (info.getSendState() == 3 || info.getSendState() == 6 || info.getSendState() == 7) {
                if (info.getSendState() == 7) {
                    FileUtils.deletePath(FileStorage.resolveFilePath(this, info.getTransferKey()));
                    FileUtils.deleteRecursively(new File(info.getLocalPath()));
                    info.setLocalPath("");
                } else {
                    CacheFiles.deleteChildren(new File(info.getLocalPath()), true);
                }
                requestFileDownload(info);
                if (fileFragment != null) {
                    fileFragment.refreshList();
                }
                if (photoFragment != null) {
                    photoFragment.refreshAdapter();
                }
            }
        }
    }

    @Override
    public void onItemClicked(Message2 file) {
        openFileEntry(file);
    }

    /**
     * A refresh resets the photo cursor so the next request starts from the first page. Returns
     * true only when loadMediaList actually sent a request, and false when the photo tab is not
     * attached.
     */
    @Override
    public boolean loadFiles(boolean refresh) {
        if (photoFragment != null) {
            if (refresh) {
                photoPagingState.reset();
            }
            return loadMediaList(photoPagingState, photoFragment.hasMoreToLoad(), "IMAGE");
        }
        return false;
    }

    /**
     * Same paging flow as loadFiles but for the file tab, using that fragment's canLoadMore as the
     * has-more hint.
     */
    @Override
    public boolean loadOtherFiles(boolean refresh) {
        if (fileFragment != null) {
            if (refresh) {
                otherPagingState.reset();
            }
            return loadMediaList(otherPagingState, fileFragment.canLoadMore(), "OTHERS");
        }
        return false;
    }

    /**
     * Re-reads the file tab from the local store through its loader without any server request.
     */
    @Override
    public void reloadOtherFiles() {
        getSupportLoaderManager().restartLoader(2, null, this);
    }

    @Override
    public void reloadImageFiles() {
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    /**
     * File and item menus both lead to the same quick action dialog.
     */
    @Override
    public void onFileMenu(Message2 messageInfo) {
        showFileActionDialog(messageInfo);
    }

    @Override
    public void onItemMenu(Message2 messageInfo) {
        showFileActionDialog(messageInfo);
    }

    @Override
    public void onFileClick(Message2 messageInfo) {
        openFileEntry(messageInfo);
    }

    /**
     * Skips the request if a transfer for this file is already running. isDownloadRunning also
     * returns true when no service is bound, so nothing happens then either. Files hosted on an
     * HTTP server are checked under their thumbnail key.
     */
    @Override
    public void onFileOpen(Message2 message) {
        String fileNumber = message.getNumber();
        String fileKey = message.getFile().getFileKey();
        if (isDownloadRunning(fileNumber, fileKey, !TextUtils.isEmpty(message.getFile().getHttpServerHostName()))) {
            return;
        }
        if (!FeatureUtils.isAllowedForUser(this, message)) {
            return;
        }
        // The FileTransferItem fields are built the same way as in openFileEntry.
        String fileKey2 = message.getFile().getFileKey();
        String localFilePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(this), fileKey2);
        int fileKind = FeatureUtils.getFileStatus(message.getFile(), localFilePath);

        String mIpAddress = message.getFile().getAddress();
        int mPort = message.getFile().getPort();
        String mFileKey = message.getFile().getFileKey();
        long mFileSize = message.getFile().getFileSize();
        String mFileName = message.getFile().getFileName();
        String mFilePath = message.getFile().getFilePath();
        String mFileNumber = message.getNumber();
        long createDate = message.getCreateDate();
        boolean mIsCloudDisk = message.getFile().isSupportCloudDisk();
        int messageId2 = message.getThirdPartyId();
        String mFileReceiver = message.getFile().getHttpServerFileName();
        String mFileExtra = message.getFile().getHttpServerFileReceiver();
        String mFileExtra2 = message.getFile().getHttpServerFilePath();
        String mFileExtra3 = message.getFile().getHttpServerHostName();
        String mFileExtra4 = message.getUserKey();
        long mDuration = message.getFile().getFileRecordTime();
        FileTransferItem info = new FileTransferItem(message.getMessageId(), mIpAddress,
                mPort, mFileKey,
                mFileSize, fileKind,
                localFilePath, mFileName,
                mFilePath, mFileNumber, createDate,
                RosterUser.isLoggedInUser(this, message.getUserKey()),
                mIsCloudDisk, messageId2,
                mFileReceiver, mFileExtra,
                mFileExtra2, mFileExtra3,
                mFileExtra4, message.getType(), mDuration);
        // online is true, so processFileAction goes through the bound service and neither sets
        // pendingFileNumber nor refreshes the lists. downloadReceiver therefore does not auto-open
        // this file when it finishes.
        processFileAction(info, true);
    }

    /**
     * Action codes as handled: 2 opens the contact and room selector with the RoomInfo, 5 adds a
     * bookmark, 8 deletes one, 6 opens the local file, 7 shares it to the cloud disk app, and 3
     * calls requestFilesSince. Any other code is ignored.
     */
    @Override
    public void onQuickAction(RoomInfo message, int action) {
        if (action == 2) {
            Bundle args = new Bundle();
            args.putBoolean("b_k_u_k_force_show_all", false);
            args.putParcelable("b_k_n_k_tag4", message);
            ContactRoomSelectorActivity.start(this, args);
        } else if (action == 5) {
            // Bookmarks are keyed by this screen's room key together with the message's timestamp,
            // mime type and preview text.
            MessengerCenterService.addBookmark(this, chatState.getRoomKey(), message.getTimestamp(), message.getMimeType(), message.getPreviewText());
        } else if (action == 8) {
            MessengerCenterService.sendBookmarkDelete(this, chatState.getRoomKey(), message.getMimeType(), message.getPreviewText());
        } else if (action == 6) {
            openLocalFile(message.getFilePath(), message.getThumbPath());
        } else if (action == 7) {
            saveToCloudDisk(message.getFilePath(), message.getThumbPath());
        } else if (action == 3) {
            requestFilesSince(message.getMimeType(), message.getTimestamp());
        }
    }

    /**
     * Audio status changes refresh only the file tab.
     */
    @Override
    public void onItemChanged(AudioStatusEvent event) {
        if (fileFragment != null) {
            fileFragment.refreshList();
        }
    }

    /**
     * Returns if the file is missing. Otherwise it shares the file to the cloud disk app package
     * chosen by the build type, with request code 102.
     */
    private void saveToCloudDisk(String filePath, String fileName) {
        File fileToUpload = new File(filePath);
        if (!fileToUpload.exists()) {
            return;
        }

        String packageName = null;
        if (GlobalMessenger.isMofficeBuild(this)) {
            packageName = "webdisk.moffice.com.vn.hp";
        } else {
            packageName = "webdisk.globalgroupware.com.vn.hp";
        }
        boolean created = AppUtil.shareFileToPackage(this, packageName, fileToUpload, fileName, 102, getString(R.string.application_not_found_error));
        // When sharing fails, shareFileToPackage returns false and a dialog offers the store page
        // for the same package. The dialog is kept in cloudDialog so onDestroy can dismiss it.
        if (!created) {
            String message = getString(R.string.application_clouddisk_not_found_error);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setNegativeButton(android.R.string.cancel, null);
            final String finalPackageName = packageName;
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppUtil.openMarket(FileListActivity.this, finalPackageName);
                }
            });
            cloudDialog = builder.create();
            cloudDialog.show();
        }
    }

    /**
     * Sends one request for 20 file messages of filterType ("IMAGE" or "OTHERS") before the tab's
     * cursor. It needs a chat state, an active account and state.hasMore(). A negative cursor is
     * treated as 0. The request goes out only for the first page (cursor 0) or when the caller
     * reports more to load; for example, a cursor of 5000 with hasMoreToLoad false sends nothing
     * and returns false. On sending, it clears that type's loaded flag and returns true.
     */
    private boolean loadMediaList(FetchState state, boolean hasMoreToLoad, String filterType) {
        Account account = AccountStore.getActiveAccount(this);
        if (chatState != null && account != null && state.hasMore()) {
            long timestamp = state.getTimestamp();
            if (timestamp < 0) {
                timestamp = 0;
            }

            Logger2.logDebug(TAG, "first time = " + timestamp + " count = 20");
            if (timestamp == 0 || hasMoreToLoad) {
                if (filterType.equals("IMAGE")) {
                    imageLoaded = false;
                } else if (filterType.equals("OTHERS")) {
                    otherLoaded = false;
                }
                MessengerCenterService.requestFiles(this, chatState.getRoomKey(), timestamp, filterType, 20, account.getUserKey());
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the bound service whether a transfer for this room and file number is running, under
     * the thumbnail key for HTTP-server files or the file key otherwise. With no bound service it
     * returns true, so callers treat the file as busy.
     */
    private boolean isDownloadRunning(String fileNumber, String fileKey, boolean isHttpServerFile) {
        MessengerCenterService service = getService();
        if (service != null) {
            if (isHttpServerFile) {
                String thumbKey = MessageDetail.formatThumbnailKey(chatState.getRoomKey(), fileNumber);
                return service.isTaskRunning(chatState.getRoomKey(), fileNumber, thumbKey);
            }
            return service.isTaskRunning(chatState.getRoomKey(), fileNumber, fileKey);
        }
        return true;
    }

    /**
     * Records which file this screen is waiting for, then starts the download through the static
     * service entry points (online false). Those paths also refresh both lists.
     */
    private void requestFileDownload(FileTransferItem info) {
        pendingFileNumber = info.getFileNumberKey();
        processFileAction(info, false);
    }

    /**
     * Clears the pending file number first, so a request made before the last stop cannot trigger
     * an open now.
     */
    private void registerDownloadReceiver() {
        pendingFileNumber = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED");
        filter.addAction("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER");

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        pendingFileNumber = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    /**
     * Handles two kinds of finish broadcast, each acted on only when its file number equals
     * pendingFileNumber. After a match the pending number is cleared even if nothing could be
     * opened.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action carries the downloaded path in its extras. The file opens only if
            // something exists at that path, always in the secret preview screens for types 3 and
            // 2, and type 7 toggles voice playback.
            if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumber = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");
                String filePath = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_path");
                if (fileNumber.equals(pendingFileNumber)) {
                    Message2 info = ChatDataAccess.getInstance().getMessageFileByKeys(FileListActivity.this,
                            roomKey, fileNumber);
                    if (info != null && info.getFile() != null && new File(filePath).exists()) {
                        if (info.getType() == 3) {
                            MirariaSecretPreviewVideoActivity.startWithPath(FileListActivity.this, filePath);

                        } else if (info.getType() == 2) {
                            MirariaSecretPreviewSlidePhotoActivity.launch(FileListActivity.this, roomKey, fileNumber);
                        } else if (info.getType() == 7) {
                            // The record holds the message number, the constant 1 and the
                            // message's stored file path, and is the key the player uses to tell
                            // whether this item is playing.
                            DownloadRecord record = new DownloadRecord(info.getNumber(),
                                    1,
                                    info.getFile().getFilePath());
                            if (groupwareFileAdapter.isPlaying(record)) {
                                groupwareFileAdapter.stop();
                            } else {
                                groupwareFileAdapter.play(record);
                            }
                            if (fileFragment != null) {
                                fileFragment.refreshList();
                            }
                            if (photoFragment != null) {
                                photoFragment.refreshAdapter();
                            }
                        }
                    }
                    pendingFileNumber = null;
                }

            } else if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumber = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");

                if (fileNumber.equals(pendingFileNumber)) {
                    Message2 info = ChatDataAccess.getInstance().getMessageFileByKeys(FileListActivity.this,
                            roomKey, fileNumber);

                    if (info != null && info.getFile() != null) {
                        File file = new File(info.getFile().getFilePath());
                        if (file.exists()) {
                            if (info.getType() == 2) {
                                MirariaPreviewSlidePhotoActivity.launch(FileListActivity.this, roomKey, fileNumber);
                            } else if (info.getType() == 3) {
                                MirariaPreviewVideoFileActivity.startWithRoomFile(FileListActivity.this, roomKey, fileNumber);
                            } else if (info.getType() == 7) {
                                DownloadRecord record = new DownloadRecord(info.getNumber(),
                                        1,
                                        info.getFile().getFilePath());
                                if (groupwareFileAdapter.isPlaying(record)) {
                                    groupwareFileAdapter.stop();
                                } else {
                                    groupwareFileAdapter.play(record);
                                }
                                if (fileFragment != null) {
                                    fileFragment.refreshList();
                                }
                                if (photoFragment != null) {
                                    photoFragment.refreshAdapter();
                                }
                            } else if ("IMAGE".equals(FileTypeUtil.getFileCategory(file.getName())) && FeatureUtils.isFileDownloadAllowed(FileListActivity.this)) {
                                AppUtil.openFile(FileListActivity.this, file, file.getName(), 100, getString(R.string.application_not_found_error));
                            }
                        }
                    }
                    pendingFileNumber = null;
                }
            }
        }
    };

    /**
     * Runs only while connected. Downloadable items use a thumbnail key built from room key and
     * file number. Thumbnail-type items go through the web file route. All other items download by
     * transfer key, or without a key send a file-want request on the offline path. When online is
     * true the bound service is called directly and nothing happens if it is absent; otherwise
     * static MessengerCenterService helpers are used.
     */
    private void processFileAction(FileTransferItem info, boolean online) {
        if (isConnected()) {
            if (info.isDownloadable()) {
                String fileServer = info.getAddress();
                String thumbKey = MessageDetail.formatThumbnailKey(chatState.getRoomKey(), info.getFileNumberKey());
                String localToServer = FileStorage.resolveFilePath(this, thumbKey);
                long fileSize = info.getFileSize();
                if (online) {
                    MessengerCenterService service = getService();
                    if (service != null) {
                        service.sendFileMessageShort(chatState.getRoomKey(), info.getFileNumberKey(), thumbKey, fileServer, localToServer, fileSize, false, -1L);
                    }
                } else {
                    MessengerCenterService.startDownloadFileNonTcp(this, chatState.getRoomKey(), info.getFileNumberKey(), thumbKey, fileServer, localToServer, fileSize, false, -1L);
                }
            } else if (info.isThumbnailType()) {
                // The web route also needs network access and active membership in this room, a
                // non-empty transfer key, and both server image and thumbnail paths; if any is
                // missing it returns without a request.
                if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, chatState.getRoomKey())) {
                    String roomKey = info.getTransferKey();
                    if (!TextUtils.isEmpty(roomKey)) {
                        String localPath = FileStorage.resolveFilePath(this, roomKey);
                        long fileSize = info.getFileSize();
                        String fileKey = info.getUserKey();
                        String fileNumber = info.getFileNumberKey();
                        String fileName = info.getFileName();
                        String userNumber = info.getUserKey();
                        String webImagePath = info.getServerFilePath();
                        String webThumbPath = info.getServerFileName();
                        long fileTime = info.getTimestamp();

                        if (TextUtils.isEmpty(webImagePath) || TextUtils.isEmpty(webThumbPath)) {
                            return;
                        }

                        // First tries a thumb subpath under the transfer key. If no file exists
                        // there it falls back to a key of room key and file number joined by an
                        // underscore, using the room key when the file number is empty. For
                        // example, room "r1" and no file number give "r1_r1".
                        String imageThumbPath = FileStorage.resolveFilesSubPath(this, roomKey, "thumb");
                        File temp = new File(imageThumbPath);
                        if (!temp.exists()) {
                            if (TextUtils.isEmpty(fileNumber)) {
                                fileNumber = chatState.getRoomKey();
                            }
                            imageThumbPath = FileStorage.resolveFilesSubPath(this, String.format(Locale.ENGLISH, "%s_%s", chatState.getRoomKey(), fileNumber), "thumb");
                        }
                        // The service receives the message type as a string from
                        // Message2.typeToString, together with the recorded duration.
                        String fileType = com.miraria.globalmessenger.provider.Message2.typeToString(info.getType());
                        long duration = info.getSipDuration();
                        if (online) {
                            MessengerCenterService service = getService();
                            if (service != null) {
                                // The upload URL is the https scheme, then serverHost, then a
                                // fixed script path, so an empty host from onCreate leaves the URL
                                // without a host.
                                service.sendFileMessage(chatState.getRoomKey(),
                                        fileNumber,
                                        roomKey,
                                        String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_file.php", "https://", serverHost),
                                        localPath,
                                        fileSize,
                                        true,
                                        true,
                                        fileKey,
                                        fileType,
                                        localPath,
                                        fileName,
                                        userNumber,
                                        "",
                                        webImagePath,
                                        webThumbPath,
                                        imageThumbPath,
                                        fileTime,
                                        info.getSubRoomNames(),
                                        duration);
                            }
                        } else {
                            MessengerCenterService.startFastDownloadFileNonTcp(this, chatState.getRoomKey(),
                                    info.getFileNumberKey(),
                                    roomKey,
                                    localPath,
                                    fileSize,
                                    fileKey,
                                    fileType,
                                    fileName,
                                    userNumber,
                                    "",
                                    webImagePath,
                                    webThumbPath,
                                    imageThumbPath,
                                    fileTime,
                                    info.getSubRoomNames(),
                                    duration
                            );
                        }
                    }
                }
            } else {
                String roomKey = info.getTransferKey();
                if (!TextUtils.isEmpty(roomKey)) {
                    // In this branch the item's address and port are passed to startDownloadFile
                    // as the file owner key and owner type.
                    String fileOwnerKey = info.getAddress();
                    int fileOwnerType = info.getPort();
                    String localFilePath = FileStorage.resolveFilePath(this, roomKey);
                    long fileSize = info.getFileSize();
                    if (online) {
                        MessengerCenterService service = getService();
                        if (service != null) {
                            MessengerCenterService.startDownloadFile(service, chatState.getRoomKey(), info.getFileNumberKey(), fileOwnerKey, fileOwnerType, roomKey, localFilePath, fileSize);
                        }
                    } else {
                        MessengerCenterService.startDownloadFile(this, chatState.getRoomKey(), info.getFileNumberKey(), fileOwnerKey, fileOwnerType, roomKey, localFilePath, fileSize);
                    }
                } else if (!online) {
                    MessengerCenterService.startFileWant(this, chatState.getRoomKey(), info.getFileNumberKey(), info.getTimestamp());
                }
            }

            // Only offline starts refresh the lists, so rows can show their new transfer state
            // right away.
            if (!online) {
                if (fileFragment != null) {
                    fileFragment.refreshList();
                }
                if (photoFragment != null) {
                    photoFragment.refreshAdapter();
                }
            }
        }
    }

    private void unregisterEventReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    }

    /**
     * Listens for file page results, thumbnail results, re-authentication and room list changes.
     * The receiver is active only between onStart and onStop.
     */
    private void registerEventReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miraria.globalmessenger.action.GET.FILES.COMPLETED");
        filter.addAction("com.miraria.globalmessenger.action.GET.THUMBNAIL.COMPLETED");
        filter.addAction("com.miraria.globalmessenger.action.AUTHENTICATED");
        filter.addAction("com.miraria.globalmessenger.action.WINDOWS_OUT_ROOM");
        filter.addAction("com.miraria.globalmessenger.action.ALL.ROOM.LIST.FINISHED");

        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
    }

    /**
     * Filters each broadcast by action. Results for another room, or any result arriving before
     * chatState has a room key, are ignored.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miraria.globalmessenger.action.GET.FILES.COMPLETED".equals(action)) {
                int fileCount = intent.getIntExtra("com.miraria.globalmessenger.extra.talk.count", 0);
                long minMessageTime = intent.getLongExtra("com.miraria.globalmessenger.extra.talk.first.message_time", 0);
                // A missing or zero first message time is passed on as -1. For example, a page
                // with no extra gives update(-1, count).
                if(minMessageTime == 0) {
                    minMessageTime = -1;
                }
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                String type = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.gettalk.filter_type");

                if(chatState == null || TextUtils.isEmpty(chatState.getRoomKey())) {
                    return;
                }
                // Advances that tab's cursor, marks it loaded, stops the fragment's load-more
                // indicator, and restarts its loader so the newly stored messages appear.
                if (chatState.getRoomKey().equals(roomKey)) {
                    if ("IMAGE".equals(type)) {
                        if (photoFragment != null) {
                            if (photoPagingState != null) {
                                photoPagingState.update(minMessageTime, fileCount);
                            }
                            imageLoaded = true;
                            photoFragment.finishLoadMore();
                            getSupportLoaderManager().restartLoader(1, null, FileListActivity.this);
                        }
                    } else if ("OTHERS".equals(type)) {
                        if (fileFragment != null) {
                            if (otherPagingState != null) {
                                otherPagingState.update(minMessageTime, fileCount);
                            }

                            otherLoaded = true;
                            fileFragment.finishLoadMore();
                            getSupportLoaderManager().restartLoader(2, null, FileListActivity.this);
                        }
                    }
                }

            } else if ("com.miraria.globalmessenger.action.AUTHENTICATED".equals(action)) {
                // After re-login both cursors are reset and first-page requests go out again. Each
                // fragment shows its placeholder only if a request was actually sent.
                if (photoPagingState != null) {
                    photoPagingState.reset();
                    if (loadMediaList(photoPagingState, false, "IMAGE") && photoFragment != null) {
                        photoFragment.showLoadingIfEmpty();
                    }
                }
                if (otherPagingState != null) {
                    otherPagingState.reset();
                    if (loadMediaList(photoPagingState, false, "OTHERS") && fileFragment != null) {
                        fileFragment.showEmptyState();
                    }
                }
            } else if ("com.miraria.globalmessenger.action.WINDOWS_OUT_ROOM".equals(action) || "com.miraria.globalmessenger.action.ALL.ROOM.LIST.FINISHED".equals(action)) {
                // If no room is found for the chat state's user key, both tabs switch to their
                // information view.
                boolean ok = ChatDataAccess.getInstance().findRoomForUser(context, chatState.getUserKey()) != null;
                if (photoFragment != null && !ok) {
                    photoFragment.showInformation();
                }
                if (fileFragment != null && !ok) {
                    fileFragment.showInfo();
                }
            } else if ("com.miraria.globalmessenger.action.GET.THUMBNAIL.COMPLETED".equals(action)) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                if(chatState == null || TextUtils.isEmpty(chatState.getRoomKey())) {
                    return;
                }
                // A finished thumbnail for this room only redraws both lists; the loaders are not
                // restarted.
                if (chatState.getRoomKey().equals(roomKey)) {
                    if (photoFragment != null) {
                        photoFragment.refreshAdapter();
                    }
                    if (fileFragment != null) {
                        fileFragment.refreshList();
                    }
                }
            }
        }
    };

    /**
     * Passes the room key, the given file number and time to startSaveClouddiskFile, and does
     * nothing without a chat state.
     */
    private void requestFilesSince(String fileNumber, long time) {
        if (chatState != null) {
            MessengerCenterService.startSaveClouddiskFile(this, chatState.getRoomKey(), fileNumber, time);
        }
    }

    /**
     * Opens an existing file in an external app with request code 101, and returns silently if the
     * path does not exist.
     */
    private void openLocalFile(String filePath, String fileName) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        AppUtil.openFile(this, file, fileName, 101, getString(R.string.application_not_found_error));
    }

    /**
     * Starts this screen for a room. The ChatRoomState under "extra_chat_state" is the only input
     * onCreate reads.
     */
    public static void launch(Context context, ChatRoomState arg) {
        Intent intent = new Intent(context, FileListActivity.class);
        Bundle args = new Bundle();
        args.putParcelable("extra_chat_state", arg);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * Returns the guest label for keys flagged by containsCodeG and the live label for
     * containsCodeL (the guest check runs first). Any other key gets an empty string.
     */
    private String getSpecialUserName(String userKey) {
        if (CodeFlags.containsCodeG(userKey)) {
            return getString(R.string.guest_name_label);
        } else if (CodeFlags.containsCodeL(userKey)) {
            return getString(R.string.live_name_label);
        }
        return "";
    }
}
