/*
 * Shows a swipeable, zoomable full-screen gallery of board photo attachments passed in through the
 * launching Intent. The title reads current/total, and a bottom bar offers share, save, cloud-disk
 * and info actions. The static start methods pack the attachment list, start position, room key
 * and a from-detail flag into extras; onCreate reads them, fills the nested pager adapter and
 * wires the buttons. The adapter builds each attachment's download URL from the session domain and
 * file key, stores it on the attachment and loads it with Glide using authenticated headers. The
 * buttons act on currentPosition, which the page-change listener keeps in step with the pager, and
 * they reuse the URL stored during binding.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DataSource;
import com.github.chrisbanes.photoview.PhotoView;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.ui.component.ExtendedViewPager;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.RecyclingPagerAdapter;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.BoardPhotoInfoDialog;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.HttpHeaders;
import app.messenger.ImageOptions;
import app.messenger.PhotoDetailsDialog;
import app.messenger.ProviderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BoardPreviewListPhotosActivity
 * Show list photos preview in Board
 */

public class BoardPreviewListPhotosActivity extends AppCompatActivity implements BoardPhotoInfoDialog.BoardPhotoInfoCallback {

    /**
     * Intent extra keys shared by start, startFromDetail and onCreate; renaming one breaks the
     * hand-off between the launcher and this screen.
     */
    private final static String BUNDLE_EXTRA_ATTACHMENTS = "BUNDLE_EXTRA_ATTACHMENTS";
    private final static String BUNDLE_EXTRA_ROOM_KEY = "BUNDLE_EXTRA_ROOM_KEY";
    private final static String BUNDLE_EXTRA_POSITION = "BUNDLE_EXTRA_POSITION";
    private final static String BUNDLE_EXTRA_FROM_DETAIL = "BUNDLE_EXTRA_FROM_DETAIL";

    private Toolbar toolbar;
    private Toolbar bottomToolbar;
    private ExtendedViewPager viewPager;
    /**
     * Tracks whether both toolbars are shown; onCreate ends with it false, and each tap on a photo
     * flips it through the adapter's click handler.
     */
    private boolean toolbarVisible;

    PhotoPagerAdapter adapter;
    /**
     * Index into the adapter's attachment list of the page on screen; seeded from the launch extra
     * (default 0), updated on every page selection, and read by every bottom-bar action.
     */
    int currentPosition;
    private String roomKey;
    private ViewGroup shareButton, cloudDiskButton, sdCardButton, infoButton;
    /**
     * Holds the last prompt built when the cloud-disk share could not be handed to an app.
     */
    AlertDialog cloudDiskDialog;

