/*
 * Shows a swipeable full-screen preview of a chat room's image messages and starts downloads for
 * pages whose files are not complete yet. onCreate reads the room key and file number from the
 * intent, looks up the starting message and starts loader 1, whose result fills
 * PreviewPagerAdapter and selects the starting page. Binding a page reads that file's transfer
 * state file to choose between a progress ring, an error view or loading an image, and it watches
 * the state path while a transfer is running so the current page refreshes. Tapping the error view
 * reaches onRetry, and small preloadable files reach onAutoDownload; both build a FileTransferItem
 * and hand it to processFileAction, which picks a service download call. A content observer and a
 * local broadcast receiver are registered in onStart and removed in onStop, and they trigger
 * refreshes or a reload.
 */
package com.miraria.globalmessenger.ui.screen.messenger.previewphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.AvatarDefaults;
import app.messenger.BaseActivity;
import app.messenger.CacheFiles;
import app.messenger.ChatDataAccess;
import app.messenger.DirectoryWatcher;
import app.messenger.FileTransferItem;
import app.messenger.PhotoMessageLoader;
import com.bumptech.glide.load.model.GlideUrl;
import app.messenger.HttpHeaders;
import app.messenger.ImageOptions;
import app.messenger.ResumableFileTransfer;
import app.messenger.ServerAddress;

/**
 * The activity serves as loader callback, page listener and adapter listener at once, so
 * currentFile is shared by loader creation, page selection, the content observer and the starting
 * page choice.
 */
public class MirariaSecretPreviewSlidePhotoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Vector>
        , PhotoPreviewListener, ViewPager.OnPageChangeListener {

    /**
     * Room key taken from the launch extras; it scopes the loader, the broadcast filter, message
     * lookups and the adapter.
     */
    private String roomKey;
    private ViewPager viewPager;
    private PreviewPagerAdapter pagerAdapter;
    /**
     * Starts as the message named by the launch extras and is replaced on each page selection with
     * a fresh lookup; it may be null when the lookup finds nothing.
     */
    private Message2 currentFile;
    /**
     * Flipped on each photo tap; starts true in onCreate.
     */
    private boolean actionBarShown;
    /**
     * Host of the current server, or an empty string when no server info exists; used to build the
     * file page URL in processFileAction.
     */
    private String serverHost;

    /**
     * Shared by the content observer so its callbacks arrive on the thread that created the
     * activity.
     */
    private Handler handler = new Handler();
    private MediaChangeObserver mediaObserver = new MediaChangeObserver(handler);
    /**
     * Reloads the photo list only for broadcasts that report an image fetch for this same room
     * with a positive count.
     */
    private BroadcastReceiver fileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.miraria.globalmessenger.action.GET.FILES.COMPLETED".equals(intent.getAction())) {
                int talkCount = intent.getIntExtra("com.miraria.globalmessenger.extra.talk.count", 0);
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                String filterType = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.gettalk.filter_type");
                // A missing filter type also counts as non-image, because "IMAGE".equals(null) is
                // false.
                boolean isOtherType = !"IMAGE".equals(filterType);
                if (isOtherType) {
                    return;
                }
                if (!roomKey.equals(MirariaSecretPreviewSlidePhotoActivity.this.roomKey)) {
                    return;
                }
                // A count of zero means nothing new arrived, so the current list is kept.
                // restartLoader drops the earlier load for id 1 and asks onCreateLoader again,
                // which passes the current value of currentFile.
                if (talkCount > 0) {
                    getSupportLoaderManager().restartLoader(1, null, MirariaSecretPreviewSlidePhotoActivity.this);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The status bar is tinted to the preview background before the layout is inflated.
        HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));
        setContentView(R.layout.activity_secret_slide_photo_preview);
        setTitle(getString(R.string.dlg_msg_file_preview));
        ServerAddress serverInfo = SessionUtil.getServerInfo(this);
        if (serverInfo != null) {
            serverHost = serverInfo.getHost();
        } else {
            serverHost = "";
        }

        Account account = AccountStore.getCurrentAccount(this);
        if (account != null) {
            account.getUserKey();
        }

        // The navigation icon behaves like the system back button.
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemedDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        viewPager = findViewById(R.id.view_pager);
        // These keys match the ones written by launch.
        roomKey = getIntent().getStringExtra("b_ext_room_key");
        String fileNumber = getIntent().getStringExtra("b_ext_file_number_key");
        // A null result is allowed here; onLoadFinished then starts at page 0.
        currentFile = ChatDataAccess.getInstance().getMessageFileByKeys(this, roomKey, fileNumber);
        // Id 1 is the only id that onCreateLoader maps to a room-scoped loader, and the broadcast
        // receiver restarts that same id.
        getSupportLoaderManager().initLoader(1, null, this);
        actionBarShown = true;
        setActionBarVisible(actionBarShown);
        // The activity registers itself as listener so photo taps, retries and preloads from the
        // adapter come back to this class.
        pagerAdapter = new PreviewPagerAdapter(this, GlideHelper.getGlideRequests(this)
                , roomKey, R.drawable.fl_placeholder_bg, viewPager);
        pagerAdapter.setListener(this);
        // The page listener is added before the adapter so page selections are reported from the
        // first one.
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops every directory watcher so no file event calls scheduleRefresh after the activity
        // is gone.
        pagerAdapter.releaseAll();
    }

    @NonNull
    @Override
    public Loader<Vector> onCreateLoader(int loaderId, @Nullable Bundle bundle) {
        // Only id 1 gets the room and starting message; any other id gets a loader with null room
        // and message.
        if (loaderId == 1) {
            return new PhotoMessageLoader<>(MirariaSecretPreviewSlidePhotoActivity.this, roomKey, currentFile);
        }
        return new PhotoMessageLoader<>(this, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Vector> loader, Vector vector) {
        // Passing false replaces the old list instead of appending to it.
        pagerAdapter.setFiles(vector, false);
        // indexOf gives -1 when the starting message is absent from the result; ViewPager clamps a
        // negative index to the first page.
        int pos = currentFile == null ? 0 : vector.indexOf(currentFile);
        viewPager.setCurrentItem(pos, false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Vector> loader) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        // The check skips rebinding when the same page is reported again. currentPosition also
        // decides which watcher may trigger refreshes, and rebinding the shown holder rereads its
        // status and may start watching its state path. For example, swiping from page 2 to 3 sets
        // currentPosition to 3, reloads currentFile for page 3 and binds the holder for 3.
        if (position != pagerAdapter.currentPosition) {
            pagerAdapter.currentPosition = position;
            currentFile = pagerAdapter.getFileAt(position);
            pagerAdapter.bindViewHolder(pagerAdapter.getActiveHolder(position), position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    protected void onContentReady() {

    }

    protected void onContentHidden() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterObservers in onStop, so observers only run while the activity is
        // started.
        registerObservers();
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterObservers();
    }

    @Override
    public void onPreviewClosed() {
        // Each photo tap flips the action bar, so a second tap brings back what the first one hid.
        actionBarShown = !actionBarShown;
        setActionBarVisible(actionBarShown);
    }

    /**
     * Returns true when a matching service task is already running, and callers then stop.
     * Third-party-sent messages are matched by the thumbnail key formatted from account and number
     * instead of the file key. With no bound service it also returns true, so neither caller
     * starts anything.
     */
    private boolean canSendToService(String account, String number, String filekey, boolean isThirdPartySent) {
        MessengerCenterService service = getService();
        if (service != null) {
            if (isThirdPartySent) {
                return service.isTaskRunning(account, number
                        , MessageDetail.formatThumbnailKey(account, number));
            } else {
                return service.isTaskRunning(account, number, filekey);
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRetry(Message2 msg) {
        // The message is reloaded by number so the newest stored state decides the action. A
        // missing record ends the retry without action.
        Message2 file = ChatDataAccess.getInstance().getMessageFileByKeys(this, roomKey, msg.getNumber());
        if (file == null) {
            return;
        }
        // A transfer already running for this message ends the retry.
        if (canSendToService(roomKey, file.getNumber(), file.getFile().getFileKey(), file.isThirdPartySent())) {
            return;
        }
        // Files the feature check rejects for this user are not retried.
        if (!FeatureUtils.isAllowedForUser(MirariaSecretPreviewSlidePhotoActivity.this, file)) {
            return;
        }
        // The resumable-transfer state path is derived from the files directory and the file key;
        // getFileStatus reads it to give the status passed into FileTransferItem.
        String statePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(MirariaSecretPreviewSlidePhotoActivity.this), file.getFile().getFileKey());
        int downloadResult = FeatureUtils.getFileStatus(file.getFile(), statePath);
        String fileServerAddress = file.getFile().getAddress();
        int fileServerPort = file.getFile().getPort();
        String fileKey = file.getFile().getFileKey();
        long fileSize = file.getFile().getFileSize();
        String fileName = file.getFile().getFileName();
        String fileSavePath = file.getFile().getFilePath();
        String fileRoomKey = file.getNumber();
        long messageTime = file.getCreateDate();
        boolean isCloudDisk = file.getFile().isSupportCloudDisk();
        int thirdPartyId = file.getThirdPartyId();
        String httpServerFileName = file.getFile().getHttpServerFileName();
        String httpServerFileReceiver = file.getFile().getHttpServerFileReceiver();
        String httpServerHostName = file.getFile().getHttpServerHostName();
        String httpServerFilePath = file.getFile().getHttpServerFilePath();
        String roomKey = file.getMediaPath();
        long saveTime = file.getFile().getFileRecordTime();
        boolean isLoggedInUser = RosterUser.isLoggedInUser(MirariaSecretPreviewSlidePhotoActivity.this, file.getMediaPath());
        // Same field order as in onAutoDownload, so both paths produce items that
        // processFileAction handles the same way.
        FileTransferItem item = new FileTransferItem(file.getMessageId(), fileServerAddress
                , fileServerPort, fileKey, fileSize
                , downloadResult, statePath, fileName
                , fileSavePath, fileRoomKey
                , messageTime, isLoggedInUser
                , isCloudDisk, thirdPartyId
                , httpServerFileName, httpServerFileReceiver, httpServerFilePath, httpServerHostName
                , roomKey, file.getType(), saveTime);
        // Only certain send states lead on to a download; see removeFileAndRefresh.
        removeFileAndRefresh(item);
    }

    /**
     * Clears the leftover local data, then restarts the transfer, for send states 3, 6 and 7 only;
     * any other state does nothing. State 7 deletes both the file resolved from the transfer key
     * and the local path and then blanks the local path, while 3 and 6 only clear the local
     * directory. The restart goes through forwardFile with the activity's room key.
     */
    private void removeFileAndRefresh(FileTransferItem item) {
        if (isServiceAvailable()) {
            int fileType = item.getSendState();
            boolean canDeleteCache = (fileType == 3
                    || fileType == 6
                    || fileType == 7);
            if (canDeleteCache) {
                if (item.getSendState() == 7) {
                    FileUtils.deleteRecursively(FileStorage.resolveSecretFile(this, item.getTransferKey()));
                    FileUtils.deleteRecursively(new File(item.getLocalPath()));
                    item.setLocalPath("");
                } else {
                    CacheFiles.clearDirectory(new File(item.getLocalPath()), true);
                }
                forwardFile(item, roomKey);
            }
        }
    }

    /**
     * Called by the adapter when a page shows a preloadable file that is small enough. It runs the
     * same checks and item building as onRetry, but passes true so the bound service instance
     * starts the work and the pager is not asked to rebind.
     */
    @Override
    public void onAutoDownload(Message2 message2, String roomKey) {
        if (canSendToService(roomKey, message2.getNumber(), message2.getFile().getFileKey(), message2.isThirdPartySent())) {
            return;
        }
        if (!FeatureUtils.isAllowedForUser(MirariaSecretPreviewSlidePhotoActivity.this, message2)) {
            return;
        }
        String statePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(MirariaSecretPreviewSlidePhotoActivity.this), message2.getFile().getFileKey());
        int downloadResult = FeatureUtils.getFileStatus(message2.getFile(), statePath);
        String fileServerAddress = message2.getFile().getAddress();
        int fileServerPort = message2.getFile().getPort();
        String fileKey = message2.getFile().getFileKey();
        long fileSize = message2.getFile().getFileSize();
        String fileName = message2.getFile().getFileName();
        String fileSavePath = message2.getFile().getFilePath();
        String fileRoomKey = message2.getNumber();
        long messageTime = message2.getCreateDate();
        boolean isCloudDisk = message2.getFile().isSupportCloudDisk();
        int thirdPartyId = message2.getThirdPartyId();
        String httpServerFileName = message2.getFile().getHttpServerFileName();
        String httpServerFileReceiver = message2.getFile().getHttpServerFileReceiver();
        String httpServerFilePath = message2.getFile().getHttpServerFilePath();
        String httpServerHostName = message2.getFile().getHttpServerHostName();
        String roomKey2 = message2.getMediaPath();
        long saveTime = message2.getFile().getFileRecordTime();
        boolean isLoggedInUser = RosterUser.isLoggedInUser(MirariaSecretPreviewSlidePhotoActivity.this, message2.getMediaPath());
        FileTransferItem item = new FileTransferItem(message2.getMessageId(), fileServerAddress
                , fileServerPort, fileKey, fileSize
                , downloadResult, statePath, fileName
                , fileSavePath, fileRoomKey
                , messageTime, isLoggedInUser
                , isCloudDisk, thirdPartyId
                , httpServerFileName, httpServerFileReceiver, httpServerFilePath, httpServerHostName
                , roomKey2, message2.getType(), saveTime);
        processFileAction(item, roomKey, true);
    }

    /**
     * Retry path: the static service helpers get the activity context, and the pager is refreshed
     * afterwards.
     */
    private void forwardFile(FileTransferItem item, String roomKey) {
        processFileAction(item, roomKey, false);
    }

    /**
     * Picks one of three download routes by item kind. Downloadable items use a non-TCP download
     * keyed by the thumbnail key. Thumbnail-type items use a fast download that needs a
     * connection, active membership, a transfer key and both server path and name. Any other item
     * uses a direct download when a transfer key exists and a file-want request otherwise. When b
     * is true the bound service is used and nothing starts if it is null; when b is false the
     * activity context is passed.
     */
    private void processFileAction(FileTransferItem fileItem, String roomKey, boolean b) {
        String accountKey = roomKey;
        // No route is tried without a usable service.
        if (!isServiceAvailable()) {
            return;
        }
        if (fileItem.isDownloadable()) {
            String sender = fileItem.getFileName();
            // The key is formatted from the room key and the item's file number, and the save path
            // is resolved from that key.
            String downloadKey = MessageDetail.formatThumbnailKey(accountKey, fileItem.getFileNumberKey());
            String savePath = FileStorage.resolveSecretFile(this, downloadKey);
            long fileSize = fileItem.getFileSize();
            boolean forceImageOpen = false;
            // Fixed values: no forced image opening and a timeout of -1.
            long timeout = -1;
            if (b) {
                MessengerCenterService service = getService();
                if (service != null) {
                    MessengerCenterService.startDownloadFileNonTcp(service, accountKey, fileItem.getFileNumberKey(), downloadKey
                            , sender, savePath, fileSize, forceImageOpen, timeout);
                }
            } else {
                MessengerCenterService.startDownloadFileNonTcp(this, accountKey, fileItem.getFileNumberKey(), downloadKey
                        , sender, savePath, fileSize, forceImageOpen, timeout);
            }
        } else if (fileItem.isThumbnailType()) {
            String fileKey = fileItem.getTransferKey();
            if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, accountKey)) {
                if (!TextUtils.isEmpty(fileKey)) {
                    String filePath = FileStorage.resolveSecretFile(this, fileKey);
                    long fileSize = fileItem.getFileSize();
                    String fileName = fileItem.getUserKey();
                    String roomKey2 = fileItem.getFileNumberKey();
                    String fileFormat = fileItem.getFileName();
                    String fileNumber = fileItem.getFileName();
                    String imageThumb = fileItem.getServerFilePath();
                    String videoThumb = fileItem.getServerFileName();
                    long videoDuration = fileItem.getSipDuration();
                    // Both the server file path and the server file name must be present, or no
                    // download starts.
                    if (TextUtils.isEmpty(imageThumb) || TextUtils.isEmpty(videoThumb)) {
                        return;
                    }
                    // The thumbnail path is first resolved from the file key. If no file exists
                    // there, a name joined from the room key and file number is used instead, with
                    // the room key repeated when the number is empty. For example, room "r1" and
                    // number "n5" give "r1_n5", and an empty number gives "r1_r1".
                    String emjSavePath = FileStorage.resolveFilesSubPath(this, fileKey, "thumb");
                    File userDefinedThumbnailFile = new File(emjSavePath);
                    if (!userDefinedThumbnailFile.exists()) {
                        if (TextUtils.isEmpty(roomKey2)) {
                            roomKey2 = accountKey;
                        }
                        String userDefinedThumbnailPath = String.format(Locale.ENGLISH, "%s_%s", accountKey
                                , roomKey2);
                        emjSavePath = FileStorage.resolveFilesSubPath(this, userDefinedThumbnailPath, "thumb");
                    }
                    String mimeType = Message2.typeToString(fileItem.getType());
                    // The scheme and serverHost are put in front of a fixed server path to form
                    // the file page URL handed to the download task.
                    String filePageUrlStr = String.format(Locale.ENGLISH, "%s%s/winapp/appuser/messenger_file.php"
                            , "https://", serverHost);

                    long fileTimeStamp = fileItem.getTimestamp();
                    if (b) {
                        MessengerCenterService service = getService();
                        if (service != null) {
                            service.startFileDownloadTask(accountKey, roomKey2
                                    , fileKey, filePageUrlStr
                                    , filePath, fileSize
                                    , true, true, fileName
                                    , mimeType, filePath
                                    , fileFormat, fileNumber, "", imageThumb
                                    , videoThumb, emjSavePath, videoDuration
                                    , fileItem.getSubRoomNames(), fileTimeStamp);
                        }
                    } else {
                        MessengerCenterService.startFastDownloadFileNonTcp(this, accountKey, fileItem.getFileNumberKey(), fileKey
                                , filePath, fileSize, fileName
                                , mimeType, fileFormat, fileNumber
                                , "", imageThumb, videoThumb, emjSavePath, videoDuration, fileItem.getSubRoomNames()
                                , fileTimeStamp);
                    }
                }
            }
        } else {
            String fileKey = fileItem.getTransferKey();
            if (!TextUtils.isEmpty(fileKey)) {
                // The item's address and port are passed as the room-key and type arguments of
                // startDownloadFile.
                String roomKey2 = fileItem.getAddress();
                int fileType = fileItem.getPort();
                String fileName = FileStorage.resolveSecretFile(this, fileKey);
                long fileSize = fileItem.getFileSize();
                if (b) {
                    MessengerCenterService service = getService();
                    if (service != null) {
                        MessengerCenterService.startDownloadFile(service, accountKey, fileItem.getFileNumberKey(), roomKey2, fileType, fileKey, fileName, fileSize);
                    }
                } else {
                    MessengerCenterService.startDownloadFile(this, accountKey, fileItem.getFileNumberKey(), roomKey2
                            , fileType, fileKey, fileName, fileSize);
                }
            } else if (b) {
                MessengerCenterService service = getService();
                if (service != null) {
                    MessengerCenterService.startFileWant(service, accountKey, fileItem.getFileNumberKey(), fileItem.getSipDuration());
                }
            } else {
                MessengerCenterService.startFileWant(this, accountKey, fileItem.getFileNumberKey(), fileItem.getSipDuration());
            }
        }
        // Auto-download is reached from bindViewHolder, so only the retry path asks the adapter to
        // rebind.
        if (!b) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void registerObservers() {
        // Passing true for descendants reports changes to any URI under the message content URI,
        // not just the exact one.
        getContentResolver().registerContentObserver(Message2.CONTENT_URI, true, mediaObserver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miraria.globalmessenger.action.GET.FILES.COMPLETED");
        // A local broadcast manager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(fileReceiver, intentFilter);
    }

    private void unregisterObservers() {
        getContentResolver().unregisterContentObserver(mediaObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileReceiver);
    }

    /**
     * Both branches check for a missing action bar before using it.
     */
    private void setActionBarVisible(boolean visible) {
        if (visible) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Holds the room's image messages, but each page rereads its message through getFileAt.
     * Watchers are keyed by state path, and refreshes go through a throttled notifyDataSetChanged.
     */
    static class PreviewPagerAdapter extends RecyclingPagerAdapter<PhotoPageHolder> {
        private List<Message2> files;
        private RequestManager requestManager;
        /**
         * Starts at -1 so the first onPageSelected, even for page 0, differs and binds.
         */
        private int currentPosition = -1;
        private PhotoPreviewListener listener;
        private Context context;
        private String roomKey;
        private LayoutInflater inflater;
        private ThumbnailLoader thumbLoader;
        private boolean useHttpThumbnail;
        private ImageOptions requestOptions;
        private ImageOptions placeholderOptions;
        private Handler refreshHandler = new Handler();
        /**
         * Time of the last scheduleRefresh call, used to decide whether the next refresh runs at
         * once or after a delay.
         */
        long lastNotifyTime = 0;
        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                PreviewPagerAdapter.this.notifyDataSetChanged();
            }
        };
        /**
         * At most one watcher per state path; entries are removed by stopWatchingPath and cleared
         * by releaseAll.
         */
        private HashMap<String, DirectoryWatcher> watchers = new HashMap<>();

        PreviewPagerAdapter(Context context, RequestManager requestManager, String roomKey, int defaultIconRes, ViewPager viewPager) {
            // Image loads show the given placeholder and fall back to the default avatar; icon
            // loads use placeholderOptions instead.
            requestOptions = new ImageOptions().placeholder(defaultIconRes).fallback(AvatarDefaults.DEFAULT);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.requestManager = requestManager;
            this.context = context;
            this.roomKey = roomKey;

            thumbLoader = new ThumbnailLoader(context);
            files = new ArrayList<>();
            // Checked once at construction, so the thumbnail source stays fixed for the adapter's
            // lifetime.
            useHttpThumbnail = SessionUtil.hasSupportApi(context, "HTTPTHUMBNAILONE");
            placeholderOptions = ImageHelper.createRequestOptions();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        /**
         * Positions outside the list give null. Otherwise the stored record is reread by number,
         * so status and paths are current, and it may still be null when that lookup finds
         * nothing.
         */
        Message2 getFileAt(int position) {
            if (position >= 0 && position < files.size()) {
                Message2 file = files.get(position);
                return ChatDataAccess.getInstance().getMessageFileByKeys(context, roomKey, file.getNumber());
            }
            return null;
        }

        /**
         * Trailing throttle: each call cancels any pending refresh and then runs one at once if
         * more than 120 ms passed since the previous call, or after 50 ms otherwise. Example:
         * calls at t=0 and t=30 run one refresh at 0 and one near 80. Because lastNotifyTime moves
         * on every call, calls 30 ms apart keep delaying the refresh until 50 ms after the last
         * one.
         */
        private void scheduleRefresh() {
            refreshHandler.removeCallbacks(refreshTask);

            long now = System.currentTimeMillis();
            if (now > lastNotifyTime + 120) {
                refreshHandler.post(refreshTask);
            } else {
                refreshHandler.postDelayed(refreshTask, 50);
            }
            lastNotifyTime = now;
        }

        public void setListener(PhotoPreviewListener listener) {
            this.listener = listener;
        }

        /**
         * With append false the old list is cleared first. A null list only clears it, and the
         * adapter is notified in every case.
         */
        public void setFiles(List<Message2> files, boolean append) {
            if (!append) {
                this.files.clear();
            }
            if (files != null) {
                this.files.addAll(files);
            }
            notifyDataSetChanged();
        }

        @Override
        public PhotoPageHolder createViewHolder(@NonNull ViewGroup parent) {
            View view = inflater.inflate(R.layout.cell_preview_photo_slide, parent, false);
            return new PhotoPageHolder(view);
        }

        /**
         * The listener is cleared before stopping so late events do nothing, and the entry is
         * removed so watchFile can later create a fresh watcher for the same path.
         */
        private void stopWatchingPath(String path) {
            DirectoryWatcher watcher = watchers.get(path);
            if (watcher != null) {
                watcher.setListener(null);
                watcher.stopWatching();
                watchers.remove(path);
            }
        }

        @Override
        public void bindViewHolder(@NonNull PhotoPageHolder holder, int position) {
            // A missing record leaves the holder as it was, with no listeners attached.
            Message2 file = getFileAt(position);
            if (file == null) {
                return;
            }
            MessageDetail fileDetail = file.getFile();
            if (fileDetail != null) {
                // Try to find an existing thumbnail
                File thumbFile = fileDetail.findThumbnail(context, roomKey, file.getNumber());
                // When no local thumbnail exists, an icon is picked from the file name's
                // extension.
                boolean useDefaultIcon = (thumbFile == null);
                int iconRes = R.drawable.tc_ic_default;
                if (useDefaultIcon) {
                    String extension = FileUtils.getExtension(fileDetail.getFileName());
                    iconRes = FileIconResolver.getIconForExtension(extension);
                }
                // Build the state path from the file key, else from the room key and message number
                String statePath = resolveThumbPath(fileDetail.getFileKey());
                if (TextUtils.isEmpty(statePath)) {
                    statePath = resolveThumbPath(Message2.joinKey(roomKey, file.getNumber()));
                }

                // Progress and status both come from the same state path.
                int progress = FeatureUtils.getDownloadPercent(fileDetail, statePath);
                int actualStatus = FeatureUtils.getFileStatus(fileDetail, statePath);

                boolean showError = false;
                boolean showProgress = false;
                boolean transferDone = false;
                boolean preload = false;

                // Statuses 3, 5, 6 and 7 show the error view; 0, 2 and 8 count as finished and
                // allow a preload; any other value shows progress and watches the state path.
                // Leaving the progress case stops the watcher for that path.
                switch (actualStatus) {
                    case 3:
                    case 5:
                    case 7:
                    case 6:
                        showError = true;
                        transferDone = true;
                        stopWatchingPath(statePath);
                        break;
                    case 0:
                        transferDone = true;
                        preload = true;
                        stopWatchingPath(statePath);
                        break;
                    case 2:
                    case 8:
                        transferDone = true;
                        preload = true;
                        stopWatchingPath(statePath);
                        break;
                    default:
                        showProgress = true;
                        watchFile(position, statePath);
                        break;
                }

                // The action container appears for either error or progress. The error view uses
                // INVISIBLE rather than GONE, so it keeps its layout space when hidden.
                boolean showAction = showError || showProgress;
                holder.actionView.setVisibility(showAction ? View.VISIBLE : View.GONE);
                holder.progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                holder.progressView.setProgress(progress);
                holder.errorView.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);


                // Both of the first two branches load the local file whenever it is complete, so
                // only incomplete files reach the preload and thumbnail path.
                boolean isNonCachedUsed = transferDone && fileDetail.isFileComplete();
                if (isNonCachedUsed) {
                    requestManager.load(fileDetail.getFilePath())
                            .apply(requestOptions)
                            .into(holder.photoView);
                } else if (fileDetail.isFileComplete()) {
                    requestManager.load(fileDetail.getFilePath())
                            .apply(requestOptions)
                            .into(holder.photoView);
                } else {

                    // Only states 0, 2 and 8 set preload, and the listener is asked to download
                    // only small enough files.
                    notifyPreload(file, preload);

                    // The server thumbnail takes precedence; without it, an extension icon is used
                    // when no local thumbnail exists, and the local thumbnail otherwise.
                    if (useHttpThumbnail) {
                        thumbLoader.loadThumbnail(context, requestManager
                                , requestOptions, roomKey, file, holder.photoView);
                    } else if (useDefaultIcon) {
                        requestManager.load(iconRes)
                                .apply(placeholderOptions)
                                .into(holder.photoView);
                    } else {
                        requestManager.load(thumbFile)
                                .apply(requestOptions)
                                .into(holder.photoView);
                    }
                }
            }


            // Listeners are set again on every bind so they refer to the message bound last.
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPreviewClosed();
                    }
                }
            });
            holder.errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Captures the Message2 as it was bound. onRetry reloads the record by
                        // number before acting on it.
                        listener.onRetry(file);
                    }
                }
            });
        }

        @Override
        public void onViewRecycled(@NonNull PhotoPageHolder holder) {
            super.onViewRecycled(holder);
            // Clearing the Glide request keeps a recycled PhotoView from receiving an image meant
            // for an earlier page.
            requestManager.clear(holder.photoView);
        }

        private void notifyPreload(Message2 file, boolean preload) {
            if (listener != null && preload && file.isFileSmallEnough()) {
                listener.onAutoDownload(file, roomKey);
            }
        }

        private String resolveThumbPath(String path) {
            return ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(context), path);
        }

        /**
         * Creates a watcher only for a new path. Its listener keeps the position from the first
         * bind and refreshes only while that page is the current one, so progress on pages that
         * are not shown causes no rebinding.
         */
        private void watchFile(int position, String filePath) {
            boolean hasWatcher = watchers.containsKey(filePath);
            if (!hasWatcher) {
                DirectoryWatcher watcher = new DirectoryWatcher(filePath);
                watcher.setListener(new DirectoryWatcher.Listener() {
                    @Override
                    public void onChange(String path) {
                        if (currentPosition == position) {
                            scheduleRefresh();
                        }
                    }
                });
                watchers.put(filePath, watcher);
                watcher.startWatching();
            }
        }

        /**
         * Unlike stopWatchingPath this does not remove entries one by one; the whole map is
         * cleared after all watchers are stopped.
         */
        void releaseAll() {
            for (DirectoryWatcher watcher : watchers.values()) {
                watcher.setListener(null);
                watcher.stopWatching();
            }
            watchers.clear();
        }
    }

    /**
     * Holds the views of one slide page, with zoom allowed up to ten times.
     */
    static class PhotoPageHolder extends RecyclingPagerAdapter.PagerViewHolder {
        PhotoView photoView;
        ViewGroup errorView;
        DonutProgress progressView;
        ViewGroup actionView;

        PhotoPageHolder(@NonNull View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photo_view);
            photoView.setMaximumScale(10f);
            errorView = itemView.findViewById(R.id.vg_error);
            actionView = itemView.findViewById(R.id.fl_item_image_action_vg);
            progressView = itemView.findViewById(R.id.fl_item_image_progress);
        }
    }

    /**
     * Loads a file's thumbnail from the messenger server with authentication headers
     */
    private static class ThumbnailLoader {
        /**
         * Server host and user key are read once at construction; either may stay null.
         */
        private String serverHost;
        private String userKey;

        ThumbnailLoader(Context context) {
            ServerAddress serverInfo = SessionUtil.getServerInfo(context);
            if (serverInfo != null) {
                serverHost = serverInfo.getHost();
            }
            Account account = AccountStore.getCurrentAccount(context);
            if (account != null) {
                userKey = account.getUserKey();
            }
        }

        void loadThumbnail(@NonNull Context context
                , @NonNull RequestManager requestManager
                , @NonNull ImageOptions options
                , @NonNull String roomKey
                , @NonNull Message2 file, @NonNull ImageView imageView) {
            // Without a host or user key nothing is loaded into the view.
            if (TextUtils.isEmpty(serverHost) || TextUtils.isEmpty(userKey)) {
                return;
            }
            if (TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(file.getNumber())) {
                return;
            }
            // Query parameters are the message creation time, its number and the room key.
            String urlStr = String.format(Locale.ENGLISH,
                    "%s%s/winapp/appuser/messenger_thumb_one.php?timestamp=%s&number=%s&roomkey=%s",
                    "https://",
                    serverHost,
                    file.getCreateDate() + "", file.getNumber(), roomKey);
            // The headers repeat the same three values and add the user key and an auth key
            // fetched on each call.
            GlideUrl glideUrl = new GlideUrl(urlStr, HttpHeaders.fileInfoHeaders(SessionUtil.getNewAuthKey(context)
                    , userKey
                    , file.getCreateDate() + ""
                    , file.getNumber()
                    , roomKey));

            requestManager.load(glideUrl)
                    .apply(options)
                    .into(imageView);
        }
    }

    /**
     * Any change under the message content URI schedules a throttled refresh, except while the
     * current file has status 2 and is complete.
     */
    private class MediaChangeObserver extends ContentObserver {

        MediaChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older single-argument callback is forwarded with a null URI, so both overloads
            // share one check.
            onChange(selfChange, (Uri) null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            boolean skip = false;
            // currentFile is the record read at page selection, so this check uses that read, not
            // the database state at the time of the change.
            if (currentFile != null) {
                MessageDetail file2 = currentFile.getFile();
                skip = file2 != null
                        && file2.getStatus() == 2
                        && file2.isFileComplete();
            }
            if (skip) {
                return;
            }
            pagerAdapter.scheduleRefresh();
        }
    }

    /**
     * Writes the two extras that onCreate reads for the room and the starting message.
     */
    public static void launch(Context context, String roomKey, String fileNumberKey) {
        Bundle bundle = new Bundle();
        bundle.putString("b_ext_room_key", roomKey);
        bundle.putString("b_ext_file_number_key", fileNumberKey);
        launchWithExtras(context, bundle);
    }

    private static void launchWithExtras(Context context, Bundle extras) {
        Intent intent = new Intent(context, MirariaSecretPreviewSlidePhotoActivity.class);
        // A null bundle starts the activity with no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
