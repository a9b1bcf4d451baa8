/*
 * Shows one board post in a chat room with its attachments and comments, and lets the user
 * comment, edit, delete and download files. Data arrives through Volley requests tagged with
 * requestTag so onDestroy can cancel them. Each response feeds BoardDetailAdapter, which lays out
 * rows as the post, then its attachments, an optional more-comments header, and the comments in
 * reverse of server order. Actions on rows flow back into this activity through the callback
 * interfaces it implements. Each attachment download runs on its own thread, is tracked in
 * attachmentDownloader, and reports through FileDownloadCallback implementations that post UI work
 * to the adapter's handler.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardComment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardDetailResponse;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.ContactInfoFragment;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewImageFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewVideoFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewImageActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewVideoActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.lib.widget.popupmenuchat.ChatPopupUtils;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.messenger.AccountStore;
import app.messenger.RequestManager;
import app.messenger.BoardCommentAddRequest;
import app.messenger.BoardDeleteCommentRequest;
import app.messenger.BoardDeleteRequest;
import app.messenger.BoardDeleteRequest2;
import app.messenger.BoardDetailRequest;
import app.messenger.BoardCommentMenuDialog;
import app.messenger.ConfirmDialogFragment;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.FileAttachmentHolder;
import app.messenger.AttachmentViewHolder;
import app.messenger.BoardCommentViewHolder;
import app.messenger.BoardViewHolder;
import app.messenger.CommentHeaderViewHolder;
import app.messenger.FileImageLoader;
import app.messenger.HttpHeaders;
import app.messenger.ImageOptions;
import app.messenger.HttpDownloader;
import app.messenger.KeyboardObserver;
import app.messenger.PhotoLoader;
import app.messenger.ProviderFactory;
import app.messenger.UserParcel;

import com.miraria.bravotalk.R;

public class BoardDetailActivity extends ConnectionAwareActivity implements View.OnClickListener, BoardCommentMenuDialog.MenuListener, ConfirmDialogFragment.ConfirmListener, BoardAttachmentCallback, UserInfoCallback, Refreshable, ContactInfoFragment.ContactInfoListener {

    /**
     * Request code for BoardWriteActivity; onActivityResult matches it to reload the post after
     * editing.
     */
    private static final int REQUEST_CODE_EDIT_BOARD = 1;
    /**
     * Dialog ids are passed to ConfirmDialogFragment and read back in onResult to tell board
     * deletion from comment deletion.
     */
    private static final int ACTION_DIALOG_ID_DEL_BOARD = 1000;
    private static final int ACTION_DIALOG_ID_DEL_COMMENT = 1001;

    private RecyclerView recyclerView;
    private BoardDetailAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView sendButton;
    private EditText commentInput;
    private ProgressBar progressBar;
    private ViewGroup commentLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Activity-level cache that is only cleared in onDestroy; row lookups of users go through the
     * adapter's own cache.
     */
    private Map<String, RosterUser> profileCache = new HashMap<>();
    private KeyboardObserver stateController;
    /**
     * Set while a detail, comment or delete request is in flight. refresh and pull-to-refresh skip
     * a new load while it is true, and setLoading clears it.
     */
    private boolean loading;
    private BoardInfo boardInfo;
    /**
     * True when the caller was already the board list; the board-list menu item then just goes
     * back instead of asking the caller to open the list.
     */
    private boolean hasBoardListBefore;
    /**
     * From the launch intent. It asks the first load, and later image loads, to keep the list
     * pinned to its last row.
     */
    private boolean scrollToBottom;
    /**
     * Token passed with every BoardDetailRequest, regenerated before each load.
     */
    private String requestToken;
    private String requestTag;
    /**
     * Package-visible so the download listener can reach it from the worker thread; it is null
     * after onDestroy.
     */
    BoardAttachmentTasks attachmentDownloader;
    /**
     * Only the most recently started download thread; onDestroy interrupts just this one.
     */
    private Thread downloadThread;
    /**
     * Mirror of the comment box text, updated in afterTextChanged; sending and the send-button
     * state both read it.
     */
    private String commentText;
    private String roomKey;
    private String roomName;

    /**
     * Keeps the newest comments in view when the soft keyboard opens over the list.
     */
    private KeyboardObserver.Listener stateListener = new KeyboardObserver.Listener() {

        @Override
        public void onKeyboardShown(int height) {
            scrollToBottom(true);
        }

        @Override
        public void onKeyboardHidden() {

        }

    };

    /**
     * Posted with a delay after each text change; see SendButtonUpdater.
     */
    private SendButtonUpdater sendButtonUpdater = new SendButtonUpdater(this);

    /**
     * Detaches the keyboard listener. It runs before a new observer is created and in onDestroy,
     * so an old observer is not left holding this screen's listener.
     */
    private void releaseStateController() {
        if (this.stateController != null) {
            this.stateController.removeListener(this.stateListener);
            this.stateController = null;
        }
    }

    /**
     * User key of the active account, or an empty string when none is active, so callers can
     * compare with equals without a null check.
     */
    private String currentUserKey() {
        Account acc = AccountStore.findActive(this);
        if (acc != null) {
            return acc.getUserKey();
        }

        return "";
    }

    private void clearProfileCache() {
        this.profileCache.clear();
    }

    private Handler handler = new Handler();
    /**
     * Comment being edited, set by onCommentEdit. Its key makes postComment update that comment
     * instead of adding one. It is cleared when the box is emptied or after sending.
     */
    private BoardComment editingComment;

    /**
     * Called after each attachment image finishes loading, because the image's aspect ratio
     * changes row heights. It scrolls again only if the screen was opened with scrollToBottom, the
     * list is idle and its last row is visible, so a user who has scrolled away is not pulled
     * back.
     */
    private void loadMoreIfAtBottom() {
        if (scrollToBottom
                && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
            scrollToBottom(true);
        }
    }

    private void showLoading() {
        // Dismisses any open chat popup before the spinner appears.
        ChatPopupUtils.dismiss(BoardDetailActivity.this);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The adapter gets the activity as its context and later casts it back to
        // BoardDetailActivity for menus, opening files and scrolling again, so it must be built
        // with an instance of this class.
        adapter = new BoardDetailAdapter(this, GlideHelper.getGlideRequests(this), FileTypeUtil.getDoubleMinDisplaySize(this), boardInfo, roomKey);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // The activity serves as the adapter's attachment, refresh and user-popup listener.
        this.adapter.setAttachmentListener(this);
        this.adapter.setDownloadCallback(this);
        this.adapter.setCommentListener(this);

        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while another load is running is dropped and its spinner is stopped at
                // once, so two overlapping responses cannot both replace the list.
                if (!loading) {
                    requestToken = TimeStampUtil.tomorrowEpochSeconds();
                    // Pull-to-refresh reloads the post and all its comments (flag ALL) with the
                    // default page size and no scrolling.
                    loadBoardDetail(boardInfo.getCn(), boardInfo.getItemKey(), "ALL", false, false);
                }
                else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        this.sendButton.setOnClickListener(this);
        // Commenting is disabled when the post info is missing or not valid.
        this.commentInput.setEnabled(this.boardInfo != null && this.boardInfo.isValidBoardInfo());
        this.commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                commentText = s.toString();
                // Emptying the box ends edit mode, so the next send posts a new comment instead of
                // updating the old one.
                if (editingComment != null) {
                    editingComment = TextUtils.isEmpty(commentText) ? null : editingComment;
                }

                // Debounce: each keystroke cancels the pending update and schedules it 100 ms
                // later, so the button state is worked out once typing pauses.
                handler.removeCallbacks(sendButtonUpdater);
                handler.postDelayed(sendButtonUpdater, 100);
            }

        });

        // Initial button state. commentText is still null here and TextUtils.isEmpty treats null
        // as empty, so the button starts disabled.
        this.sendButton.setEnabled(!TextUtils.isEmpty(commentText));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_EDIT_BOARD:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Only the body text is copied from the edited item; the full reload below
                        // refreshes the other post fields and the attachments.
                        BoardItem item = data.getParcelableExtra("EXTRA_BOARD_ITEM");
                        this.boardInfo.setBodyContent(item.getBoardInfo().getBodyContent());
                        adapter.notifyDataSetChanged();
                    }

                    this.requestToken = TimeStampUtil.tomorrowEpochSeconds();
                    loadBoardDetail(boardInfo.getCn(), boardInfo.getItemKey(), "ALL", false, false);
                }
                break;
        }


    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK on every back navigation, including the toolbar arrow, which routes
        // here.
        setResult(RESULT_OK);
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_post_comment_board) {
            // Sends the text mirrored in commentText instead of reading the EditText again.
            postComment(currentUserKey(), this.boardInfo.getItemKey(), commentText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_detail);

        ViewGroup rootView = (ViewGroup) findViewById(R.id.vg_board_detail_content);
        createStateController(rootView);

        // Random tag shared by every request this screen sends, so onDestroy cancels exactly these
        // requests.
        this.requestTag = UUID.randomUUID().toString();
        this.attachmentDownloader = new BoardAttachmentTasks(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(BoardDetailActivity.this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyleview_detail);
        commentInput = (EditText) findViewById(R.id.edt_comment_board);
        sendButton = (TextView) findViewById(R.id.btn_post_comment_board);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_etc);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        commentLayout = (ViewGroup) findViewById(R.id.vg_comment);

        // The comment bar stays hidden until the first detail response succeeds.
        commentLayout.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The launch intent must carry BUNDLE_EXTRA_BOARD_ITEM, because initViews and the
            // first load below dereference boardInfo.
            this.boardInfo = bundle.getParcelable("BUNDLE_EXTRA_BOARD_ITEM");
            this.scrollToBottom = bundle.getBoolean("BUNDLE_EXTRA_SCROLL_TO_BOT", false);
            this.roomKey = bundle.getString("BUNDLE_EXTRA_ROOM_KEY");
            this.hasBoardListBefore = bundle.getBoolean("BUNDLE_EXTRA_HAS_BOARD_LIST_BEFORE");
            this.roomName = bundle.getString("BUNDLE_EXTRA_ROOM_NAME");
        }
        // Falls back to the generic board title when no room name was passed.
        setTitle(TextUtils.isEmpty(roomName) ? getString(R.string.chat_option_board) : roomName);
        // Views must exist before loading, since the response handler fills the adapter created
        // here.
        initViews();

        this.requestToken = TimeStampUtil.tomorrowEpochSeconds();
        // The first load fetches the post and its comments (flag ALL) and scrolls to the end only
        // if the caller asked.
        loadBoardDetail(boardInfo.getCn(), boardInfo.getItemKey(), "ALL", false, scrollToBottom);
        // Sent once per screen creation; its result is ignored.
        sendBoardReadRequest(this.boardInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_board_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseStateController();
        // Cancels every pending Volley request carrying this screen's tag, so no response handler
        // touches views after destruction.
        RequestManager.getInstance(this).getRequestQueue().cancelAll(this.requestTag);
        clearProfileCache();
        if (this.adapter != null) {
            this.adapter.clearProfileCache();
        }

        // Download callbacks still running on worker threads check this field for null, so
        // cancelling and clearing it stops them from reaching the task store.
        if (this.attachmentDownloader != null) {
            this.attachmentDownloader.cancelAll();
            this.attachmentDownloader = null;
        }

        // Interrupts only the latest download thread; earlier threads are reached only through
        // cancelAll above.
        if (this.downloadThread != null) {
            this.downloadThread.interrupt();
            this.downloadThread = null;
        }
    }

    @Override
    protected void onConnected() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        if (viewId == R.id.menu_board_list) {
            // When the screen came from the board list, going back shows it again. Otherwise the
            // caller is told through BUNDLE_EXTRA_NEED_SHOW_BOARD_LIST_AFTER to open the list
            // after this screen finishes.
            if (hasBoardListBefore) {
                onBackPressed();
            }
            else {
                Intent intent = new Intent();
                intent.putExtra("BUNDLE_EXTRA_NEED_SHOW_BOARD_LIST_AFTER", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentReady() {
        //NOOP
    }

    @Override
    public void onFragmentDetached() {
        //NOOP
    }

    @Override
    public void refresh() {
        if (!this.loading) {
            this.requestToken = TimeStampUtil.tomorrowEpochSeconds();
            loadBoardDetail(boardInfo.getCn(), boardInfo.getItemKey(), "COMMENT", true, false);
        }
    }

    @Override
    public void onContactAction(int action, UserParcel user) {
        if (user == null) {
            return;
        }
        // Actions 1 and 2 both go through addOrRemoveFavourite and differ only in its last
        // argument. Nothing is done for a pinned user whose count is 1.
        if (action == 1) {
            if (user.isPinned() && user.getCount() == 1) {
                return;
            }
            MessengerCenterService.addOrRemoveFavourite(this, user.getKey(), user.isPinned(), true);
        } else if (action == 2) {
            if (user.isPinned() && user.getCount() == 1) {
                return;
            }
            MessengerCenterService.addOrRemoveFavourite(this, user.getKey(), user.isPinned(), false);
        } else if (action == 7) {

            // Dialing needs CALL_PHONE. Without it, a permission dialog with request code 4 is
            // shown instead and nothing is dialed; action 6 below does the same with the nickname
            // field.
            if (PermissionUtils.isPermissionGranted(this, "android.permission.CALL_PHONE")) {
                AppUtil.dial(this, user.getName(), getString(R.string.intent_phone_call_error));
            } else {
                user.getName();
                PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(
                        PermissionUtils.getCallPhonePermissionMessage((Context) this),
                        4,
                        new String[]{"android.permission.CALL_PHONE"});

                dialog.showDialog(getSupportFragmentManager());
            }
        } else if (action == 6) {

            if (PermissionUtils.isPermissionGranted(this, "android.permission.CALL_PHONE")) {
                AppUtil.dial(this, user.getNickname(),getString(R.string.intent_phone_call_error));
            } else {
                user.getNickname();
                PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(
                        PermissionUtils.getCallPhonePermissionMessage((Context) this),
                        4,
                        new String[]{"android.permission.CALL_PHONE"});

                dialog.showDialog(getSupportFragmentManager());
            }
        } else if (action == 5) {
            AppUtil.composeEmail(this, user.getAvatarUrl(), getString(R.string.application_not_found_error));
        } else if (action == 12) {
            sendContactAction(user);
        }
    }

    @Override
    public void onCommentDelete(BoardComment comment) {
        // Deletion waits for the user to confirm; nothing is sent to the server from here.
        ConfirmDialogFragment.newInstanceWithHolder(R.string.alert_confirm_title, R.string.dlg_board_delete_comment_msg, ACTION_DIALOG_ID_DEL_COMMENT, comment).showDialog(getSupportFragmentManager());

    }

    @Override
    public void onResult(boolean accepted, int whichDialog, Object userData) {
        // Declining either dialog does nothing.
        if (accepted) {
            if (whichDialog == ACTION_DIALOG_ID_DEL_BOARD) {
                requestDeleteBoard(boardInfo);
            }
            // The comment to delete was passed into the dialog as userData when it was created in
            // onCommentDelete.
            if (whichDialog == ACTION_DIALOG_ID_DEL_COMMENT) {
                requestDeleteComment((BoardComment) userData);
            }
        }
    }

    public void sendContactAction(UserParcel user) {
        AppUtil.addContact(this, user.getEmail(), user.getNickname(), user.getName(), user.getAvatarUrl());
    }

    private void requestDeleteComment(final BoardComment comment) {
        // Sets loading directly without showing the spinner; both outcomes clear it through
        // setLoading.
        this.loading = true;
        Request<ResultResponse> r = new BoardDeleteCommentRequest(this, comment.getCommentKey(), comment.getBoardKey(), currentUserKey(), new Response.Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
                setLoading(false);
                // The adapter drops the comment locally and lowers the post's comment count
                // instead of reloading.
                adapter.removeComment(comment);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Logger2.logError("BoardDetailActivity", error.getMessage() + " " + error.getClass().getName());
                FileTypeUtil.showCenteredToast(BoardDetailActivity.this, getString(R.string.err_groupware_server_error));
            }
        });
        r.setTag(this.requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(r);
    }

    @Override public void onAttachmentAction(BoardAttachment attachment, FileDownloadCallback callback) {
        // A download already registered for this attachment turns repeat taps into no-ops.
        if (this.attachmentDownloader.hasTask(attachment)) {
            return;
        }

        // Without server info nothing is downloaded and the callback is never called, so the row
        // stays as the click listener left it.
        if (SessionUtil.getServerInfo(this) == null) {
            return;
        }

        String ext = FileUtils.getFileExtension(attachment.getFileName());
        // The local target is named by the file key, a dot, then the extension taken from the file
        // name; an extension of pdf gives <fileKey>.pdf under the location resolveFilePath picks.
        String savePath = FileStorage.resolveFilePath(this, attachment.getFileKey() + "." + ext);
        String url = attachment.getFilePathDownload();
        HttpDownloader downloader = new HttpDownloader(this);
        // Registered before the thread starts, because the runnable looks the downloader up again
        // through getTask.
        this.attachmentDownloader.setTask(attachment, downloader);

        downloadAttachment(attachment, url, savePath, callback);
    }


    @Override public void onAttachmentRemoved(BoardAttachment attachment) {
        // Null after onDestroy, so there is nothing left to cancel.
        if (this.attachmentDownloader == null) {
            return;
        }

        // Without a registered task the file is left in place.
        if (!this.attachmentDownloader.hasTask(attachment)) {
            return;
        }

        this.attachmentDownloader.cancelTask(attachment);
        // Deletes the file at the attachment's own path, the same path getLocalFilePath checks.
        String locationPath = attachment.getFilePath();
        File file = new File(locationPath);
        if (file.exists()) {
            file.delete();
        }

    }

    private void downloadAttachment(BoardAttachment attachment, String url, String savePath, FileDownloadCallback callback) {
        Runnable runnable = new AttachmentDownloadRunnable(this, attachment, url, savePath, callback);
        downloadThread = new Thread(runnable);

        downloadThread.start();
    }

    /**
     * Opens this screen for a result; scrollToBottom asks it to land on the last comment.
     */
    public static void startBoardDetail(Context context, String groupName, boolean hasBoardListBefore, BoardInfo boardInfo, boolean scrollToBottom, String roomKey, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("BUNDLE_EXTRA_BOARD_ITEM", boardInfo);
        bundle.putBoolean("BUNDLE_EXTRA_HAS_BOARD_LIST_BEFORE", hasBoardListBefore);
        bundle.putString("BUNDLE_EXTRA_ROOM_KEY", roomKey);
        bundle.putBoolean("BUNDLE_EXTRA_SCROLL_TO_BOT", scrollToBottom);
        bundle.putString("BUNDLE_EXTRA_ROOM_NAME", groupName);
        launchBoardDetail(context, bundle, requestCode);
    }

    /**
     * Same as the overload above with scrollToBottom fixed to false.
     */
    public static void startBoardDetail(Context context, String groupName, boolean hasBoardListBefore, BoardInfo boardInfo, String roomKey, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("BUNDLE_EXTRA_BOARD_ITEM", boardInfo);
        bundle.putString("BUNDLE_EXTRA_ROOM_KEY", roomKey);
        bundle.putBoolean("BUNDLE_EXTRA_HAS_BOARD_LIST_BEFORE", hasBoardListBefore);
        bundle.putBoolean("BUNDLE_EXTRA_SCROLL_TO_BOT", false);
        bundle.putString("BUNDLE_EXTRA_ROOM_NAME", groupName);
        launchBoardDetail(context, bundle, requestCode);
    }

    /**
     * context must be an Activity: it is cast for startActivityForResult, and any other context
     * throws ClassCastException.
     */
    private static void launchBoardDetail(Context context, Bundle bundle, int requestCode) {
        Intent intent = new Intent(context, BoardDetailActivity.class);
        if (bundle != null){
            intent.putExtras(bundle);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void createStateController(ViewGroup rootView) {
        // Releasing first keeps the previous observer from still holding this screen's listener.
        this.releaseStateController();
        this.stateController = new KeyboardObserver(rootView);
        this.stateController.addListener(this.stateListener);
    }

    private void loadBoardDetail(String roomKey, String boardKey, String commentFlag, boolean requestMoreRequest, final boolean scrollToBottom) {
        // This form always passes needItemCount as false; requestMoreRequest becomes withCount.
        this.loadBoardDetail(roomKey, boardKey, commentFlag, requestMoreRequest, scrollToBottom, false);
    }

    /**
     * pageSize defaults to 20. needItemCount asks for one more than is loaded: after posting, 12
     * loaded gives 13, so the new comment fits. withCount overrides both with five more, so 12
     * gives 17. Flag ALL refreshes post fields, attachments and comments; any other flag replaces
     * only the comments.
     */
    private void loadBoardDetail(String roomKey, String boardKey, final String commentFlag, final boolean withCount, final boolean scrollToBottom, boolean needItemCount) {
        this.loading = true;
        int pageSize = needItemCount ? this.adapter.getCommentListSize() + 1 : 20;

        pageSize = withCount ? this.adapter.getCommentListSize() + 5 : pageSize;

        Request<BoardDetailResponse> detailRequest = new BoardDetailRequest(this, roomKey, boardKey, commentFlag, false, this.requestToken, pageSize, new Response.Listener<BoardDetailResponse>() {
            @Override
            public void onResponse(BoardDetailResponse response) {
                // Fields are copied into the existing boardInfo, which the adapter holds by the
                // same reference, so its rows see them without a new object.
                if (commentFlag.equals("ALL")) {
                    BoardInfo boardInfo = response.getBoardInfo();
                    if (BoardDetailActivity.this.boardInfo != null) {
                        BoardDetailActivity.this.boardInfo.setBodyContent(boardInfo.getBodyContent());
                        BoardDetailActivity.this.boardInfo.setRegTime(boardInfo.getRegTime());
                        BoardDetailActivity.this.boardInfo.setKind(boardInfo.getKind());
                        BoardDetailActivity.this.boardInfo.setUserKey(boardInfo.getUserKey());
                        // The comment count is stored as a string and read back as a number when
                        // hasMoreComments is worked out.
                        BoardDetailActivity.this.boardInfo.setCommentCount(boardInfo.getCommentCount() + "");
                    }
                    // This also works out hasMoreComments again from the refreshed count.
                    adapter.setAttachmentsAndComments(response.getBoardAttachments(), response.getBoardComments());
                } else {
                    adapter.setComments(response.getBoardComments());
                }
                setLoading(TextUtils.isEmpty(requestToken) && !withCount);
                // Reveals the comment bar hidden in onCreate.
                commentLayout.setVisibility(View.VISIBLE);
                // The scroll is posted, so it runs after the adapter has laid out the new items.
                scrollToBottom(scrollToBottom);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On an error the current rows stay; the spinners stop and a toast is shown.
                setLoading(false);
                Logger2.logError("BoardDetailActivity", error.getMessage() + " " + error.getClass().getName());
                FileTypeUtil.showCenteredToast(BoardDetailActivity.this, getString(R.string.err_groupware_server_error));
            }
        });
        detailRequest.setTag(this.requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(detailRequest);

    }

    private void sendBoardReadRequest(BoardInfo boardInfo) {
        // Sends a BoardDeleteRequest built from the room key and board info; success and failure
        // are both ignored. It is tagged so onDestroy can cancel it.
        Request<ResultResponse> r = new BoardDeleteRequest(this, roomKey, boardInfo, new Response.Listener<ResultResponse>() {

            @Override
            public void onResponse(ResultResponse response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        r.setTag(this.requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(r);
    }

    private void requestDeleteBoard(BoardInfo info) {
        this.loading = true;
        Request<ResultResponse> r = new BoardDeleteRequest2(this, info.getItemKey(), currentUserKey(),
                new Response.Listener<ResultResponse>() {

                    @Override
                    public void onResponse(ResultResponse response) {
                        setLoading(false);

                        // Finishes with RESULT_OK once the server confirms deletion; runOnUiThread
                        // keeps finish on the main thread.
                        BoardDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Logger2.logError("BoardDetailActivity", error.getMessage() + " " + error.getClass().getName());
                FileTypeUtil.showCenteredToast(BoardDetailActivity.this, getString(R.string.err_groupware_server_error));
            }
        });

        r.setTag(this.requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(r);
    }

    /**
     * Posting defers the jump until the RecyclerView's pending layout has run, so the new last
     * position exists. The last row is scrolled to with the fixed offset of -1000. Nothing happens
     * when scroll is false or the list is empty.
     */
    private void scrollToBottom(boolean scroll) {
        if (scroll) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int offset = -1000;
                    if (adapter.getItemCount() > 0) {
                        layoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, offset);
                    }
                }
            });

        }
    }

    /**
     * A null user (no cached or stored contact) shows nothing.
     */
    private void showUserProfile(RosterUser user) {
        if (user == null) {
            return;
        }

        ChatPopupUtils.dismiss(BoardDetailActivity.this);
        ContactInfoFragment fragment = ContactInfoFragment.newInstance(this, new UserParcel(this, user, ContactProviderHelper.getInstance().isContactFavourite(this, user.getUserKey())), true);

        // Replaces whatever is in the popup frame and adds the change to the back stack, so back
        // closes the profile before leaving the screen.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_popup_contact, fragment, "TAG_POPUP_USER")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Ends any loading state: clears the flag, stops pull-to-refresh and hides the progress bar.
     */
    private void setLoading(boolean loading) {
        this.loading = false;
        this.swipeRefresh.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sends a new comment, or an edit when editingComment is set. The text was captured before the
     * box is cleared, and loading stays set until the follow-up reload answers.
     */
    private void postComment(String userKey, String boardKey, String comment) {
        this.loading = true;
        showLoading();

        // An empty key means a new comment, and the edited comment's key means an update; edit
        // mode is cleared before sending either way.
        String commentKey = this.editingComment != null ? this.editingComment.getCommentKey() : "";
        this.editingComment = null;

        // Clearing the box fires the text watcher, which resets commentText and schedules the send
        // button to disable.
        commentInput.setText("");

        Request<ResultResponse> r = new BoardCommentAddRequest(this, commentKey, boardKey, userKey, comment,
                new Response.Listener<ResultResponse>() {
                    @Override
                    public void onResponse(ResultResponse response) {
                        requestToken = TimeStampUtil.tomorrowEpochSeconds();
                        // Reloads only the comments (flag COMMENT), sized by needItemCount, and
                        // scrolls to the end to show the new or edited comment.
                        loadBoardDetail(boardInfo.getCn(), boardInfo.getItemKey(), "COMMENT", false, true, true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Logger2.logError("BoardDetailActivity", error.getMessage() + " " + error.getClass().getName());
                FileTypeUtil.showCenteredToast(BoardDetailActivity.this, getString(R.string.err_groupware_server_error));
            }
        });

        r.setTag(this.requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(r);

    }

    @Override
    public void onBoardItemDelete(BoardItem board) {
        // The board to delete is the screen's own boardInfo, so no holder data is passed.
        ConfirmDialogFragment.newInstanceWithHolder(R.string.alert_confirm_title, R.string.dlg_board_delete_msg, ACTION_DIALOG_ID_DEL_BOARD, null).showDialog(getSupportFragmentManager());
    }

    @Override
    public void forwardBoardItem(BoardItem board) {
        // Forwarding needs a room; without a room key nothing is sent.
        if (!TextUtils.isEmpty(roomKey)) {
            // Sends the result of cloneBoardWithoutTime rather than the shown post object.
            final BoardInfo info = board.getBoardInfo().cloneBoardWithoutTime();
            MessengerCenterService.sendBoardInfo(this, roomKey, info);
        }
    }

    @Override
    public void onBoardItemEdit(BoardItem board) {
        // Editing requires the room to be found locally; its display name, resolved from contact
        // records, is passed to the editor.
        com.miraria.globalmessenger.provider.ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomKey);
        if (room != null) {
            BoardWriteActivity.startBoardWrite(this, room.getDisplayName(this, new ProviderFactory() {
                @Override
                public RosterUser createProvider(String u) {
                    return ContactProviderHelper.getInstance().queryContactByUserKey(BoardDetailActivity.this, u);
                }
            }), roomKey, board, REQUEST_CODE_EDIT_BOARD);
        }
    }

    @Override
    public void showUserPopup(RosterUser user) {
        showUserProfile(user);
    }

    @Override
    public void onCommentEdit(BoardComment comment) {
        // Loads the comment into the box. The text watcher then records commentText, and the send
        // button stays disabled until the text differs from the original.
        this.editingComment = comment;
        commentInput.setText(comment.getContentBody());
    }

    /**
     * Holds the activity weakly, so a pending post cannot keep a destroyed screen alive.
     */
    private static class SendButtonUpdater implements Runnable {

        private WeakReference<BoardDetailActivity> activityRef;

        SendButtonUpdater(BoardDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            BoardDetailActivity activity = activityRef.get();
            if (activity != null) {
                // Enabled for non-empty text. While editing, the second check overrides that and
                // enables only text that differs from the comment's body, so unchanged text
                // disables send.
                activity.sendButton.setEnabled(!TextUtils.isEmpty(activity.commentText));
                if (activity.editingComment != null) {
                    activity.sendButton.setEnabled(!activity.commentText.equals(activity.editingComment.getContentBody()));
                }
            }
        }
    }

    /**
     * Flattens the post into one list: position 0 is the post, then one row per attachment, then a
     * header row when more comments exist on the server, then the loaded comments. With 2
     * attachments, 3 comments and hasMoreComments the list has 7 rows: 0 post, 1–2 attachments, 3
     * header, 4–6 comments.
     */
    static class BoardDetailAdapter extends RecyclerView.Adapter {
        /**
         * Expected to be a BoardDetailActivity, since several methods cast it.
         */
        Context context;
        /**
         * Created on the thread that builds the adapter, which is the main thread in initViews, so
         * download callbacks post their UI work through it.
         */
        Handler handler;
        /**
         * Package-visible for AttachmentClickListener, which indexes it with the row position
         * minus one.
         */
        ArrayList<BoardAttachment> attachments;
        private List<BoardComment> comments;
        /**
         * True when fewer comments are loaded than the post's comment count; it adds the header
         * row.
         */
        private boolean hasMoreComments;
        private com.bumptech.glide.RequestManager requestManager;
        private LayoutInflater inflater;
        private PhotoLoader photoLoader;
        private FileImageLoader fileImageLoader;
        private ImageOptions imageOptions;
        BoardAttachmentCallback attachmentListener;
        private Refreshable downloadCallback;
        private UserInfoCallback commentListener;
        private Map<String, RosterUser> profileCache = new HashMap<>();
        /**
         * Attachment confirmed in the preview-interrupt dialog; the next bind of its row performs
         * a click and clears this field.
         */
        private BoardAttachment pendingAttachment;
        private AlertDialog confirmDialog;
        private BoardInfo boardInfo;
        String roomKey;
        /**
         * Monitor that click and download code holds while calling notifyDataSetChanged.
         */
        final Object lock = new Object();
        /**
         * Reused for every image row; clone overwrites its contents each time.
         */
        private ConstraintSet constraintSet = new ConstraintSet();


        /**
         * imageQuality comes from FileTypeUtil.getDoubleMinDisplaySize in initViews and becomes
         * the Glide quality.
         */
        BoardDetailAdapter(Context ctx, com.bumptech.glide.RequestManager requestManager, int imageQuality, BoardInfo info, String roomKey) {
            this.context = ctx;
            handler = new Handler();
            ctx.getString(R.string.common_comment_board);
            attachments = new ArrayList<>();
            comments = new ArrayList<>();
            this.requestManager = requestManager;
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.photoLoader = new PhotoLoader(ctx);
            this.fileImageLoader = new FileImageLoader(ctx);
            // Glide options shared by every image row: quality from the caller, an error drawable
            // and center crop.
            this.imageOptions = new ImageOptions()
                    .setQuality(imageQuality)
                    .setErrorResource(R.drawable.tc_bg_error_1)
                    .centerCrop()
                    .build();
            this.boardInfo = info;
            this.roomKey = roomKey;

        }

        @Override
        public int getItemCount() {
            // Counts the post row, the attachments and the comments, plus the header only when
            // comments are loaded and more remain. With no comments loaded, no header is counted
            // even if hasMoreComments is set.
            int gettingSize = comments != null ? comments.size() : 0;
            int totalSize = attachments != null ? attachments.size() : 0;
            totalSize += 1;
            totalSize += gettingSize;
            totalSize = gettingSize > 0 && hasMoreComments ? totalSize + 1 : totalSize;
            return totalSize;
        }

        @Override
        public int getItemViewType(int position) {

            final int ITEM_TYPE_BOARD_INFO = 1;
            final int ITEM_TYPE_FILE_ATTACHMENT = 2;
            final int ITEM_TYPE_IMAGE_ATTACHMENT = 3;
            final int ITEM_TYPE_COMMENT_PLACEHOLDER = 4;
            final int ITEM_TYPE_COMMENT = 5;

            // The view types here must match the cases in onCreateViewHolder.
            if (position == 0) {
                return ITEM_TYPE_BOARD_INFO;
            }

            int attachmentSize = attachments != null ? attachments.size() : 0;
            int commentSize = comments != null ? comments.size() : 0;
            // The position is shifted past each section in turn: the post row, then the
            // attachments, then the header.
            position -= 1;
            if (attachmentSize > 0 && position < attachmentSize) {
                BoardAttachment attachment = attachments.get(position);
                return attachment.isPhoto() ? ITEM_TYPE_IMAGE_ATTACHMENT : ITEM_TYPE_FILE_ATTACHMENT;
            }

            position -= attachmentSize;

            if (hasMoreComments && position == 0) {
                 return ITEM_TYPE_COMMENT_PLACEHOLDER;
            }

            position = hasMoreComments ? position - 1 : position;

            // Any position past the loaded comments falls back to the header type.
            return commentSize > 0 && position < commentSize ? ITEM_TYPE_COMMENT : ITEM_TYPE_COMMENT_PLACEHOLDER;

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v;
            switch (viewType) {
                case 1:
                    v = inflater.inflate(R.layout.cell_item_board, parent, false);
                    return new BoardViewHolder(v);
                case 2:
                    v = inflater.inflate(R.layout.cell_board_item_attach_file, parent, false);
                    return new FileAttachmentHolder(v);
                case 3:
                    v = inflater.inflate(R.layout.cell_board_attachment_image, parent, false);
                    return new AttachmentViewHolder(v);
                case 4:
                    v = inflater.inflate(R.layout.board_comment_header, parent, false);
                    return new CommentHeaderViewHolder(v);
                case 5:
                // Unknown types also get a comment row.
                default:
                    v = inflater.inflate(R.layout.cell_board_comment_item, parent, false);
                    return new BoardCommentViewHolder(v);
            }
        }

        /**
         * Number of loaded comments; loadBoardDetail derives page sizes from it.
         */
        private int getCommentListSize() {
            return this.comments != null ? this.comments.size() : 0;
        }

        private String currentUserKey() {
            Account acc = AccountStore.findActive(this.context);
            return acc != null ? acc.getUserKey() : "";
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            int totalAttachments = attachments != null ? attachments.size() : 0;
            if (holder instanceof BoardViewHolder) {
                bindBoardItem(holder, position);

            }
            else if (holder instanceof AttachmentViewHolder || holder instanceof FileAttachmentHolder) {
                // Attachment rows index attachments starting from row 1.
                bindAttachmentRow(holder, position - 1);
            }
            else if (holder instanceof CommentHeaderViewHolder || holder instanceof BoardCommentViewHolder) {
                // Comment index. With 2 attachments and a header, row 3 gives 0 (the header, which
                // ignores it) and row 4 gives 1, which shifts to comment 0. Without a header, row
                // 3 is comment 0 directly.
                int index = position - 1 - totalAttachments;
                bindCommentRow(holder, !hasMoreComments || index <= 0 ? index : index - 1);
            }

        }

        private void bindBoardItem(@NonNull RecyclerView.ViewHolder holder, int position) {
            BoardViewHolder h = (BoardViewHolder) holder;
            // The author comes from the contact cache. An unknown author gets an empty name, and
            // the avatar is requested by key alone.
            RosterUser user = getUserInfo(boardInfo.getUserKey());
            String userName = "";
            if (user != null) {
                userName = user.getDisplayName(context);
                photoLoader.load(context, requestManager, user.getUserKey(), user.getPhotoTime(), user.isFemale(), h.avatar, false);
            }
            else {
                photoLoader.load(context, requestManager, boardInfo.getUserKey(), -999, false, h.avatar, false);
            }

            h.username.setText(userName);
            String regTime = TimeUtils.formatRelativeTimeShort(context, boardInfo.getRegTimeMilliseconds());

            // Kind "1" appends the dot_top and notification title strings to the time label.
            if ("1".equals(boardInfo.getKind())) {
                regTime += context.getString(R.string.dot_top);
                regTime += context.getString(R.string.setting_extension_title_notifications);
            }
            h.timeType.setText(regTime);
            h.title.setText(boardInfo.getBodyContent());

            // The owner check decides which post menu entries appear; an empty current-user key
            // only matches an empty author key.
            final boolean isOwner = currentUserKey().equals(boardInfo.getUserKey());
            h.option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardItem item = new BoardItem();
                    item.setBoardInfo(boardInfo);
                    // The menu gets a fresh BoardItem wrapping the shared boardInfo and attachment
                    // list.
                    item.setAttachmentList(attachments);
                    showBoardMenu(item, isOwner);
                }
            });
            final RosterUser ip = user;
            h.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentListener != null) {
                        commentListener.showUserPopup(ip);
                    }
                }
            });

            // Long-pressing the post, or a link inside it, copies the whole body as plain text and
            // confirms with a toast.
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String text = boardInfo.getBodyContent();
                    ClipData clip = ClipData.newPlainText(context.getString(R.string.empty_string), text);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, R.string.common_show_copy_clipboard_success, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            h.title.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
                @Override
                public void onLinkLongPress() {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String text = boardInfo.getBodyContent();
                    ClipData clip = ClipData.newPlainText(context.getString(R.string.empty_string), text);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, R.string.common_show_copy_clipboard_success, Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void bindCommentRow(@NonNull final RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof BoardCommentViewHolder) {
                final BoardCommentViewHolder h = (BoardCommentViewHolder) holder;
                final BoardComment comment = comments.get(position);
                // Stamps the post key onto the comment; requestDeleteComment later sends it as the
                // comment's board key.
                comment.setBoardKey(boardInfo.getItemKey());
                RosterUser user = getUserInfo(comment.getUserKey());
                String userName = "";
                if (user != null) {
                    userName = user.getDisplayName(context);
                    photoLoader.load(context, requestManager, user.getUserKey(), user.getPhotoTime(), user.isFemale(), h.avatarView, false);
                }
                else {
                    photoLoader.load(context, requestManager, comment.getUserKey(), -999, false, h.avatarView, false);
                }
                // The divider shows only when there are at least two comments.
                h.divider.setVisibility(comments.size() <= 1 ? View.GONE : View.VISIBLE);
                h.usernameView.setText(userName);
                String regTime = TimeUtils.formatRelativeTimeShort(context, comment.getRegTimeMilliseconds());
                h.timeTypeView.setText(regTime);
                h.commentView.setText(comment.getContentBody());
                final RosterUser ip = user;
                h.commentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                h.commentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showCommentMenu(comment);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });

                h.commentView.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
                    @Override
                    public void onLinkLongPress() {
                        showCommentMenu(comment);
                    }
                });
                h.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (commentListener != null) {
                            commentListener.showUserPopup(ip);
                        }
                    }
                });
            } else if (holder instanceof CommentHeaderViewHolder) {
                final CommentHeaderViewHolder h = (CommentHeaderViewHolder) holder;
                // Every bind resets the header to its text state, so the spinner started by a tap
                // lasts until the next data change rebinds the row.
                h.progressBar.setVisibility(View.GONE);
                h.commentText.setVisibility(View.VISIBLE);
                h.header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (downloadCallback != null) {
                            h.progressBar.setVisibility(View.VISIBLE);
                            h.commentText.setVisibility(View.GONE);
                            // refresh ignores the tap while another load runs, which leaves the
                            // spinner up until a rebind.
                            downloadCallback.refresh();
                        }
                    }
                });
            }
        }

        /**
         * Replaces both lists from a full detail response. The incoming comment list is reversed
         * in place before copying, so the caller's list changes order too. With 20 comments loaded
         * and a comment count of 35, hasMoreComments becomes true and the header row appears.
         */
        public void setAttachmentsAndComments(List<BoardAttachment> attachmentList, List<BoardComment> list) {

            comments.clear();
            if (list != null) {
                Collections.reverse(list);
                comments.addAll(list);
            }

            this.attachments.clear();
            if (attachmentList != null) {
                attachments.addAll(attachmentList);
            }

            hasMoreComments = comments.size() < boardInfo.getCommentCount();
            notifyDataSetChanged();
        }

        /**
         * Same as above for comments only; the attachment rows are kept.
         */
        public void setComments(List<BoardComment> list) {
            comments.clear();
            if (list != null) {
                Collections.reverse(list);
                comments.addAll(list);
            }
            hasMoreComments = comments.size() < boardInfo.getCommentCount();
            notifyDataSetChanged();
        }

        private void showCommentMenu(BoardComment comment) {
            BoardDetailActivity activity = (BoardDetailActivity)context;
            if (activity != null) {
                // A comment can be edited or deleted by its author or by the post's author.
                boolean canModify = activity.currentUserKey().equals(boardInfo.getUserKey())
                        || activity.currentUserKey().equals(comment.getUserKey());
                ChatPopupUtils.dismiss(activity);
                BoardCommentMenuDialog.newInstance(comment, canModify).showDialog(activity.getSupportFragmentManager());
            }
        }

        private void bindAttachmentRow(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final BoardAttachment attachment = attachments.get(position);
            if (attachment != null) {
                // The download URL is https, then the file server host, the fixed board
                // filedownload path and the file key. It is written back onto the attachment, and
                // onAttachmentAction reads it from there, so a row must be bound before its
                // download starts.
                final String format = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/filedownload/%s", "https://", fileImageLoader.getServerHost(), attachment.getFileKey());
                attachment.setFilePathDownload(format);
                attachment.setParent(boardInfo);
                // After OK in the preview-interrupt dialog, the rebind of that attachment's row
                // fires its click listener once and clears the pending mark.
                if (this.pendingAttachment != null && this.pendingAttachment.equals(attachment)) {
                    holder.itemView.performClick();
                    this.pendingAttachment = null;
                }

                if (attachment.isPhoto()) {
                    final AttachmentViewHolder imageHolder = (AttachmentViewHolder) holder;
                    // Photos load through Glide with auth headers attached to the URL.
                    this.requestManager
                            .load(new GlideUrl(format, HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(context), attachment.getFileKey())))
                            .apply(this.imageOptions)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The image's intrinsic width and height set the view's
                                    // dimension ratio; the list may then scroll again because the
                                    // row height changed.
                                    String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                    applyImageRatio(imageHolder.constraintLayout, imageHolder.imageView, ratio);
                                    ((BoardDetailActivity)context).loadMoreIfAtBottom();
                                    // Returning false lets Glide still put the drawable into the
                                    // view.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false leaves failure handling to Glide, which
                                    // shows the error drawable from imageOptions.
                                    return false;
                                }
                            })
                            .into(imageHolder.imageView);

                } else {
                    final FileAttachmentHolder h = (FileAttachmentHolder) holder;
                    h.nameText.setText(attachment.getFileName());
                    h.sizeText.setText(BoardWriteFragment.formatSize(attachment.getFileSize()));
                    h.thumbnail.setVisibility(View.GONE);
                    String filePath = getLocalFilePath(context, attachment);

                    // Row state by status: a complete local file or status 1 hides both progress
                    // and action; status 5 shows the bar at the stored percent together with the
                    // action view; status 3 shows only the action view; anything else hides both.
                    if (attachment.getStatus() == 1 || !TextUtils.isEmpty(filePath)) {
                        h.progressBar.setVisibility(View.GONE);
                        h.actionView.setVisibility(View.GONE);
                    } else {
                        if (attachment.getStatus() == 5) {
                            h.progressBar.setProgress(attachment.getProcessPercent());
                            h.progressBar.setVisibility(View.VISIBLE);
                            h.actionView.setVisibility(View.VISIBLE);
                        } else if (attachment.getStatus() == 3) {
                            h.actionView.setVisibility(View.VISIBLE);
                            h.progressBar.setVisibility(View.GONE);
                        } else {
                            h.progressBar.setVisibility(View.GONE);
                            h.actionView.setVisibility(View.GONE);
                        }
                    }

                    h.actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (attachmentListener == null) {
                                return;
                            }

                            // The action view cancels the running download and deletes the file;
                            // status 6 then falls into the hide-both branch on rebind.
                            attachmentListener.onAttachmentRemoved(attachment);
                            attachment.setStatus(6);
                            attachment.setProcessPercent(0);
                            synchronized (lock) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(v != null){
                            // Preview and export are offered only when file download is allowed
                            // and a complete local copy exists; otherwise the long press is
                            // consumed with no menu.
                            if (FeatureUtils.isFileDownloadAllowed(context)) {
                                final String filePath = getLocalFilePath(context, attachment);
                                if (!TextUtils.isEmpty(filePath)) {
                                    PopupMenu menu = new PopupMenu(context, v);
                                    menu.inflate(R.menu.menu_whisper_file_preview_export);
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            int menuId = item.getItemId();
                                            if (menuId == R.id.menu_preview) {
                                                final File sFile = new File(filePath);
                                                AppUtil.openFile((Activity) context, sFile, sFile.getName(), 100, context.getString(R.string.application_not_found_error));
                                            } else if (menuId == R.id.menu_export) {
                                                // Copying runs off the main thread in
                                                // ExportFileTask.
                                                new ExportFileTask(context).execute(filePath, attachment.getFileName());
                                            }

                                            return true;
                                        }
                                    });

                                    menu.show();
                                }
                            }
                        }
                        return true;
                    }
                });

                // position here is already the attachment index, not the row position.
                holder.itemView.setOnClickListener(new AttachmentClickListener(this, attachment, position, holder));
            }

        }

        /**
         * Builds the list of photo attachments and maps position into it. With [file, photo A,
         * file, photo B] and position 3, the list is [A, B] and the start index is 1.
         */
        void showPhotoPreview(Context context, ArrayList<BoardAttachment> attachments, int position, String roomKey) {
            ArrayList<BoardAttachment> photoList = new ArrayList<>();
            for (int i = 0, listLength = attachments.size(); i < listLength; i++) {
                BoardAttachment a = attachments.get(i);
                if (a.isPhoto()) {
                    photoList.add(a);
                    if (attachments.get(position).getFileKey().equals(a.getFileKey())) {
                        position = photoList.size() - 1;
                    }
                }
            }

            BoardPreviewListPhotosActivity.start(context, photoList, position, roomKey);
        }

        /**
         * A cache hit skips the contact query. A null result is not cached, so unknown users are
         * queried on every bind.
         */
        private RosterUser getUserInfo(String userKey) {
            RosterUser ip = this.profileCache.get(userKey);
            if (ip == null) {
                ip = ContactProviderHelper.getInstance().queryContactByUserKey(context, userKey);
                if (ip != null) {
                    this.profileCache.put(ip.getUserKey(), ip);
                }
            }

            return ip;
        }

        private void showBoardMenu(BoardItem item, boolean isOwner) {
            BoardDetailActivity activity = (BoardDetailActivity)context;
            if (activity != null) {
                BoardCommentMenuDialog.newInstance(item, isOwner).showDialog(activity.getSupportFragmentManager());
            }
        }

        /**
         * Lowers the post's comment count by one along with the local list, so 35 becomes 34, then
         * works out hasMoreComments again.
         */
        public void removeComment(BoardComment comment) {
            if (this.comments != null) {
                this.comments.remove(comment);
                int commentCount = this.boardInfo.getCommentCount();
                this.boardInfo.setCommentCount(--commentCount + "");
                this.hasMoreComments = comments.size() < boardInfo.getCommentCount();
            }

            notifyDataSetChanged();
        }

        void clearProfileCache() {
            this.profileCache.clear();
        }

        public void setCommentListener(UserInfoCallback listener) {
            this.commentListener = listener;
        }

        public void setDownloadCallback(Refreshable d) {
            this.downloadCallback = d;
        }

        /**
         * Returns the attachment's stored path only when the file exists and its length equals the
         * declared size, so a file of 600 out of 1000 bytes gives null. fileSize must parse as a
         * long.
         */
        String getLocalFilePath(Context ctx, BoardAttachment attachment) {
            String filePath = attachment.getFilePath();
            File file = new File(filePath);
            if (file.exists() && file.length() == Long.parseLong(attachment.getFileSize())) {
                return filePath;
            }

            return null;
        }

        /**
         * Returns true, and asks whether to proceed, when no complete local copy exists; returns
         * false so the caller opens the file. No second dialog is shown while one is already
         * showing.
         */
        private boolean showPreviewInterruptDialog(final BoardAttachment attachment) {
            String currentLocalFile = getLocalFilePath(context, attachment);
            if (TextUtils.isEmpty(currentLocalFile)) {
                if (confirmDialog == null || !confirmDialog.isShowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.alert_confirm_title);
                    builder.setMessage(R.string.preview_file_interupt);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK marks the attachment and rebinds, so bindAttachmentRow clicks its
                            // row and the click listener starts the download.
                            pendingAttachment = attachment;
                            synchronized (lock) {
                                notifyDataSetChanged();
                            }
                        }
                    });

                    confirmDialog = builder.create();
                    confirmDialog.show();
                }
                return true;
            }
            return false;
        }

        void openAttachment(BoardAttachment attachment, String filePath, boolean video, boolean image) {
            openAttachment(attachment, null, filePath, video, image);
        }

        /**
         * The interrupt check runs first, so this only opens a file that is complete on disk. When
         * downloads are allowed, video and image use the preview screens and other files go to
         * AppUtil.openFile. Otherwise only the secret preview screens are used, and every
         * non-video is treated as an image. The callers in this code pass video and image as
         * false.
         */
        private void openAttachment(BoardAttachment attachment, View v, String filePath, boolean video, boolean image) {
            if (showPreviewInterruptDialog(attachment)) {
                return;
            }

            File f = new File(filePath);
            if (FeatureUtils.isFileDownloadAllowed(context)) {
                if (video) {
                    MirariaPreviewVideoFileActivity.startWithRoomFile(context, f.getAbsolutePath(), attachment.getFileName());
                } else if (image) {
                    MirariaPreviewImageFileActivity.startWithFilePath(context, f.getAbsolutePath(), attachment.getFileName());
                } else {
                    AppUtil.openFile((Activity) context, f, f.getName(), 100, context.getString(R.string.application_not_found_error));
                }
            } else {
                if (video) {
                    MirariaSecretPreviewVideoActivity.startWithPath(context, f.getAbsolutePath());
                } else {
                    MirariaSecretPreviewImageActivity.start(context, f.getAbsolutePath());
                }
            }
        }

        private void applyImageRatio(ConstraintLayout vg, ImageView imageView, String ratio){
            // clone copies the layout's current constraints, so applying changes only the image's
            // ratio.
            constraintSet.clone(vg);
            //Set height:width ratio to image view
            constraintSet.setDimensionRatio(imageView.getId(), ratio);
            constraintSet.applyTo(vg);
        }

        public void setAttachmentListener(BoardAttachmentCallback listener) {
            this.attachmentListener = listener;
        }

        /**
         * Copies a downloaded file under a unique name at the default file location. If the
         * context is still alive afterwards, the copy is saved as a media file and a toast is
         * shown on the main thread.
         */
        private static class ExportFileTask extends AsyncTask<String, Void, String> {

            private WeakReference<Context> activityRef;

            ExportFileTask(Context context) {
                this.activityRef = new WeakReference<>(context);
            }

            @Override
            protected String doInBackground(String... params) {
                // params: the source path, then the file name used for the exported copy.
                final String srcFile = params[0];
                final String fileName = params[1];
                File sFile = new File(srcFile);
                String dstPath = FileStorage.resolveDefaultFile(fileName);
                dstPath = FileUtils.getUniqueFileName(dstPath);
                FileUtils.copyFile(sFile.getAbsolutePath(), dstPath);

                return dstPath;
            }

            @Override
            protected void onPostExecute(String dstPath) {
                // The context may be gone when the copy ends; then nothing is saved and no toast
                // is shown.
                Context context = activityRef.get();
                if (context != null) {
                    FileStorage.saveMediaFile(context, dstPath);
                    Toast.makeText(context, R.string.preview_copy_export_info, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Download events for one attachment, raised by AttachmentDownloadListener;
     * ClickDownloadCallback moves each one onto the adapter's handler.
     */
    public interface FileDownloadCallback {
        void onDownloadFailed();
        void onDownloadComplete();
        void onDownloadProgress(int progress);
        /**
         * managerKey lets a receiver ignore a file that belongs to another attachment.
         */
        void onFileReady(String managerKey, File file);
    }
}
