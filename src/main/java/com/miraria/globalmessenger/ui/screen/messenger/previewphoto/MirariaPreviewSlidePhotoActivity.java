/*
 * Shows a room's image messages as a swipeable, zoomable pager, starting at the message named in
 * the launch extras, and lets the user export, open, share or transfer the image on the selected
 * page. A loader builds the list of messages, and PhotoSlideAdapter binds each page by reading
 * that message's download state from the database and from its transfer state file. When a page
 * still lacks its file, the adapter calls back into the activity (onAutoDownload, onRetry), which
 * builds a FileTransferItem and hands it to MessengerCenterService. A content observer and a local
 * broadcast receiver, registered only between onStart and onStop, refresh the pages or reload the
 * list. The field currentMessage ties everything together: page selection updates it, and the
 * toolbar actions, the loader and the observer all read it.
 */
package com.miraria.globalmessenger.ui.screen.messenger.previewphoto;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.AvatarDefaults;
import app.messenger.CacheFiles;
import app.messenger.ChatDataAccess;
import app.messenger.DirectoryWatcher;
import app.messenger.HttpHeaders;
import app.messenger.ImageOptions;
import app.messenger.BaseActivity;
import app.messenger.FileTransferItem;
import app.messenger.PhotoMessageLoader;
import app.messenger.ResumableFileTransfer;
import app.messenger.ServerAddress;
import com.bumptech.glide.load.model.GlideUrl;

/**
 * Acts as the loader callback for the image list, the listener the adapter calls for taps, retries
 * and auto downloads, and the pager's page-change listener.
 */
public class MirariaPreviewSlidePhotoActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<Vector>, PhotoPreviewListener, ViewPager.OnPageChangeListener {
  private Toolbar bottomToolbar;
  /**
   * Whether the top action bar and the bottom toolbar are visible; a tap on a photo flips it
   * through onPreviewClosed.
   */
  private boolean barsVisible;
  private ViewPager viewPager;
  private PhotoSlideAdapter pagerAdapter;
  /**
   * Host used to build the HTTPS download URL in dispatchItem; it is empty when the session has no
   * server info.
   */
  private String serverHost;
  private String roomKey;
  /**
   * The message on the selected page, re-read from the database in onPageSelected. It starts as
   * the message named by the intent extras, and it is also passed to the loader as the page to
   * start on.
   */
  private Message2 currentMessage;
  /**
   * Kept so that onDestroy can dismiss the cloud disk dialog if it is still showing.
   */
  private AlertDialog cloudDiskDialog;

  /**
   * Observer callbacks are posted to this handler, which is created on the thread that builds the
   * activity.
   */
  private Handler handler = new Handler();
  private PhotoContentObserver contentObserver = new PhotoContentObserver(handler);

  /**
   * Reacts to any change under Message2.CONTENT_URI by scheduling a throttled refresh of the
   * pages.
   */
  private class PhotoContentObserver extends ContentObserver {

    PhotoContentObserver(Handler h) {
      super(h);
    }

    @Override
    public void onChange(boolean selfChange) {
      // Forwards to the two-argument form so that both callbacks behave the same.
      this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // Database changes are ignored while the current message's file has status 2 and is
      // complete, so a finished image is not refreshed on every unrelated write.
      if (currentMessage != null) {
        MessageDetail fileInfo = currentMessage.getFile();
        if (fileInfo != null && fileInfo.getStatus() == 2 && fileInfo.isFileComplete()) {
          return;
        }
      }
      // Goes through scheduleNotify, which merges bursts of changes into one notifyDataSetChanged.
      pagerAdapter.scheduleNotify();
    }
  }