    /**
     * Shows or hides the top action bar and the bottom toolbar together so they never drift apart;
     * if no support action bar is set, neither is touched. bottomToolbar must be assigned before
     * this runs, as onCreate does.
     */
    public void setToolbarVisible(boolean visible) {
        if (visible) {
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

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_board_list_photos);
        HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));
        TextView tvPreview = findViewById(R.id.tv_preview);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        // The toolbar must become the support action bar before getSupportActionBar is used below,
        // and before setToolbarVisible, which needs it to be non-null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bottomToolbar = (Toolbar)findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);

        shareButton = (ViewGroup) bottomToolbar.findViewById(R.id.share_any);
        cloudDiskButton = (ViewGroup) bottomToolbar.findViewById(R.id.share_cloudisk);
        sdCardButton = (ViewGroup) bottomToolbar.findViewById(R.id.share_sd_card);
        infoButton = (ViewGroup) bottomToolbar.findViewById(R.id.info_image);

        viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);

        cloudDiskButton.setVisibility(SessionUtil.isCloudDiskSupported(this) ? View.VISIBLE : View.GONE);
        // The adapter gets this activity as its context so that a tap on a photo can reach
        // toolbarVisible and setToolbarVisible.
        adapter = new PhotoPagerAdapter(
                this,
                GlideHelper.getGlideRequests(this),
                viewPager, FileTypeUtil.getDoubleMinDisplaySize(this));
        viewPager.setAdapter(adapter);

        // Callers must always supply this list, because both title lines call size() on it
        // directly.
        List<BoardAttachment> attachments = getIntent().getParcelableArrayListExtra(BUNDLE_EXTRA_ATTACHMENTS);

        currentPosition = getIntent().getIntExtra(BUNDLE_EXTRA_POSITION, 0);

        roomKey = getIntent().getStringExtra(BUNDLE_EXTRA_ROOM_KEY);
        boolean fromDetail = getIntent().getBooleanExtra(BUNDLE_EXTRA_FROM_DETAIL, false);

        adapter.setItems(attachments, false);
        // The page is set after setItems so the pager already has a count; the position extra is
        // expected to lie in 0..size-1.
        viewPager.setCurrentItem(currentPosition);
        // The title uses a one-based index, e.g. position 0 with 5 attachments gives "1 / 5".
        setTitle(String.format(Locale.ENGLISH, "%d / %s", currentPosition + 1, attachments.size()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the title and currentPosition in step with swiping; e.g. landing on index
                // 2 of 5 gives "3 / 5", and every button then acts on the third attachment.
                setTitle(String.format(Locale.ENGLISH, "%d / %s", position + 1, attachments.size()));

                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        sdCardButton.setVisibility(View.VISIBLE);
        // Fetches the current image through Glide with the per-file API key headers and hands the
        // result to PhotoLoadListener. The URL comes from getFilePathDownload, which
        // bindViewHolder sets when the page is bound.
        sdCardButton.setOnClickListener(v -> {
            final BoardAttachment attachment = adapter.getAttachments().get(currentPosition);
            GlideHelper.getGlideRequests(BoardPreviewListPhotosActivity.this)
                    .load(new GlideUrl(attachment.getFilePathDownload(), HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(this),
                            attachment.getFileKey())))
                    .listener(new PhotoLoadListener(BoardPreviewListPhotosActivity.this))
                    .submit();
        });

        // Download permission governs both share and save, so this overrides the visibility the
        // save button was given above.
        boolean enableShare = FeatureUtils.isFileDownloadAllowed(this);
        shareButton.setVisibility(enableShare ? View.VISIBLE : View.GONE);
        sdCardButton.setVisibility(enableShare ? View.VISIBLE : View.GONE);

        boolean enableCloudDisk = SessionUtil.isCloudDiskSupported(this);
        cloudDiskButton.setVisibility(enableCloudDisk ? View.VISIBLE : View.GONE);

        final BoardPreviewListPhotosActivity activity = BoardPreviewListPhotosActivity.this;

        // If the file is not yet in the download directory, it is fetched through Glide and
        // BoardAttachmentImageListener takes over; otherwise the local copy is opened in an
        // external app with request code 101.
        shareButton.setOnClickListener(v -> {
            final BoardAttachment attachment = adapter.getAttachments().get(currentPosition);

            final String existingFilePath = PhotoPagerAdapter.getExistingFilePath(BoardPreviewListPhotosActivity.this, attachment);

            if (TextUtils.isEmpty(existingFilePath)) {
                GlideHelper.getGlideRequests(BoardPreviewListPhotosActivity.this)
                        .load(new GlideUrl(attachment.getFilePathDownload(), HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(this),
                                attachment.getFileKey())))
                        .listener(new BoardAttachmentImageListener(BoardPreviewListPhotosActivity.this, attachment, activity))
                        .submit();
            } else {
                File file = new File(existingFilePath);
                // getExistingFilePath only checked existence at that moment; if the file has gone
                // since, the tap does nothing.
                if (!file.exists()) {
                    return;
                }
                AppUtil.openFile(activity,
                        file,
                        file.getName(),
                        101,
                        getString(R.string.application_not_found_error));
            }
        });

        // Same local-copy lookup as share, but an existing copy goes to the cloud-disk app, and a
        // missing one is fetched with PhotoSaveRequestListener receiving the Glide result.
        cloudDiskButton.setOnClickListener(v -> {
            final BoardAttachment attachment = adapter.getAttachments().get(currentPosition);
            final String existingFilePath = PhotoPagerAdapter.getExistingFilePath(BoardPreviewListPhotosActivity.this, attachment);
            if (TextUtils.isEmpty(existingFilePath)) {
                GlideHelper.getGlideRequests(BoardPreviewListPhotosActivity.this)
                        .load(new GlideUrl(attachment.getFilePathDownload(), HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(this),
                                attachment.getFileKey())))
                        .listener(new PhotoSaveRequestListener(BoardPreviewListPhotosActivity.this, attachment, activity))
                        .submit();
            } else {
                File file = new File(existingFilePath);
                if (!file.exists()) {
                    return;
                }
                // The target string depends on which build is running; the same value is handed to
                // DialogClickListener if the share fails.
                String serverDomain = GlobalMessenger.isMofficeBuild(activity)
                        ? "webdisk.moffice.com.vn.hp" : "webdisk.globalgroupware.com.vn.hp";

                // A false result means the file could not be passed on (request code 102); the
                // user then gets a dialog whose OK button goes to DialogClickListener with the
                // same domain.
                if (!AppUtil.shareFileToPackage(activity,
                        serverDomain,
                        file,
                        file.getName(),
                        102,
                        getString(R.string.application_not_found_error))) {
                    String message = getString(R.string.application_clouddisk_not_found_error);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(message);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new DialogClickListener(BoardPreviewListPhotosActivity.this, activity, serverDomain));
                    cloudDiskDialog = builder.create();
                    cloudDiskDialog.show();
                }
            }
        });

        // Hidden when launched through startFromDetail; otherwise it opens BoardPhotoInfoDialog
        // for the current page, whose callbacks arrive in openBoardDetail and showPhotoDetails
        // below.
        infoButton.setVisibility(fromDetail ? View.GONE : View.VISIBLE);
        infoButton.setOnClickListener(v -> {
            BoardPhotoInfoDialog
                    .newInstance(adapter.getAttachments().get(currentPosition))
                    .show(getSupportFragmentManager());
        });

        // Starts with both bars hidden so the photo fills the screen; the first tap on a photo
        // shows them.
        toolbarVisible = false;
        setToolbarVisible(toolbarVisible);
    }

    @Override
    public void openBoardDetail(final BoardAttachment attachment) {
        ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomKey);
        if (room == null) {
            return;
        }

        String title = room.getDisplayName(this, new ProviderFactory() {
            @Override
            public RosterUser createProvider(String userKey) {
                return ContactProviderHelper.getInstance().queryContactByUserKey(BoardPreviewListPhotosActivity.this, userKey);
            }
        });

        BoardDetailActivity.startBoardDetail(this,
                title,
                true, adapter.getAttachments().get(currentPosition).getParent(),
                roomKey, 2);
    }

    @Override
    public void showPhotoDetails(BoardAttachment attachment) {
        PhotoDetailsDialog.newInstance(attachment).show(getSupportFragmentManager());
    }

    /**
     * Writes the bitmap on a new background thread to a unique name in the default storage folder,
     * derived from the attachment's file name. Back on the UI thread, it passes the path to
     * FileStorage.saveMediaFile and shows a centered toast. The file is written before the
     * UI-thread step is posted, so the path exists by then unless writing failed.
     */
    void saveImage(BoardAttachment attachment, Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = FileUtils.getUniqueFileName(FileStorage.resolveDefaultFile(attachment.getFileName()));

                saveBitmap(bitmap, path);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FileStorage.saveMediaFile(BoardPreviewListPhotosActivity.this, path);
                        FileTypeUtil.showCenteredToast(BoardPreviewListPhotosActivity.this, getString(R.string.msg_save_image_board));
                    }
                });
            }
        }).start();
    }

    /**
     * Launch entry used from the board detail screen; it sets the from-detail flag, which hides
     * the info button.
     */
    public static void startFromDetail(Context context, ArrayList<BoardAttachment> attachments, int position, String roomKey) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(BUNDLE_EXTRA_ATTACHMENTS, attachments);
        extras.putInt(BUNDLE_EXTRA_POSITION, position);
        extras.putString(BUNDLE_EXTRA_ROOM_KEY, roomKey);
        extras.putBoolean(BUNDLE_EXTRA_FROM_DETAIL, true);
        launch(context, extras);
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, replacing any file already at path. Errors are
     * printed and swallowed, and the stream is closed in finally whether or not writing succeeded,
     * so callers get no failure signal.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launch entry for other callers; it leaves the from-detail flag false, so the info button
     * stays visible.
     */
    public static void start(Context context, ArrayList<BoardAttachment> attachments, int position, String roomKey) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(BUNDLE_EXTRA_ATTACHMENTS, attachments);
        extras.putInt(BUNDLE_EXTRA_POSITION, position);
        extras.putString(BUNDLE_EXTRA_ROOM_KEY, roomKey);
        extras.putBoolean(BUNDLE_EXTRA_FROM_DETAIL, false);
        launch(context, extras);
    }

    /**
     * Shared by both start methods; extras are attached only when non-null.
     */
    private static void launch(Context context, Bundle extras) {
        Intent intent = new Intent(context, BoardPreviewListPhotosActivity.class);
        if (null != extras) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Pager adapter over a mutable list of attachments, with views reused through
     * RecyclingPagerAdapter holders. The activity reads the same list through getAttachments, so
     * pager positions match currentPosition indices.
     */
    static class PhotoPagerAdapter extends RecyclingPagerAdapter<PhotoPagerAdapter.PreviewViewHolder> {

        private final LayoutInflater inflater;
        private com.bumptech.glide.RequestManager glideManager;
        private Context context;
        private List<BoardAttachment> attachments ;
        /**
         * Session domain, read once at construction and used to build every download URL.
         */
        private String domain;

        /**
         * Holds the zoomable image view and its loading indicator; the indicator starts hidden and
         * zoom is allowed up to 10x.
         */
        static class PreviewViewHolder extends RecyclingPagerAdapter.PagerViewHolder {

            final PhotoView photoView;
            final ColorProgressBar loadingBar;
            PreviewViewHolder(View itemView) {
                super(itemView);
                photoView = (PhotoView) itemView.findViewById(R.id.imv_gesture_whisper_item);
                loadingBar = (ColorProgressBar) itemView.findViewById(R.id.imv_loading_circle);
                loadingBar.setVisibility(View.GONE);
                photoView.setMaximumScale(10);
            }
        }

        PhotoPagerAdapter(Context context, com.bumptech.glide.RequestManager glideManager, ViewPager viewPager, int qualityImage) {
            this.glideManager = glideManager;
            this.context = context;
            attachments = new ArrayList<>();
            domain = SessionUtil.getLastDomain(context);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        List<BoardAttachment> getItems() {
            return attachments;
        }

        /**
         * Returns the download-directory path for the attachment's file name only if that file
         * exists, null if it does not, and an empty string for a null attachment. Callers test
         * with TextUtils.isEmpty, so null and empty both mean there is no local copy.
         */
        public static String getExistingFilePath(Context context, BoardAttachment attachment) {
            if (attachment == null) {
                return "";
            }
            String path = FileUtils.buildFilePath(FileStorage.getDownloadDir(context), attachment.getFileName());

            File downloadedFile = new File(path);
            return downloadedFile.exists() ? path : null;
        }

        /**
         * Builds the same path without the existence check; it is empty only for a null
         * attachment.
         */
        public static String getFilePathOrEmpty(Context context, BoardAttachment attachment) {
            if (attachment == null) {
                return "";
            }
            return FileUtils.buildFilePath(FileStorage.getDownloadDir(context), attachment.getFileName());
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        /**
         * Clears any pending Glide load on the recycled view so a late result cannot appear on a
         * view now showing another page.
         */
        @Override
        public void onViewRecycled(@NonNull PreviewViewHolder holder) {
            super.onViewRecycled(holder);
            glideManager.clear(holder.photoView);
        }

        @Override
        public PreviewViewHolder createViewHolder(@NonNull ViewGroup parent) {
            View view = inflater.inflate(R.layout.cell_whisper_preview_photo, parent, false);
            return new PreviewViewHolder(view);
        }

        @Override
        public void bindViewHolder(@NonNull PreviewViewHolder holder, final int position) {
            final BoardAttachment attachment = attachments.get(position);
            holder.photoView.setOnClickListener(v -> {
                if (context instanceof BoardPreviewListPhotosActivity) {
                    BoardPreviewListPhotosActivity act = (BoardPreviewListPhotosActivity) context;
                    act.toolbarVisible = !act.toolbarVisible;
                    act.setToolbarVisible(act.toolbarVisible);
                }
            });

            FileUtils.buildFilePath(FileStorage.getDownloadDir(context), attachment.getFileName());

            String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/filedownload/%s",
                    "https://", domain, attachment.getFileKey());

            attachment.setFilePathDownload(url);

            // Each request carries a freshly read auth key plus the file key as headers; on
            // failure the error drawable is shown in the view.
            glideManager
                    .load(new GlideUrl(attachment.getFilePathDownload(), HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(context),
                            attachment.getFileKey())))
                    .apply(new ImageOptions().error(R.drawable.tc_bg_error_1).skipCache().build())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Records the decoded size on the attachment, which is the same object
                            // in the list the activity reads. Returning false lets Glide still set
                            // the drawable on the view.
                            attachment.setWidth(resource.getIntrinsicWidth());
                            attachment.setHeight(resource.getIntrinsicHeight());
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.photoView);
        }

        public List<BoardAttachment> getAttachments() {
            return attachments;
        }

        /**
         * Replaces the list unless append is true. A null list just clears it, or leaves it
         * unchanged when appending, and the pager is told to refresh in every case.
         */
        public void setItems(List<BoardAttachment> items, boolean append) {
            if (!append) {
                attachments.clear();
            }
            if (items != null) {
                attachments.addAll(items);
            }
            notifyDataSetChanged();
        }
    }
}