  /**
   * Reloads the image list when the service reports that a batch of files for a room has been
   * fetched.
   */
  private BroadcastReceiver filesReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.miraria.globalmessenger.action.GET.FILES.COMPLETED".equals(action)) {
        int count = intent.getIntExtra("com.miraria.globalmessenger.extra.talk.count", 0);
        String key = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
        String filterType = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.gettalk.filter_type");
        // Only IMAGE fetches for this room with a positive count trigger a reload. restartLoader
        // uses id 1, the same id as initLoader, so onCreateLoader builds a new loader from the
        // current roomKey and currentMessage.
        if ("IMAGE".equals(filterType) && key.equals(roomKey)) {
          if (count > 0) {
            getSupportLoaderManager().restartLoader(1, null, MirariaPreviewSlidePhotoActivity.this);
          }
        }
      }
    }
  };

  /**
   * Both bars change together, and nothing changes at all when there is no support action bar.
   */
  private void setBarsVisible(boolean barsVisible) {
    if (barsVisible) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().show();
        bottomToolbar.setVisibility(View.VISIBLE);
      }
    } else {
      if (getSupportActionBar() != null) {
        getSupportActionBar().hide();
        bottomToolbar.setVisibility(View.GONE);
      }
    }
  }

  private void registerObservers() {
    // Passing true for notifyForDescendants means a change to any URI under Message2.CONTENT_URI
    // reaches the observer, not only the root URI.
    getContentResolver().registerContentObserver(Message2.CONTENT_URI, true, contentObserver);

    // file list of the room fetched
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.miraria.globalmessenger.action.GET.FILES.COMPLETED");
    LocalBroadcastManager.getInstance(this).registerReceiver(filesReceiver, filter);
  }

  /**
   * Must stay paired with registerObservers; onStart and onStop keep that pairing, so nothing is
   * registered while the activity is stopped.
   */
  private void unregisterObservers() {
    getContentResolver().unregisterContentObserver(contentObserver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(filesReceiver);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));
    setContentView(R.layout.activity_slide_photo_preview);
    setTitle(getString(R.string.dlg_msg_file_preview));
    ServerAddress info = SessionUtil.getServerInfo(this);
    // The value is read once here. ThumbnailLoader reads the server info again on its own.
    this.serverHost = info != null ? info.getHost() : "";

    Account account = AccountStore.getAccount(this);
    if (account != null) {
      account.getUserKey();
    }

    Toolbar toolBar = findViewById(R.id.toolBar);
    setSupportActionBar(toolBar);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    toolBar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
    toolBar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    bottomToolbar = findViewById(R.id.bottom_toolbar);
    viewPager = findViewById(R.id.view_pager);

    final ViewGroup shareAny = (ViewGroup) bottomToolbar.findViewById(R.id.share_any);
    final ViewGroup shareCloudDisk = bottomToolbar.findViewById(R.id.share_cloudisk);
    final ViewGroup shareTransfer = bottomToolbar.findViewById(R.id.share_transfer);
    final ViewGroup shareSdCard = bottomToolbar.findViewById(R.id.share_sd_card);

    // The cloud disk share button and the transfer button are shown or hidden together.
    boolean isCloudDiskSupported = SessionUtil.isCloudDiskSupported(this);
    shareCloudDisk.setVisibility(isCloudDiskSupported ? View.VISIBLE : View.GONE);
    shareTransfer.setVisibility(isCloudDiskSupported ? View.VISIBLE : View.GONE);

    // These extra keys must match the ones written by start and launch.
    roomKey = getIntent().getStringExtra("b_ext_room_key");
    String fileNumber = getIntent().getStringExtra("b_ext_file_number_key");
    // The starting message is looked up before initLoader, so the loader receives it as the page
    // to start on.
    currentMessage = ChatDataAccess.getInstance().getMessageFileByKeys(MirariaPreviewSlidePhotoActivity.this, roomKey, fileNumber);
    // Loader id 1 is the only id for which onCreateLoader passes the room and the starting
    // message.
    getSupportLoaderManager().initLoader(1, null, this);

    shareSdCard.setVisibility(View.VISIBLE);
    // Each toolbar action reads currentMessage when clicked. It does nothing when there is no file
    // record or when the local file does not exist yet.
    shareSdCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Message2 message = currentMessage;
        if (message == null || message.getFile() == null) return;
        File file = new File(message.getFile().getFilePath());
        if (!file.exists()) return;
        // The copy runs in ExportFileTask off the main thread; the absolute path and the file name
        // become params[0] and params[1].
        new ExportFileTask(MirariaPreviewSlidePhotoActivity.this).execute(file.getAbsolutePath(), file.getName());
      }
    });
    shareAny.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Message2 message = currentMessage;
        if (message == null || message.getFile() == null) return;
        File file = new File(message.getFile().getFilePath());
        if (!file.exists()) return;
        // Uses request code 101; the cloud disk share below uses 102.
        AppUtil.openFile(MirariaPreviewSlidePhotoActivity.this, file, file.getName(), 101, getString(R.string.application_not_found_error));
      }
    });
    shareCloudDisk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Message2 message = currentMessage;
        if (message == null || message.getFile() == null) return;
        File file = new File(message.getFile().getFilePath());
        if (!file.exists()) return;
        String packageName = "webdisk.globalgroupware.com.vn.hp";
        // A different target package is used when isMofficeBuild reports true.
        if (GlobalMessenger.isMofficeBuild(MirariaPreviewSlidePhotoActivity.this)) {
          packageName = "webdisk.moffice.com.vn.hp";
        }
        // When shareFileToPackage returns false, a dialog offers to open the market page for the
        // same package that was tried.
        if (!AppUtil.shareFileToPackage(MirariaPreviewSlidePhotoActivity.this, packageName, file, file.getName(), 102, getString(R.string.application_not_found_error))) {
          String msg = getString(R.string.application_clouddisk_not_found_error);
          final String hostName = packageName;
          AlertDialog.Builder builder = new AlertDialog.Builder(MirariaPreviewSlidePhotoActivity.this);
          builder.setMessage(msg);
          builder.setNegativeButton(android.R.string.cancel, null);
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              AppUtil.openMarket(MirariaPreviewSlidePhotoActivity.this, hostName);
            }
          });
          // Stored in a field so that onDestroy can dismiss it.
          cloudDiskDialog = builder.create();
          cloudDiskDialog.show();
        }
      }
    });
    shareTransfer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Message2 message = currentMessage;
        if (message == null || message.getFile() == null) return;
        File file = new File(message.getFile().getFilePath());
        if (!file.exists()) return;
        // The service receives only the room key, the message number and the create date. The
        // local-file check above is just a gate.
        MessengerCenterService.startSaveClouddiskFile(MirariaPreviewSlidePhotoActivity.this, roomKey, message.getNumber(), message.getCreateDate());
      }
    });

    // The bars start visible, so the first tap on a photo hides them.
    barsVisible = true;
    setBarsVisible(barsVisible);

    int placeholderId = R.drawable.fl_placeholder_bg;

    // The adapter gets this activity as its listener, so binding a page can trigger onAutoDownload
    // and the error view can trigger onRetry.
    pagerAdapter = new PhotoSlideAdapter(this, GlideHelper.getGlideRequests(this), roomKey, placeholderId, viewPager);
    pagerAdapter.setListener(this);
    viewPager.addOnPageChangeListener(this);
    viewPager.setAdapter(pagerAdapter);
  }

  protected void onInitData() {
  }

  protected void onInitView() {
  }

  @NonNull
  @Override
  public Loader<Vector> onCreateLoader(int id, @Nullable Bundle args) {
    // Id 1 gets the room and the starting message; any other id gets a loader built with nulls.
    if (id == 1) {
      return new PhotoMessageLoader<>(this, roomKey, currentMessage);
    }
    return new PhotoMessageLoader<>(this, null, null);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Vector> loader) {
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Watchers are stopped so that DirectoryWatcher callbacks cannot call scheduleNotify after the
    // activity is destroyed.
    pagerAdapter.stopAllWatchers();
    viewPager.removeOnPageChangeListener(this);
    // The dialog is dismissed, and the field cleared, only while it is showing.
    if (cloudDiskDialog != null) {
      if (cloudDiskDialog.isShowing()) {
        cloudDiskDialog.dismiss();
        cloudDiskDialog = null;
      }
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // currentPosition lives in the adapter because its watchers compare against it. The guard
    // skips a rebind when the same page is reported again, and because currentPosition starts at
    // -1, the first selection of page 0 still binds.
    if (position != pagerAdapter.currentPosition) {
      pagerAdapter.currentPosition = position;
      // The message is re-read from the database through getMessage, so the toolbar actions work
      // on the latest file path.
      currentMessage = pagerAdapter.getMessage(position);
      // The active holder is null when the page has not been created yet. In that case the page is
      // bound when the adapter creates it.
      if (pagerAdapter.getActiveHolder(position) != null) {
        pagerAdapter.bindViewHolder(pagerAdapter.getActiveHolder(position), position);
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration runs on every start and is undone in onStop, so reloads and refreshes stop
    // while the activity is hidden.
    registerObservers();
  }

  @Override
  protected void onStop() {
    super.onStop();
    unregisterObservers();
  }

  @Override
  public void onPreviewClosed() {
    // Called when a photo is tapped; it toggles both bars.
    barsVisible = !barsVisible;
    setBarsVisible(barsVisible);
  }

  /**
   * Returns true, meaning skip the transfer, when the bound service already runs a task for this
   * message, or when no service is available. For third-party messages the running task is looked
   * up by the thumbnail key built from the room and number instead of by the file key.
   */
  private boolean handleSendFile(String roomKey, String messageNumber, String key, boolean isThirdParty) {
    // without the service the file is treated as busy
    boolean isProcessing = true;
    MessengerCenterService service = getService();
    if (service != null) {
      if (isThirdParty) {
        String thumbnailKey = MessageDetail.formatThumbnailKey(roomKey, messageNumber);
        isProcessing = service.isTaskRunning(roomKey, messageNumber, thumbnailKey);
      } else {
        isProcessing = service.isTaskRunning(roomKey, messageNumber, key);
      }
    }
    return isProcessing;
  }

  /**
   * Called by the adapter while it binds a page whose file is incomplete and allowed to download
   * automatically. Binding only calls this when message.getFile() is non-null. The item is sent
   * with bringToFront true, so the bound service starts it directly.
   */
  @Override
  public void onAutoDownload(Message2 message, String roomKey) {
    if (handleSendFile(roomKey, message.getNumber(), message.getFile().getFileKey(), message.isThirdPartySent())) {
      return;
    }

    // Stops here when FeatureUtils.isAllowedForUser reports the message is not allowed for this
    // user.
    if (!FeatureUtils.isAllowedForUser(this, message)) return;
    // The state path is built from the files directory and the file key, the same way the
    // adapter's getStatePath builds it. The status comes from the file record together with that
    // path.
    String filePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(this), message.getFile().getFileKey());
    int status = FeatureUtils.getFileStatus(message.getFile(), filePath);
    String sourceIp = message.getFile().getAddress();
    int sourcePort = message.getFile().getPort();
    String fileKey = message.getFile().getFileKey();
    long fileSize = message.getFile().getFileSize();
    String savePath = filePath;
    boolean supportCloudDisk = message.getFile().isSupportCloudDisk();
    String fileName = message.getFile().getFileName();
    String sourcePath = message.getFile().getFilePath();
    String messageNumber = message.getNumber();
    long createDate = message.getCreateDate();
    // sent is true when the message's sender is the logged-in user.
    boolean sent = RosterUser.isLoggedInUser(this, message.getSenderKey());
    int thirdPartyId = message.getThirdPartyId();
    String serverFileName = message.getFile().getHttpServerFileName();
    String thumbnailKey = message.getFile().getHttpServerFileReceiver();
    String fileStatus = message.getFile().getHttpServerFilePath();
    String httpServerHost = message.getFile().getHttpServerHostName();
    String senderKey = message.getSenderKey();
    long recordTime = message.getFile().getFileRecordTime();
    // The arguments must follow the order of the FileTransferItem constructor. Some locals hold
    // values whose getter names differ from the local's name (for example, thumbnailKey holds
    // getHttpServerFileReceiver).
    FileTransferItem item = new FileTransferItem(message.getMessageId(), sourceIp, sourcePort, fileKey, fileSize, status, savePath, fileName, sourcePath, messageNumber, createDate, sent, supportCloudDisk, thirdPartyId, serverFileName, thumbnailKey, fileStatus, httpServerHost, senderKey, message.getType(), recordTime);
    dispatchItem(item, roomKey, true);
  }

  @Override
  public void onRetry(Message2 msg) {
    // The message is re-read by its number instead of using the object from the page, so the retry
    // sees the latest file state. Nothing happens if the message no longer exists.
    Message2 message = ChatDataAccess.getInstance().getMessageFileByKeys(this, roomKey, msg.getNumber());
    if (message == null) return;
    if (handleSendFile(roomKey, message.getNumber(), message.getFile().getFileKey(), message.isThirdPartySent())) {
      return;
    }
    if (!FeatureUtils.isAllowedForUser(this, message)) return;
    String filePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(this), message.getFile().getFileKey());
    int status = FeatureUtils.getFileStatus(message.getFile(), filePath);
    String sourceIp = message.getFile().getAddress();
    int sourcePort = message.getFile().getPort();
    String fileKey = message.getFile().getFileKey();
    long fileSize = message.getFile().getFileSize();
    String savePath = filePath;
    String fileName = message.getFile().getFileName();
    String sourcePath = message.getFile().getFilePath();
    String messageNumber = message.getNumber();
    long createDate = message.getCreateDate();
    boolean supportCloudDisk = message.getFile().isSupportCloudDisk();
    int thirdPartyId = message.getThirdPartyId();
    String serverFileName = message.getFile().getHttpServerFileName();
    String thumbnailKey = message.getFile().getHttpServerFileReceiver();
    String fileStatus = message.getFile().getHttpServerFilePath();
    String httpServerHost = message.getFile().getHttpServerHostName();
    String senderKey = message.getSenderKey();
    long recordTime = message.getFile().getFileRecordTime();
    boolean sent = RosterUser.isLoggedInUser(this, message.getSenderKey());
    FileTransferItem item = new FileTransferItem(message.getMessageId(), sourceIp, sourcePort, fileKey, fileSize, status, savePath, fileName, sourcePath, messageNumber, createDate, sent, supportCloudDisk, thirdPartyId, serverFileName, thumbnailKey, fileStatus, httpServerHost, senderKey, message.getType(), recordTime);
    // Unlike onAutoDownload, a retry goes through handleLocalFileItem, which acts only on certain
    // send states.
    handleLocalFileItem(item);
  }

  /**
   * Only send states 3, 6 and 7 are dispatched. For 7, the file resolved from the transfer key and
   * the directory at the local path are deleted and the local path is cleared. For 3 and 6,
   * CacheFiles.setEnabled is called on the local path. Every other state is ignored.
   */
  private void handleLocalFileItem(FileTransferItem item) {
    if (!isServiceAvailable()) return;
    if (item.getSendState() == 3 || item.getSendState() == 6
        || item.getSendState() == 7) {
      if (item.getSendState() == 7) {
        FileUtils.deleteRecursively(FileStorage.resolveFilePath(this, item.getTransferKey()));
        File localDir = new File(item.getLocalPath());
        FileUtils.deleteRecursively(localDir);
        item.setLocalPath("");
      } else {
        CacheFiles.setEnabled(new File(item.getLocalPath()), true);
      }
      // Uses the overload without bringToFront, so the start goes through the static service
      // helpers and the adapter is refreshed afterwards.
      dispatchItem(item, roomKey);
    }
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Vector> loader, Vector data) {
    // Replaces the whole list instead of appending. indexOf finds the starting message by Message2
    // equality, and the position stays 0 when there is no starting message.
    pagerAdapter.setItems(data, false);
    int position = 0;
    if (currentMessage != null) {
      position = data.indexOf(currentMessage);
    }
    // Jumps to the page without a scroll animation.
    viewPager.setCurrentItem(position, false);
  }

  /**
   * The default used for retries: start through the static service helpers, then refresh the
   * adapter.
   */
  private void dispatchItem(FileTransferItem photoItem, String roomKey) {
    dispatchItem(photoItem, roomKey, false);
  }

  /**
   * Chooses one of three download paths by item type: downloadable items, thumbnail-type items
   * served over HTTP, or other items, which either download directly or send a file-want request.
   * With bringToFront, the bound service instance is called directly and nothing happens if it is
   * not bound; otherwise static helpers start the work through this context.
   */
  private void dispatchItem(FileTransferItem photoItem, String roomKey, boolean bringToFront) {
    if (!isServiceAvailable()) return;
    if (photoItem.isDownloadable()) {
      String fileKey = photoItem.getFileName();
      // The thumbnail key is built from the room key and the item's file number, and the save path
      // is resolved from that key.
      String thumbnailKey = MessageDetail.formatThumbnailKey(roomKey, photoItem.getFileNumberKey());
      String savePath = FileStorage.resolveFilePath(this, thumbnailKey);
      long fileSize = photoItem.getFileSize();

      if (bringToFront) {
        MessengerCenterService service = getService();
        if (service != null) {
          service.sendFileMessageShort(roomKey, photoItem.getFileNumberKey(), thumbnailKey, fileKey, savePath, fileSize, false, -1);
        }
      } else {
        MessengerCenterService.startDownloadFileNonTcp(this, roomKey, photoItem.getFileNumberKey(), thumbnailKey, fileKey, savePath, fileSize, false, -1);
      }
    } else if (photoItem.isThumbnailType()) {
      // Nothing is requested unless the device is connected and the user is an active member of
      // the room.
      if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, roomKey)) {
        String sourcePath = photoItem.getTransferKey();
        if (!TextUtils.isEmpty(sourcePath)) {
          String savePath = FileStorage.resolveFilePath(this, sourcePath);
          long fileSize = photoItem.getFileSize();
          String contentType = photoItem.getUserKey();
          String messageNumber = photoItem.getFileNumberKey();
          String senderName = photoItem.getFileName();
          String senderKey = photoItem.getFileName();
          String fileWidth = photoItem.getServerFilePath();
          String fileHeight = photoItem.getServerFileName();
          long timestamp = photoItem.getTimestamp();
          // Returns early when either width or height is missing, which also skips the adapter
          // refresh at the end.
          if (TextUtils.isEmpty(fileWidth) || TextUtils.isEmpty(fileHeight)) return;

          // Prefers a thumbnail path under the source path. If that file does not exist, it falls
          // back to a "room_number" key, with the room key standing in for an empty number; for
          // example, room "r" and number "" give "r_r".
          String thumbPath = FileStorage.resolveFilesSubPath(this, sourcePath, "thumb");
          if (!new File(thumbPath).exists()) {
            if (TextUtils.isEmpty(messageNumber)) {
              messageNumber = roomKey;
            }
            thumbPath = FileStorage.resolveFilesSubPath(this, String.format(Locale.ENGLISH, "%s_%s", roomKey, messageNumber), "thumb");
          }
          String fileTypeStr = Message2.typeToString(photoItem.getType());
          long duration = photoItem.getSipDuration();
          if (bringToFront) {
            MessengerCenterService service = getService();
            if (service != null) {
              String forwardedMessageServerName = "";
              service.startFileDownloadTask(roomKey, messageNumber, sourcePath, String.format(Locale.ENGLISH, "%s%s/winapp/hcsong/messenger_file.php", "https://", serverHost), savePath, fileSize, true, true, contentType, fileTypeStr, savePath, senderName, senderKey, forwardedMessageServerName, fileWidth, fileHeight, thumbPath, timestamp, photoItem.getSubRoomNames(), duration);
            }
          } else {
            MessengerCenterService.startFastDownloadFileNonTcp(this, roomKey, photoItem.getFileNumberKey(), sourcePath, savePath, fileSize, contentType, fileTypeStr, senderName, senderKey, "", fileWidth, fileHeight, thumbPath, timestamp, photoItem.getSubRoomNames(), duration);
          }
        }
      }
    } else {
      // With a transfer key, the item's address and port are passed to startDownloadFile as the
      // file key and file type. Without one, a file-want request with the number and timestamp is
      // sent instead.
      String sourcePath = photoItem.getTransferKey();
      if (!TextUtils.isEmpty(sourcePath)) {
        String fileKey = photoItem.getAddress();
        int fileType = photoItem.getPort();
        String savePath = FileStorage.resolveFilePath(this, sourcePath);
        long fileSize = photoItem.getFileSize();

        if (bringToFront) {
          MessengerCenterService service = getService();
          if (service != null) {
            MessengerCenterService.startDownloadFile(service, roomKey, photoItem.getFileNumberKey(), fileKey, fileType, sourcePath, savePath, fileSize);
          }
        } else {
          MessengerCenterService.startDownloadFile(this, roomKey, photoItem.getFileNumberKey(), fileKey, fileType, sourcePath, savePath, fileSize);
        }
      } else {
        if (bringToFront) {
          MessengerCenterService service = getService();
          if (service != null) {
            MessengerCenterService.startFileWant(service, roomKey, photoItem.getFileNumberKey(), photoItem.getTimestamp());
          }
        } else {
          MessengerCenterService.startFileWant(this, roomKey, photoItem.getFileNumberKey(), photoItem.getTimestamp());
        }
      }
    }
    // The bring-to-front path is reached while a page is being bound, through onAutoDownload, so
    // it skips the refresh here.
    if (!bringToFront) {
      pagerAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Pager adapter that binds each page from the message's current database row and watches the
   * state files of downloads in progress.
   */
  static class PhotoSlideAdapter extends RecyclingPagerAdapter<PhotoViewHolder> {
    private LayoutInflater inflater;
    private RequestManager requestManager;
    private Context context;
    private List<Message2> items;
    private String roomKey;
    /**
     * Set by the activity's onPageSelected. Watcher callbacks refresh only when their page is the
     * current one; -1 means no page has been selected yet.
     */
    private int currentPosition = -1;
    private Handler handler = new Handler();
    private ThumbnailLoader thumbnailLoader;
    private boolean useHttpThumbnail;
    private ImageOptions placeholderOptions;

    private Runnable notifyRunnable = new Runnable() {
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    };

    /**
     * Time of the most recent scheduleNotify call (not of the last refresh that actually ran);
     * used to throttle refreshes.
     */
    long lastNotifyTime = 0;

    private PhotoPreviewListener listener;

    private ImageOptions requestOptions;
    /**
     * One DirectoryWatcher per state path, so rebinding a page never creates a second watcher for
     * the same path.
     */
    private HashMap<String, DirectoryWatcher> watchers = new HashMap<>();

    PhotoSlideAdapter(Context context, RequestManager requestManager, String roomKey, int placeholderId, ViewPager pager) {
      this.requestOptions = new ImageOptions().placeholder(placeholderId).diskCacheStrategy(AvatarDefaults.DISK_CACHE);
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.requestManager = requestManager;
      this.context = context;
      this.roomKey = roomKey;
      this.thumbnailLoader = new ThumbnailLoader(context);
      this.items = new ArrayList<>();
      // Fixed when the adapter is built; when true, incomplete files get their thumbnails from the
      // HTTP thumbnail endpoint.
      this.useHttpThumbnail = SessionUtil.hasSupportApi(context, "HTTPTHUMBNAILONE");
      this.placeholderOptions = ImageHelper.createRequestOptions();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    /**
     * Each call re-reads the message by its number, so a bind reflects the latest file state; the
     * list only provides order and numbers. Returns null when the position is out of range or the
     * row is gone.
     */
    Message2 getMessage(int position) {
      if (position >= 0 && position < items.size()) {
        Message2 temp = items.get(position);
        return ChatDataAccess.getInstance().getMessageFileByKeys(context, roomKey, temp.getNumber());
      } else {
        return null;
      }
    }

    /**
     * Every call cancels any pending refresh. If more than 120 ms have passed since the previous
     * call, the refresh is posted at once; otherwise it is delayed by 50 ms. For example, calls at
     * 0, 30 and 60 ms run once at 0 and once at 110 ms, because each later call replaces the
     * delayed post.
     */
    private void scheduleNotify() {
      handler.removeCallbacks(notifyRunnable);
      long postTime = System.currentTimeMillis();
      if (postTime > lastNotifyTime + 120) {
        handler.post(notifyRunnable);
      } else {
        handler.postDelayed(notifyRunnable, 50);
      }
      lastNotifyTime = postTime;
    }

    public void setListener(PhotoPreviewListener listener) {
      this.listener = listener;
    }

    /**
     * With append false the old items are cleared first; a null list leaves the adapter empty but
     * still notifies.
     */
    public void setItems(List<Message2> items, boolean append) {
      if (!append) {
        this.items.clear();
      }
      if (items != null) {
        this.items.addAll(items);
      }
      notifyDataSetChanged();
    }

    @Override
    public PhotoViewHolder createViewHolder(@NonNull ViewGroup container) {
      View view = inflater.inflate(R.layout.cell_preview_photo_slide, container, false);
      return new PhotoViewHolder(view);
    }

    /**
     * The listener is removed before stopping so that no late callback schedules a refresh, and
     * the entry is dropped so a later startWatching can register the path again.
     */
    private void stopWatching(String watchingPath) {
      DirectoryWatcher watcher = watchers.get(watchingPath);
      if (watcher != null) {
        watcher.setListener(null);
        watcher.stopWatching();
        watchers.remove(watchingPath);
      }
    }

    /**
     * Chooses the overlays, the image source and whether to trigger an auto download, all from the
     * file's status. Click listeners are set on every bind, including when the message has no file
     * record.
     */
    @Override
    public void bindViewHolder(@NonNull final PhotoViewHolder holder, final int position) {
      final Message2 msg = getMessage(position);
      if (msg == null) return;

      MessageDetail fileInfo = msg.getFile();
      int errorVisibility = View.INVISIBLE;

      if (fileInfo != null) {
        int defaultIconRes;
        File thumbnailFile;
        boolean defaultThumnail;

        // When no local thumbnail exists, an icon chosen by file extension is used instead, and
        // defaultThumnail marks that case.
        thumbnailFile = fileInfo.findThumbnail(context, roomKey, msg.getNumber());
        if (thumbnailFile == null) {
          String fileExt = FileUtils.getFileExtension(fileInfo.getFileName());
          int iconRes = FileIconResolver.getIconForExtension(fileExt);
          defaultIconRes = iconRes;
          defaultThumnail = true;
        } else {
          defaultThumnail = false;
          defaultIconRes = R.drawable.tc_ic_default;
        }

        // The state file is found by the file key first, and by the joined room and number key
        // when the first path is empty.
        String filePath = getStatePath(fileInfo.getFileKey());
        if (TextUtils.isEmpty(filePath)) {
          filePath = getStatePath(Message2.joinKey(roomKey, msg.getNumber()));
        }
        final int progress = FeatureUtils.getDownloadPercent(fileInfo, filePath);
        int fileStatus = FeatureUtils.getFileStatus(fileInfo, filePath);

        int progressVisibility;
        boolean showImageFile;

        boolean autoDownload;

        // the download state decides the overlays, the image source and the auto download
        switch (fileStatus) {
          case 2:
          case 8:
            stopWatching(filePath);
            progressVisibility = View.GONE;
            showImageFile = true;
            autoDownload = true;
            break;
          case 3:
          case 5:
          case 7:
          case 6:
            stopWatching(filePath);
            progressVisibility = View.GONE;
            errorVisibility = View.VISIBLE;
            showImageFile = true;
            autoDownload = false;
            break;
          case 0:
            stopWatching(filePath);
            progressVisibility = View.GONE;
            showImageFile = true;
            autoDownload = true;
            break;
          default:
            // The watcher keeps the position it was created with, and it refreshes the pages only
            // while that position is selected.
            startWatching(position, filePath);
            progressVisibility = View.VISIBLE;
            showImageFile = false;
            autoDownload = false;
            break;
        }

        // The action container is shown whenever either the error overlay or the progress ring is
        // visible.
        boolean showLabelFile = errorVisibility == View.VISIBLE || progressVisibility == View.VISIBLE;
        holder.actionView.setVisibility(showLabelFile ? View.VISIBLE : View.GONE);
        holder.progressView.setVisibility(progressVisibility);
        holder.progressView.setProgress(progress);
        holder.errorView.setVisibility(errorVisibility);

        // A complete file is always loaded from its path, whatever the status. Only an incomplete
        // file reaches the auto download and the thumbnail choice below.
        boolean requestImage = showImageFile && fileInfo.isFileComplete();

        if (requestImage) {
          requestManager
              .load(fileInfo.getFilePath())
              .apply(requestOptions)
              .into(holder.photoView);
        } else {
          if (fileInfo.isFileComplete()) {
            requestManager
                .load(fileInfo.getFilePath())
                .apply(requestOptions)
                .into(holder.photoView);
          } else {
            // The auto download runs only when the status allows it and the message reports its
            // file as small enough. The page then shows the HTTP thumbnail, the extension icon or
            // the local thumbnail, in that order of preference.
            notifyAutoDownload(msg, autoDownload);
            if (useHttpThumbnail) {
              thumbnailLoader.load(context, requestManager, requestOptions, roomKey, msg, holder.photoView);
            } else if (defaultThumnail) {
              requestManager
                  .load(defaultIconRes)
                  .apply(placeholderOptions)
                  .into(holder.photoView);
            } else {
              requestManager
                  .load(thumbnailFile)
                  .apply(requestOptions)
                  .into(holder.photoView);
            }
          }
        }
      }

      holder.photoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onPreviewClosed();
          }
        }
      });
      holder.errorView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onRetry(msg);
          }
        }
      });
    }

    @Override
    public void onViewRecycled(@NonNull PhotoViewHolder holder) {
      super.onViewRecycled(holder);
      // Clears the Glide request so that a recycled page does not receive an image loaded for its
      // previous message.
      requestManager.clear(holder.photoView);
    }

    private void notifyAutoDownload(Message2 message, boolean autoDownload) {
      if (listener != null && autoDownload && message.isFileSmallEnough()) {
        listener.onAutoDownload(message, roomKey);
      }
    }

    private String getStatePath(String fileKey) {
      return ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(context), fileKey);
    }

    /**
     * Does nothing if the path is already watched, so the position captured at first registration
     * stays in effect.
     */
    private void startWatching(final int position, String watchingPath) {
      if (!watchers.containsKey(watchingPath)) {
        DirectoryWatcher watcher = new DirectoryWatcher(watchingPath);
        watcher.setListener(new DirectoryWatcher.Listener() {
          @Override
          public void onChange(String watchingPath) {
            if (currentPosition == position) {
              scheduleNotify();
            }
          }
        });
        watchers.put(watchingPath, watcher);
        watcher.startWatching();
      }
    }

    /**
     * Used from onDestroy; each listener is detached before its watcher stops.
     */
    void stopAllWatchers() {
      for (DirectoryWatcher watcher : watchers.values()) {
        watcher.setListener(null);
        watcher.stopWatching();
      }
      watchers.clear();
    }
  }

  /**
   * Loads a thumbnail from the server over HTTP. The host and user key are captured once, when the
   * loader is built.
   */
  private static class ThumbnailLoader {
    private String userKey;
    private String host;

    ThumbnailLoader(Context context) {
      ServerAddress info = SessionUtil.getServerInfo(context);
      host = info != null ? info.getHost() : "";
      Account account = AccountStore.getAccount(context);
      userKey = account != null ? account.getUserKey() : "";
    }

    void load(Context context, RequestManager requestManager, ImageOptions requestOptions, String roomKey, Message2 message, ImageView imageView) {
      // Nothing is requested when the host, the user key, the room key or the message number is
      // empty.
      if (TextUtils.isEmpty(host) || TextUtils.isEmpty(userKey) || TextUtils.isEmpty(roomKey)
          || TextUtils.isEmpty(message.getNumber())) return;
      String thumbnailUri = String.format(Locale.ENGLISH,
          "%s%s/winapp/hcsong/messenger_thumb_one.php?timestamp=%s&number=%s&roomkey=%s", "https://", host, "" + message.getCreateDate(), message.getNumber(), roomKey);
      // The headers carry a freshly fetched auth key on every load, together with the same
      // timestamp, number and room that appear in the query.
      GlideUrl glideUrl = new GlideUrl(thumbnailUri, HttpHeaders.fileInfoHeaders(SessionUtil.getNewAuthKey(context), userKey, "" + message.getCreateDate(), message.getNumber(), roomKey));
      requestManager
          .load(glideUrl)
          .apply(requestOptions)
          .into(imageView);
    }
  }

  static class PhotoViewHolder extends RecyclingPagerAdapter.PagerViewHolder {
    PhotoView photoView;
    ViewGroup errorView;
    ViewGroup actionView;
    DonutProgress progressView;

    PhotoViewHolder(@NonNull View itemView) {
      super(itemView);
      photoView = (PhotoView) itemView.findViewById(R.id.photo_view);
      // Allows zooming up to ten times.
      photoView.setMaximumScale(10);
      errorView = (ViewGroup) itemView.findViewById(R.id.vg_error);
      actionView = (ViewGroup) itemView.findViewById(R.id.fl_item_image_action_vg);
      progressView = (DonutProgress) itemView.findViewById(R.id.fl_item_image_progress);
    }
  }

  /**
   * Behaves the same as the public launch overload; both put the room key and the file number into
   * the extras that onCreate reads.
   */
  public static void start(Context context, String roomKey, String fileNumber) {
    Bundle args = new Bundle();
    args.putString("b_ext_room_key", roomKey);
    args.putString("b_ext_file_number_key", fileNumber);
    launch(context, args);
  }

  public static void launch(Context context, String roomKey, String fileNumberKey) {
    Bundle args = new Bundle();
    args.putString("b_ext_room_key", roomKey);
    args.putString("b_ext_file_number_key", fileNumberKey);
    launch(context, args);
  }

  private static void launch(Context context, Bundle args) {
    Intent i = new Intent(context, MirariaPreviewSlidePhotoActivity.class);
    // Extras are added only when args is non-null.
    if (args != null) i.putExtras(args);
    context.startActivity(i);
  }

  /**
   * Copies the file at params[0] to the default location under the name params[1], then hands the
   * copy to FileStorage.saveMediaFile and shows a toast on the main thread. The context is held
   * weakly so that the running task does not keep the activity alive.
   */
  private static class ExportFileTask extends AsyncTask<String, Void, String> {

    private WeakReference<Context> contextRef;

    ExportFileTask(Context context) {
      contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(String... params) {
      File sourceFile = new File(params[0]);
      String destPath = FileStorage.resolveDefaultFile(params[1]);
      // The copy goes to the path returned by getUniqueFileName, not to the raw default path.
      destPath = FileUtils.getUniqueFileName(destPath);
      FileUtils.copyFile(sourceFile.getAbsolutePath(), destPath);
      return destPath;
    }

    @Override
    protected void onPostExecute(String destFile) {
      // When the activity has already been collected, the copy is left as is, without the media
      // save or the toast.
      Context context = contextRef.get();
      if (context != null) {
        FileStorage.saveMediaFile(context, destFile);
        Toast.makeText(context, R.string.preview_copy_export_info, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
