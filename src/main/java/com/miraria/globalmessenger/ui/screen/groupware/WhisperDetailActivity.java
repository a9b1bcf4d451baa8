/*
 * Shows one whisper thread as a chat list and loads it page by page from the groupware server, and
 * lets the user reply with text or attachments, delete, forward, quote, copy and download files.
 * Each page comes from a volley request and is merged with the current rows on a background
 * loader, which also sets time, date and name markers. updateList then installs the rows and keeps
 * the scroll position when older rows are prepended. Writes go through an upload thread, and each
 * download runs on its own thread whose downloader lives in the fileDownloader cache keyed by
 * item. The requesting flag is shared by loads, writes, saves and deletes, and every volley
 * request carries requestTag so that releaseResources can cancel them together.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.model.whisper.AttachmentForward;
import com.miraria.globalmessenger.model.whisper.ClouddiskAttachmentFile;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailModel;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperResultResponse;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperWriteModel;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.WhisperFileCache;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.miraria.globalmessenger.ui.component.StatusApplication;
import com.miraria.globalmessenger.ui.screen.messenger.ContactInfoFragment;
import com.miraria.globalmessenger.ui.screen.sip.MirariaSipActivity;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;
import com.garteno.core.widget.endlesslistview.EndlessRecycleView;
import com.garteno.lib.widget.popupmenuchat.KBMenuChat;
import com.garteno.lib.widget.popupmenuchat.KBView;
import com.garteno.lib.widget.popupmenuchat.MediaBucketFragment;
import com.garteno.lib.widget.popupmenuchat.MediaPreviewFragment;
import com.garteno.lib.widget.popupmenuchat.PhotoPreviewFragment;
import com.garteno.lib.widget.popupmenuchat.emoj.IEmoj;
import com.garteno.lib.widget.typecellchat.RecordViewHolder;
import com.garteno.lib.widget.typecellchat.UserRecordViewHolder;
import com.garteno.lib.widget.typecellchat.VideoMediaViewHolder;
import com.garteno.lib.widget.typecellchat.VideoMessageViewHolder;
import com.garteno.lib.widget.typecellchat.WpFileChatViewHolder;
import com.garteno.lib.widget.typecellchat.WpFileItemViewHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import app.messenger.AccountCredentials;
import app.messenger.AccountStore;
import com.android.volley.AuthFailureError;
import app.messenger.AuthSession;
import app.messenger.BaseUploadRequest;
import app.messenger.ChatThemeManager;
import app.messenger.ContactRecord;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactProviderHelper;
import app.messenger.DownloadListener3;
import app.messenger.HttpDownloader;
import app.messenger.HttpPostClient;
import app.messenger.HttpRequest2;
import app.messenger.KeyboardObserver;
import app.messenger.MediaPreviewAdapter;
import app.messenger.MessageGroup;
import app.messenger.PlaceSuggestion;
import app.messenger.ReplyPayload;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.SaveResult;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;
import app.messenger.UserParcel;
import app.messenger.WebdiskSaveRequest;
import app.messenger.WhisperChatAdapter;
import app.messenger.WhisperDeleteRequest;
import app.messenger.WhisperDetailRequest;
import app.messenger.WhisperInsertRequest;
import app.messenger.WhisperQuickActionDialog;
import app.messenger.WebdiskSaveResponse;

/**
 * Serves as the adapter's event and item-action listener, the contact card listener, the
 * quick-action listener and the media bucket listener, so most row and popup actions arrive here
 * as interface calls.
 */
public class WhisperDetailActivity extends ConnectionAwareActivity implements WhisperChatAdapter.ChatEventListener, WhisperChatAdapter.ItemActionListener, ContactInfoFragment.ContactInfoListener, WhisperQuickActionDialog.WhisperActionListener, MediaBucketFragment.BucketSelectListener {

    private EndlessRecycleView listView;
    private Toolbar backToolbar, keyboardToolbar;
    private ReplyPayload replyPayload;
    /**
     * One-based page number sent with each detail request. Page 1 replaces the list, and each
     * load-more trigger increments the page before loading, so values above 1 prepend older rows
     * to the rows already shown.
     */
    private int page = 1;
    private String requestTag;
    /**
     * requesting is set while a load, write, save or delete is in flight, and every completion and
     * error path clears it; refreshWhispers refuses to start while it is true. keyboardVisible
     * follows the keyboard observer.
     */
    private boolean requesting, keyboardVisible;
    protected LoadingWidget loadingIndicator;
    private TextView loadMoreView, titleView;

    /**
     * Main-thread handler and a reusable scroll runnable; because the same runnable object is
     * always posted, scrollToBottom can remove earlier pending runs before queueing new ones.
     */
    private Handler timeHandler = new Handler();
    private Runnable scrollTask = new ScrollToEndTask(this);
    private WhisperChatAdapter adapter;
    /**
     * Downloaders of running downloads, keyed by item. The download task and its listener read
     * this cache from their own threads, and it becomes null in onDestroy, which they check before
     * forwarding events.
     */
    WhisperFileCache fileDownloader;
    private Thread downloadThread;
    private StatusApplication statusView;

    private KBMenuChat sendBox;
    private ViewGroup bottomSheet;
    private View behindView, coverView;
    private ViewGroup mainParent;
    private KBView keyboardView;
    private KeyboardObserver layoutWatcher;
    private KBMenuChat.SheetListener menuListener;
    private KBMenuChat.ChatListener menuCallback;
    private MediaPreviewAdapter.PreviewListener popupListener;

    /**
     * Set once this screen changes server data or switches to another thread, or when the caller
     * passes the flag in the intent; onBackPressed then returns RESULT_OK so the caller knows to
     * reload.
     */
    private boolean resultChanged = false;

    /**
     * Reads the thread payload and the initial result flag from the intent, builds a fresh
     * adapter, wires the scroll and load-more listeners, and loads page 1. onCreate calls it, and
     * reloadWith calls it again after replacing the intent extra, so every step here must be able
     * to run a second time.
     */
    private void initList() {
        replyPayload = getIntent().getParcelableExtra("b_i_p");
        String title;
        if (replyPayload != null && titleView != null) {
            title = replyPayload.getPrefix();
        }
        else {
            title = "";
        }
        // An empty or missing prefix falls back to the generic whisper title string.
        if (TextUtils.isEmpty(title)) {
            titleView.setText(R.string.contact_tab_whisper);
        }
        else {
            titleView.setText(title);
        }
        resultChanged = getIntent().getBooleanExtra("b_r_w_l", false);

        adapter = new WhisperChatAdapter(this, GlideHelper.getGlideRequests(this), listView);
        adapter.setEventListener(this);
        adapter.setActionListener(this);
        // Stable ids are enabled before the adapter is attached, because RecyclerView rejects
        // changing that setting once the adapter has observers.
        adapter.setHasStableIds(true);
        listView.setAdapter(adapter);
        listView.setOnMyScrollListener(new EndlessRecycleView.RecycleScrollListener() {
            int prevFirst = 0;
            int prevLast = 0;

            @Override
            public void onUserScrolledUp() {

            }

            @Override
            public void onScrolledDown() {

            }

            @Override
            public void onUserScrolledDown() {

            }

            @Override
            public void onScrolledUp() {

            }

            // Stops media playback in rows that leave either edge by comparing this callback's
            // first and last visible positions with the previous ones. E.g. going from rows 3..8
            // to 4..9 stops row 3, and going from 3..8 to 2..7 stops row 8.
            @Override
            public void onScrolled2(RecyclerView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollDirection) {
                if (firstVisibleItem > prevFirst) {// the previous first row left the screen
                    adapter.stopPlaybackAt(prevFirst);
                }
                int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
                if (lastVisibleItem < prevLast) {// the previous last row left the screen
                    adapter.stopPlaybackAt(prevLast);
                }
                prevFirst = firstVisibleItem;
                prevLast = lastVisibleItem;
            }

            @Override
            public void onScrollStateChanged2(RecyclerView view, int newState) {

            }
        });
        // Load-more stays off until finishLoading learns from a page response that older rows
        // remain.
        listView.setCanLoadMore(false);
        listView.setOnLoadMoreListener(new EndlessRecycleView.LoadMoreListener() {
            @Override
            public void onLoadStarted() {
                showLoadMoreView();
            }

            // Advances to the next older page before loading. When loadPage cannot start because
            // server info or the payload is missing, the label shown in onLoadStarted is hidden at
            // once.
            @Override
            public void onLoadTriggered() {
                page++;
                if (!loadPage(false)) {
                    hideLoadMoreView();
                }
            }

            @Override
            public void onLoadFinished() {
                hideLoadMoreView();
            }
        });
        // Reset here because initList also runs for a newly chosen thread, whose first request
        // must be page 1.
        page = 1;
        loadPage(true);
        scrollToBottom();
    }

    /**
     * Fades the load-more label in from transparent over 300 ms, and pins alpha at 1 when the
     * animation ends.
     */
    private void showLoadMoreView() {
        loadMoreView.setAlpha(0.0f);
        loadMoreView.setVisibility(View.VISIBLE);
        loadMoreView.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadMoreView.setAlpha(1.0f);
                    }
                });
    }

    /**
     * Each dismiss helper pops the back stack only when its tagged fragment is currently added and
     * reports whether it did. onBackPressed tries them one after another, so one back press closes
     * one popup.
     */
    private boolean dismissVideoPopup() {
        MediaPreviewFragment frg = (MediaPreviewFragment) getSupportFragmentManager().findFragmentByTag("TAG_POPUP_VIDEO");
        if (frg != null && frg.isAdded()) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private boolean dismissUserPopup() {
        ContactInfoFragment frg = (ContactInfoFragment) getSupportFragmentManager().findFragmentByTag("TAG_POPUP_USER");
        if (frg != null && frg.isAdded()) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private void markNeedRefresh() {
        resultChanged = true;
    }

    /**
     * Takes the window background from the default chat theme's wallpaper, sized to the display.
     * When there is no wallpaper, or it is a plain colour equal to the special theme colour, the
     * toolbar, parent and window use opaque special colours with the dark status strip. Otherwise
     * the parent becomes transparent so that the wallpaper set on the window shows through.
     */
    private void applyTheme() {
        boolean needTransparent = true;
        int thereColor = ContextCompat.getColor(this, R.color.theme_color_special);
        Point point = HangulViewUtils.getDisplaySize(this);
        ThemeItemValue itemValue = ChatThemeManager.getInstance().getChatThemeItemValue(this, "THEME_ID_DEFAULT");
        Drawable drawable = ChatThemeManager.getInstance().getWallpaperBackgroundDrawable(this, itemValue, point.x, point.y);
        if (drawable == null || (drawable instanceof ColorDrawable && ((ColorDrawable)drawable).getColor() == thereColor)) {
            if (backToolbar != null) {
                backToolbar.setBackgroundResource(R.color.theme_color_toolbar_special);
                mainParent.setBackgroundColor(thereColor);
                needTransparent = false;
                getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.theme_color_toolbar_special)));
                setStatusBackground(true);
            }
        }
        else {
            if (backToolbar != null) {
                backToolbar.setBackgroundResource(R.drawable.bg_chat_toolbar_border_color);
            }
        }
        // Also reached when the wallpaper matched but backToolbar is null, because needTransparent
        // is cleared only inside that branch.
        if (needTransparent) {
            mainParent.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(drawable);
            setStatusBackground(false);
        }
    }

    /**
     * true (opaque special theme) uses the dark translucent strip colour; false (wallpaper shown)
     * uses the light one.
     */
    private void setStatusBackground(boolean isSpecial) {
        if (statusView == null) return;

        if (isSpecial) {
            statusView.setBackgroundResource(R.color.ht_color_33000000);
        }
        else {
            statusView.setBackgroundResource(R.color.ht_color_33ffffff);
        }
    }

    /**
     * Hides the keyboard and shows the contact card for a roster user in the shared popup frame,
     * after looking up whether the user is a favourite. Nothing happens when the activity isn't
     * visible or the user is null. The card goes on the back stack so dismissUserPopup can close
     * it with popBackStack.
     */
    private void showUserPopup(RosterUser user) {
        if (!isActivityVisible()) return;
        if (user == null) {
            return;
        }
        sendBox.hideKeyboard(this);
        boolean isFavourite = ContactProviderHelper.getInstance().isContactFavourite(this, user.getUserKey());
        ContactInfoFragment frg = ContactInfoFragment.newInstance(this, new UserParcel(this, user, isFavourite), true);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_contact, frg, "TAG_POPUP_USER")
                .addToBackStack(null).commit();
    }

    private boolean dismissPhotoPopup() {
        PhotoPreviewFragment frg = (PhotoPreviewFragment) getSupportFragmentManager().findFragmentByTag("TAG_POPUP_PHOTO");
        if (frg != null && frg.isAdded()) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Detaches layoutListener and drops the observer. It runs both before a new observer is
     * created and in onDestroy, so at most one observer holds the listener.
     */
    private void removeLayoutWatcher() {
        if (layoutWatcher != null) {
            layoutWatcher.removeListener(layoutListener);
            layoutWatcher = null;
        }
    }

    private void initPopupListener() {
        popupListener = new MediaPreviewAdapter.PreviewListener() {
            @Override
            public void onSelectedRemoved() {
                if (sendBox != null) {
                    sendBox.setBtnSend(true);
                }
            }

            @Override
            public void onRemoveAll() {
                if (sendBox != null) {
                    sendBox.setBtnSend(false);
                }
            }

            @Override
            public void onMediaClicked(ArrayList<PlaceSuggestion> paths, int index) {
                PhotoPreviewFragment frg = PhotoPreviewFragment.newInstance(paths, index, true);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_contact, frg, "TAG_POPUP_PHOTO")
                        .addToBackStack(null).commit();

            }

            @Override
            public void onItemSelected(String path) {
                MediaPreviewFragment frg = MediaPreviewFragment.newInstance(path, true);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_contact, frg, "TAG_POPUP_VIDEO")
                        .addToBackStack(null).commit();
            }
        };
    }

    /**
     * Watches the decor view so keyboard show and hide events reach layoutListener.
     */
    private void initLayoutWatcher(ViewGroup parentView) {
        removeLayoutWatcher();
        layoutWatcher = new KeyboardObserver(parentView);
        layoutWatcher.addListener(layoutListener);
    }

    /**
     * Keeps the newest message in view when the soft keyboard opens, and records the keyboard
     * state in keyboardVisible.
     */
    private KeyboardObserver.Listener layoutListener = new KeyboardObserver.Listener() {
        @Override
        public void onKeyboardShown(int keyboardHeight) {
            scrollToBottom();
            keyboardVisible = true;
        }

        @Override
        public void onKeyboardHidden() {
            keyboardVisible = false;
        }
    };

    /**
     * Swaps toolbars as the attachment sheet moves: the half-expanded sheet shows the keyboard
     * toolbar with a light status bar colour, while the hidden and fully expanded states bring
     * back the back toolbar and the darker status bar colour.
     */
    private void initMenuListener() {
        menuListener = new KBMenuChat.SheetListener() {

            @Override
            public void onSheetHidden() {
                backToolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);
                HangulViewUtils.setStatusBarColor(WhisperDetailActivity.this, ContextCompat.getColor(WhisperDetailActivity.this, R.color.ht_color_19000000));
            }

            @Override
            public void onSheetHalfExpanded() {
                backToolbar.setVisibility(View.GONE);
                keyboardToolbar.setVisibility(View.VISIBLE);
                HangulViewUtils.setStatusBarColor(WhisperDetailActivity.this, ContextCompat.getColor(WhisperDetailActivity.this, R.color.ht_color_cccccc));
            }

            @Override
            public void onSheetExpanded() {
                backToolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);
                HangulViewUtils.setStatusBarColor(WhisperDetailActivity.this, ContextCompat.getColor(WhisperDetailActivity.this, R.color.ht_color_19000000));
            }
        };
    }

    public void showStatus() {
        if (statusView != null) {
            statusView.showDisconnected();
        }
    }

    /**
     * The connection callbacks drive the status strip: connecting shows the connecting state,
     * disconnected shows the offline state, and connected restores the normal state.
     */
    @Override
    protected void onConnecting() {
        super.onConnecting();
        clearStatus();
    }

    /**
     * Routes send box actions. Media and videos become file attachments through sendSelectedFiles,
     * a voice quote path becomes a voice attachment, and typed text goes through uploadWrite. The
     * note, attach, cloud and camera buttons start other screens under request codes 6, 8, 10, 2
     * and 3, which handleActivityResult matches later.
     */
    private void initMenuCallback() {
        menuCallback = new KBMenuChat.ChatListener() {
            @Override
            public void onVideosAdded(ArrayList<String> paths) {
                sendSelectedFiles(paths, null, false);
            }

            @Override
            public void onNoteClick() {
                AppUtil.openPainter(WhisperDetailActivity.this, 6, false);
            }

            @Override
            public void onAttachClick() {
                AppUtil.pickFiles(WhisperDetailActivity.this, 8);
            }

            // Needs both an active account and server info, and returns silently without either.
            // The cloud disk picker answers under request code 10, and its selections become
            // webdisk attachments.
            @Override
            public void onCloudClick() {
                Account session = AccountStore.findActive(WhisperDetailActivity.this);
                ServerAddress serverInfo = SessionUtil.getServerInfo(WhisperDetailActivity.this);
                if (session == null) return;
                if (serverInfo == null) return;

                String hmailId = session.getPassword();
                String hmailKey = SessionUtil.getUniqueDeviceId(WhisperDetailActivity.this);

                AppUtil.openCloudDisk(WhisperDetailActivity.this, 10,
                        serverInfo.getHost(), session.getUserName(), hmailId, hmailKey);
            }

            @Override
            public void onCameraClick() {
                openCamera();
            }

            @Override
            public void onTextChanged(String text) {
            }

            @Override
            public void onCameraVideoClick() {
                // With camera permission the video capture starts under request code 3, whose
                // result URI is read from the intent. Otherwise a permission dialog with request
                // code 2 is shown and nothing is captured on this tap.
                if (PermissionUtils.isPermissionGranted(WhisperDetailActivity.this, Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(WhisperDetailActivity.this).setLockPending(false);
                    AppUtil.captureVideo(WhisperDetailActivity.this, 3);
                }
                else {
                    PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(PermissionUtils.getCameraPermissionMessage(WhisperDetailActivity.this),
                            2, new String[] {Manifest.permission.CAMERA});
                    dialog.showDialog(getSupportFragmentManager());
                }
                sendBox.openAttachBoard();
            }

            @Override
            public void onSend(String message, String replyMsg) {
                // The typed text is merged with the quoted message before upload; a text write
                // carries no attachment list.
                uploadWrite(null, FeatureUtils.appendQuote(message, replyMsg));
                sendBox.openAttachBoard();
            }

            @Override
            public void onSendWithEmoji(String replyMsg, String emoji, IEmoj emoticonModel) {
            }

            @Override
            public void onTextQuote(String path) {
                sendSelectedFiles(null, path, true);
            }

            // Photo capture answers under request code 2, and handleActivityResult reads the photo
            // from the saved file URI, not from the result intent. The permission dialog uses code
            // 1.
            public void openCamera() {
                if (PermissionUtils.isPermissionGranted(WhisperDetailActivity.this, Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(WhisperDetailActivity.this).setLockPending(false);
                    AppUtil.captureImage(WhisperDetailActivity.this, 2);
                }
                else {
                    PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(PermissionUtils.getCameraPermissionMessage(WhisperDetailActivity.this),
                            1, new String[] {Manifest.permission.CAMERA});
                    dialog.showDialog(getSupportFragmentManager());
                }
                sendBox.openAttachBoard();
            }

            @Override
            public void onMediaAdded(ArrayList<String> paths) {
                sendSelectedFiles(paths, null, false);
            }

            @Override
            public void onImageSent(Uri uri) {
            }

            @Override
            public void onSelectionChanged() {
                scrollToBottom();
            }

            // While the preview is shown, the cover view over the toolbar becomes visible, and its
            // touch listener consumes every touch so the toolbar underneath cannot be used.
            @Override
            public void onPreviewVisibility(boolean visible) {
                if (coverView != null) {
                    coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onSelectionCleared() {
            }

            @Override
            public void onPreviewHidden() {
                onPreviewVisibility(false);
            }

            @Override
            public void onPreviewCleared() {
                onPreviewVisibility(false);
            }
        };
    }

    /**
     * The three listener fields must exist before initWithViews receives them, which is why they
     * are built first.
     */
    private void initSendBox() {
        initMenuListener();
        initMenuCallback();
        initPopupListener();
        sendBox.initWithViews(getWindow().getDecorView(), this, null, false, false, bottomSheet, behindView, keyboardToolbar, keyboardView,
                menuListener, menuCallback, popupListener);
    }

    @Override
    protected void onDisconnected() {
        showStatus();
    }

    /**
     * onActivityResult answers request code 1100 by switching this screen to the thread that the
     * write screen returns.
     */
    public void openWriteScreen() {
        Intent writeIntent = new Intent(this, WhisperWriteActivity.class);
        startActivityForResult(writeIntent, 1100);
    }

    @Override
    protected void onConnected() {
        hideStatus();
    }

    public void hideStatus() {
        if (statusView != null) {
            statusView.restoreState();
        }
    }

    /**
     * Asks the server to copy an attachment, given by its file number, into the user's cloud disk,
     * and shows the blocking loader meanwhile. Both the success message and the server's own
     * failure message appear as toasts, while network errors show the generic server error. The
     * request is tagged so releaseResources can cancel it.
     */
    public void saveToClouddisk(String path) {
        ServerAddress serverInfo = SessionUtil.getServerInfo(this);
        if (serverInfo == null) return;
        if (replyPayload == null) return;

        requesting = true;
        loadingIndicator.showDefaultLoading();
        String hmailServer = SessionUtil.getHMailKey(this);
        String session = SessionUtil.getMirariaSession(this);

        Request<WebdiskSaveResponse> saveRequest = new WebdiskSaveRequest(serverInfo.getHost(), hmailServer, session,
                path, new Response.Listener<WebdiskSaveResponse>() {
            @Override
            public void onResponse(WebdiskSaveResponse response) {
                requesting = false;
                loadingIndicator.hide();
                if (response.getSuccess()) {
                    Toast.makeText(WhisperDetailActivity.this, R.string.whisper_download_save_to_clouddisk_success, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(WhisperDetailActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requesting = false;
                loadingIndicator.hide();
                Toast.makeText(WhisperDetailActivity.this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });
        saveRequest.setTag(requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(saveRequest);
    }

    /**
     * Reloads from page 1 unless another request is running. The download cache is cleared before
     * the reload replaces the rows.
     */
    public void refreshWhispers() {
        if (requesting) return;

        if (fileDownloader != null) {
            fileDownloader.clear();
        }
        page = 1;
        loadPage(true);
    }

    /**
     * Scrolls on the next main-loop pass and once more after 500 ms. removeCallbacks first drops
     * pending runs from earlier calls, so at most these two stay queued.
     */
    public void scrollToBottom() {
        timeHandler.removeCallbacks(scrollTask);
        timeHandler.post(scrollTask);
        timeHandler.postDelayed(scrollTask, 500);
    }

    void resetListPosition() {
        listView.resetPosition();
    }

    /**
     * Static and holding the activity only weakly, so a queued post never keeps a finished
     * activity reachable. It ends the list's load hook and jumps to the last row only when the
     * adapter has rows.
     */
    private static class ScrollToEndTask implements Runnable {
        private WeakReference<WhisperDetailActivity> activityRef;
        ScrollToEndTask(WhisperDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void run() {
            WhisperDetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.listView.onLoadEndHook();
                if (activity.adapter.getItemCount() > 0) {
                    activity.listView.scrollToOffset(activity.adapter.getItemCount() - 1, -1000);
                }
            }
        }
    }

    /**
     * Request code 1 is ignored entirely. Code 1100 switches to the returned thread and then
     * continues to handleActivityResult, which has no branch for it. Code 1101 (forward) only
     * marks the result changed on success. All other codes come from attachment pickers and are
     * handled in handleActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            return;
        }

        if (requestCode == 1100 && resultCode == RESULT_OK && data != null) {
            ReplyPayload replyPayload = data.getParcelableExtra("b_i_p");
            reloadWith(replyPayload);
        }
        if (requestCode == 1101) {
            if (resultCode == RESULT_OK) {
                markNeedRefresh();
            }
            return;
        }
        handleActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Stores the new payload in the intent because initList reads it from there, and then rebuilds
     * the list for that thread; a null payload changes nothing.
     */
    private void reloadWith(ReplyPayload newOne) {
        if (newOne != null) {
            markNeedRefresh();
            getIntent().putExtra("b_i_p", newOne);
            initList();
        }
    }

    /**
     * Back closes the photo, video and user popups in that order, then the keyboard panel, and
     * each of these uses up one press. Only when none was open does the screen finish, returning
     * RESULT_OK when anything changed.
     */
    @Override
    public void onBackPressed() {
        if (dismissPhotoPopup()) return;
        if (dismissVideoPopup()) return;
        if (dismissUserPopup()) return;
        if (closeKeyboardPanel()) return;
        if (resultChanged) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTheme();
    }

    /**
     * The request tag and the download cache are created before any views are wired, because
     * initList at the end starts the first request. The send box needs bottomSheet, behindView,
     * keyboardToolbar and keyboardView, and initList needs listView and titleView, so all of those
     * are looked up first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_whisper_detail);
        // A random tag unique to this activity instance, so cancelAll in releaseResources cancels
        // only this screen's requests.
        requestTag = UUID.randomUUID().toString();
        fileDownloader = new WhisperFileCache(this);

        loadingIndicator = new LoadingWidget();
        backToolbar = (Toolbar) findViewById(R.id.detail_whisper_toolbar_back);
        backToolbar.setNavigationIcon(HangulViewUtils.getDrawableFromAttr(this, R.attr.ht_ic_action_back));
        backToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitScreen();
            }
        });
        backToolbar.inflateMenu(R.menu.menu_whisper_detail);
        // The icon follows the stored HTML display preference, and it is read again after
        // toggleHtmlMode so it matches the new value.
        backToolbar.getMenu().findItem(R.id.menu_whisper_detail_switch_html).setIcon(SessionUtil.isShowWhisperHtmlContent(this) ? R.drawable.ic_whisper_menu_text : R.drawable.ic_whisper_menu_html);
        backToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_whisper_detail_write) {
                    openWriteScreen();
                }
                if (id == R.id.menu_whisper_detail_refresh) {
                    refreshWhispers();
                }
                if (id == R.id.menu_whisper_detail_switch_html) {
                    if (adapter != null) {
                        adapter.toggleHtmlMode();
                        backToolbar.getMenu().findItem(R.id.menu_whisper_detail_switch_html).setIcon(SessionUtil.isShowWhisperHtmlContent(WhisperDetailActivity.this) ? R.drawable.ic_whisper_menu_text : R.drawable.ic_whisper_menu_html);
                    }
                }
                return true;
            }
        });
        titleView = (TextView)backToolbar.findViewById(R.id.imv_title);
        loadMoreView = (TextView)findViewById(R.id.tv_load_more_whisper);
        keyboardToolbar = (Toolbar) findViewById(R.id.keyboard_tool_bar);
        statusView = findViewById(R.id.tv_status_application);
        statusView.setFinishedTask(true);

        CoordinatorLayout rootView = findViewById(R.id.whisperdetaillayout);
        loadingIndicator.bindViews(rootView, R.id.loading_bar);

        bottomSheet = rootView.findViewById(R.id.bottomsheet);
        behindView = findViewById(R.id.viewBebind);
        coverView = findViewById(R.id.viewCoverToolbar);
        coverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        sendBox = findViewById(R.id.gb_send_box);
        boolean isCloud = SessionUtil.isCloudDiskSupported(this);
        sendBox.setCloudEnabled(isCloud);
        sendBox.setNoteEnabled(false);
        sendBox.setMultiSelect(true);
        keyboardView = (KBView) findViewById(R.id.kb_view);
        mainParent = findViewById(R.id.vg_main_parent);
        initSendBox();

        behindView.setVisibility(View.GONE);
        listView = (EndlessRecycleView) findViewById(R.id.refresh_list_view);
        initLayoutWatcher((ViewGroup) getWindow().getDecorView());
        initList();
    }

    /**
     * Cancels tagged requests and any running write, then clears the download cache and sets it to
     * null, so later listener events skip their callbacks. downloadThread refers only to the most
     * recently started download, so only that thread is interrupted here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeLayoutWatcher();
        releaseResources();
        if (fileDownloader != null) {
            fileDownloader.clear();
            fileDownloader = null;
        }
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
        if (adapter != null) {
            adapter.releasePlayback();
        }
    }

    @Override
    protected void onPause() {
        if (sendBox != null) {
            sendBox.openAttachBoard();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops audio and playback and removes the window background drawable; onResume calls
     * applyTheme, which sets the background again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopAudio();
        if (adapter != null) {
            adapter.releasePlayback();
        }
        getWindow().setBackgroundDrawable(null);
    }

    public void clearStatus() {
        if (statusView != null) {
            statusView.showConnecting();
        }
    }

    /**
     * Returns true only when the keyboard view was showing and openAttachBoard was called to close
     * it, which lets onBackPressed stop there.
     */
    public boolean closeKeyboardPanel() {
        if (keyboardView != null && keyboardView.isShow()) {
            sendBox.openAttachBoard();
            return true;
        }
        return false;
    }

    /**
     * Clears requesting, cancels every volley request tagged for this screen, cancels any running
     * write upload, and resets adapter audio.
     */
    private void releaseResources() {
        requesting = false;
        RequestManager.getInstance(this).getRequestQueue().cancelAll(requestTag);
        if (writeThread != null) {
            writeThread.cancelWrite();
        }
        adapter.resetAudio();
    }

    public RosterUser findUser(String userKey) {
        return ContactProviderHelper.getInstance().queryContactByUserKey(this, userKey);
    }

    public void setQuoteText(String content) {
        sendBox.setTextQuoteMsg(content);
    }

    /**
     * Starts loading the current page. It returns false and does nothing when server info or the
     * thread payload is missing, so the load-more path can hide its label. When the user isn't
     * logged in, a token is fetched first, and its saved credentials are used for the detail
     * request; otherwise the stored session keys are used directly. The loader is shown only for
     * the first page, because later pages use the load-more label.
     */
    private boolean loadPage(boolean isFirst) {
        ServerAddress serverInfo = SessionUtil.getServerInfo(this);
        if (serverInfo == null) return false;
        if (replyPayload == null) return false;

        requesting = true;
        if (isFirst) {
            loadingIndicator.showDefaultLoading();
        }
        String hmailServer = SessionUtil.getHMailKey(this);
        String session = SessionUtil.getMirariaSession(this);
        String serverName = SessionUtil.getServerName(this);
        if (!SessionUtil.isLoggedIn(this)) {
            Request<AccountCredentials> tokenRequest = new TokenRequest(serverInfo.getHost(), serverName,
                    new Response.Listener<AccountCredentials>() {
                        @Override
                        public void onResponse(AccountCredentials response) {
                            SessionUtil.saveCredentials(WhisperDetailActivity.this, response.getPassword(), response.getAccountName());
                            loadDetail(serverInfo.getHost(), response.getAccountName(), response.getPassword());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (TextUtils.isEmpty(error.getMessage())) {
                        MessengerCenterService.startWebAutoLogin(WhisperDetailActivity.this);
                    }

                    finishLoading(false);
                    loadingIndicator.hide();
                    Toast.makeText(WhisperDetailActivity.this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                }
            });
            tokenRequest.setTag(requestTag);
            RequestManager.getInstance(this).getRequestQueue().add(tokenRequest);
        }
        else {
            loadDetail(serverInfo.getHost(), session, hmailServer);
        }
        return true;
    }

    @Override
    public void onHtmlContentClick(int position, final WhisperDetailItem item) {
        WhisperHtmlTextActivity.start(this, item, adapter.collectPhotosFrom(position, item));
    }

    /**
     * Opens the write screen, prefilled as a forward of this item, under request code 1101. A file
     * stored on a remote server that no longer exists there can be forwarded only when it was
     * already downloaded; otherwise a toast is shown and nothing opens. The file goes along as one
     * prev_files attachment with its number, cn, size and the item's number.
     */
    public void forwardMessage(WhisperDetailItem item, boolean alreadyDownloaded) {
        if (item.getFile() != null) {
            if (item.getFile().getRemote_server() && !item.getFile().getRemote_file_exist() && !alreadyDownloaded) {
                Toast.makeText(this, R.string.whisper_detail_forward_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        ArrayList<AttachmentForward> forwardAttachment = null;
        if (item.getFile() != null) {
            forwardAttachment = new ArrayList<AttachmentForward>();
            forwardAttachment.add(new AttachmentForward("prev_files", item.getFile().getFilename(), item.getFile().getFile_no(), item.getFile().getFile_cn(), true, item.getFile().getFilesize(), item.getNo()));
        }
        Intent writeIntent = new Intent(this, WhisperWriteActivity.class);
        writeIntent.putExtra("BUNDLE_EXTRA_MESSAGE_REPLY", item);
        writeIntent.putExtra("BUNDLE_EXTRA_ATTACHMENT_FORWARD", forwardAttachment);
        startActivityForResult(writeIntent, 1101);
    }

    /**
     * A null or empty list shows a warning and starts no upload.
     */
    private void sendAttachmentList(List<AttachmentFile> selectedFiles) {
        if (selectedFiles != null && selectedFiles.size() > 0) {
            uploadWrite(selectedFiles, "");
        }
        else {
            Toast.makeText(this, R.string.whisper_detail_warning_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Places a SIP call to the sender through the SIP dialer, using the account's SIP credentials
     * and the configured voice server. Without a connection it shows a network error and asks for
     * a reconnect. An empty sender dials nothing, and a false return from the dialer shows the
     * call-state error.
     */
    private void startSipCall(final String senderName, final String senderAddress, final String sender, final boolean withEnabledCamera) {
        Account session = AccountStore.findActive(this);
        if (session == null) return;
        if (!isConnected()) {
            Toast.makeText(this, R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
            connectIfNeeded();
            return;
        }
        String sipNumber = session.getSipNumber();
        String sipPassword = session.getSipPassword();
        VoiceIPServer serverInfo = SessionUtil.getVoiceIPServer(this);
        String sipIP = serverInfo.getSipIP(this);
        int sipPort = serverInfo.getSipPort();
        boolean udp = serverInfo.isUDP();

        if (!TextUtils.isEmpty(sender)) {
            SipController.clearSession();
            if (!MirariaSipActivity.startSipDialerIfRegistered(this, sipIP,
                    sipPort, senderAddress, senderName, udp, sipNumber,
                    sipPassword, sender, "", 1, withEnabledCamera, "")) {
                Toast.makeText(this, R.string.call_state_null, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests one page of the thread identified by the payload suffix. A successful response is
     * merged with the current rows on a WhisperDetailLoader. An auth failure also clears the
     * stored session keys before ending the load with the generic error toast.
     */
    private void loadDetail(String serverIp, String key, String hmailID) {
        Request<WhisperDetailModel> groupReq = new WhisperDetailRequest(serverIp, key, hmailID, replyPayload.getSuffix(), page,
                new Response.Listener<WhisperDetailModel>() {
                    @Override
                    public void onResponse(WhisperDetailModel response) {
                        WhisperDetailLoader loader = new WhisperDetailLoader(WhisperDetailActivity.this, response, adapter.getItems());
                        loader.execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof AuthFailureError) {
                            Logger2.logWarn("WhisperDetailActivity", "Un authority");
                            SessionUtil.saveSessionKeys(WhisperDetailActivity.this, "", "");
                        }
                        finishLoading(false);
                        loadingIndicator.hide();
                        Toast.makeText(WhisperDetailActivity.this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                    }
                });
        groupReq.setTag(requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(groupReq);
    }

    /**
     * Ends the load state and enables load-more only when the server reported that older rows
     * remain.
     */
    private void finishLoading(boolean hasMore) {
        requesting = false;
        hideLoadMoreView();
        listView.finishLoading();
        listView.setCanLoadMore(hasMore);
    }

    /**
     * Runs on the main thread once the loader is done. A page above 1 counts as a prepended page.
     * An empty first page shows the empty message instead of hiding the loader, and an
     * expired-session flag in the model clears the stored session keys.
     */
    private void applyLoadResult(WhisperDetailModel model, List<WhisperDetailItem> items) {
        finishLoading(model.hasRemain());
        updateList(items, (page > 1));
        if (model.isEmpty() && page <= 1) {
            loadingIndicator.showDefaultMessage();
        }
        else {
            loadingIndicator.hide();
        }
        if (model.isExpiredSession()) {
            SessionUtil.saveSessionKeys(this, "", "");
        }
    }

    /**
     * Starts from fully visible so the fade always runs, and sets the view to GONE once the 300 ms
     * fade ends.
     */
    private void hideLoadMoreView() {
        loadMoreView.setAlpha(1.0f);
        loadMoreView.setVisibility(View.VISIBLE);
        loadMoreView.animate()
                .alpha(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadMoreView.setAlpha(0.0f);
                        loadMoreView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Installs the merged rows. When an older page is prepended while the user isn't at the
     * bottom, it finds by unique id where the previously first visible row now sits, and scrolls
     * there with that row's old top offset so the content stays in place. In every other case it
     * replaces the rows and scrolls to the end.
     */
    public void updateList(List<WhisperDetailItem> items, boolean isNewPage) {
        if (adapter != null) {
            if (!listView.isAtBottom() && isNewPage) {

                int oldRow = listView.getFirstVisiblePosition(), newRow;
                View firstItem = listView.getChildAt(0);
                int diff = (firstItem == null) ? 0 : firstItem.getTop();

                WhisperDetailItem detailItem = adapter.getItem(oldRow);
                int index = -1;
                // find the new index of the first visible item
                if (items != null && detailItem != null) {
                    int myIndex = 0;
                    for (WhisperDetailItem item : items) {
                        if (item.getUnique_id().equals(detailItem.getUnique_id())) {
                            index = myIndex;
                            break;
                        }
                        myIndex++;
                    }
                }

                adapter.setItems(items, isNewPage);
                listView.onLoadStartHook();
                // The same row still sits at the same position, so no scroll is needed; e.g.
                // oldRow 2 and index 2.
                if (index == oldRow) {// position unchanged
                    listView.onLoadEndHook();
                    return;
                }
                else if (index < 0) {
                    newRow = 0;
                    if (oldRow > newRow) {
                        resetListPosition();
                        return;
                    }
                }
                else {
                    newRow = index;
                    // When the view sat at row 0 and that row moved down, the target moves back
                    // one row; e.g. oldRow 0 and index 5 scroll to row 4 with the old offset.
                    if (newRow > oldRow && newRow - 1 >= 0 && oldRow <= 0) {
                        newRow--;
                    }
                }
                int py = diff; // previous top offset of the first visible item
                listView.scrollToOffset(newRow, py);
                listView.onLoadEndHook();
            }
            else {
                adapter.setItems(items, isNewPage);
                listView.onLoadStartHook();
                scrollToBottom();
            }
        }
    }

    @Override
    public void onBucketSelected(MessageGroup group) {
        if (sendBox != null) {
            sendBox.forwardAttachment(group);
        }
    }

    /**
     * Builds the display list off the main thread and hands it to applyLoadResult. The weak
     * reference lets a finished activity be collected, and the result is dropped when the activity
     * is gone.
     */
    private static class WhisperDetailLoader extends AsyncTask<Void, Long, List<WhisperDetailItem>> {
        private WeakReference<WhisperDetailActivity> activityRef;
        private WhisperDetailModel model;
        private List<WhisperDetailItem> previousItems;
        public WhisperDetailLoader(WhisperDetailActivity activity, WhisperDetailModel model, List<WhisperDetailItem> oldItems) {
            activityRef = new WeakReference<WhisperDetailActivity>(activity);
            this.model = model;
            previousItems = oldItems;
        }
        /**
         * Reverses the server rows but keeps runs that share a unique id in their original order.
         * A row whose id differs from the current head goes to index 0, and a row matching the
         * head goes right after the earlier members of its run. E.g. A, B1, B2, C (B1 and B2
         * sharing an id) becomes C, B1, B2, A.
         */
        private List<WhisperDetailItem> reorderItems(List<WhisperDetailItem> rows) {
            List<WhisperDetailItem> list = new ArrayList<>();
            if (rows != null) {
                int index = 0; //current stack index
                for (WhisperDetailItem item : rows) {
                    if (list.size() <= 0) {
                        list.add(item);
                    }
                    else {
                        WhisperDetailItem topItem = list.get(0);
                        if (!topItem.getUnique_id().equals(item.getUnique_id())) {
                            //not equal -> the top node is different then reset index
                            index = 0;
                            list.add(index, item);
                        }
                        else {
                            index++;
                            list.add(index, item);
                        }
                    }
                }
            }
            return list;
        }
        /**
         * For later pages the reordered new rows go in front of the previous rows; page 1 uses
         * only the new rows. When the model has no rows, the list is returned without annotation:
         * the previous rows for a later page, and an empty list for page 1.
         */
        private List<WhisperDetailItem> buildItemList() {
            List<WhisperDetailItem> items = new ArrayList<>();
            WhisperDetailActivity activity = activityRef.get();
            if (activity != null) {
                boolean isNewPage = activity.page > 1;
                if (isNewPage && previousItems != null) {
                    items.addAll(previousItems);
                    if (model != null && model.getRows() != null) {
                        items.addAll(0, reorderItems(model.getRows()));
                    }
                    else {
                        return items;
                    }
                }
                else {
                    if (model != null && model.getRows() != null) {
                        items.addAll(0, reorderItems(model.getRows()));
                    }
                    else {
                        return items;
                    }
                }
                // Walks the combined list once to decide which rows show time, date and sender
                // name, starting with every flag cleared. A row shows its time when the next row
                // has a different isme value or falls in a later minute, and the last row always
                // shows it. A row from others shows the name when it comes first or follows one of
                // the user's own rows.
                WhisperDetailItem prevSplitItem = null, previousDistinct = null, prevItem = null;
                WhisperDetailItem dateSplit = null;
                Calendar now = Calendar.getInstance();
                for (WhisperDetailItem item : items) {
                    item.getPlainTextMemo();
                    //handle split time
                    item.setShowTime(false);
                    item.setShowDate(false);
                    item.setShowName(false);
                    if (dateSplit == null) {
                        dateSplit = item;
                    }
                    if (prevItem != null) {
                        if (prevItem.getIsme() != item.getIsme() || TimeUtils.isEarlierMinute(now, prevItem.getTimestamp(), item.getTimestamp())) {
                            prevItem.setShowTime(true);
                        }
                    }
                    if (item.getIsme() == 1) {
                        item.setShowName(false);
                        prevSplitItem = null;
                    }
                    else {
                        if (prevSplitItem == null) {
                            item.setShowName(true);
                            prevSplitItem = item;
                        }
                        else if (previousDistinct != null) {
                            if (item.getIsme() != previousDistinct.getIsme()) {
                                item.setShowName(true);
                                prevSplitItem = item;
                            }
                        }
                    }
                    //handle split date
                    if (items.size() > 0 && TimeUtils.isEarlierDay(now, dateSplit.getTimestamp(), item.getTimestamp())) {
                        dateSplit.setShowDate(true);
                        dateSplit.setShowName(true);
                        if (previousDistinct != null) {
                            previousDistinct.setShowTime(true);
                        }
                        dateSplit = item;
                    }
                    prevItem = item;
                    previousDistinct = prevItem;
                }
                if (dateSplit != null) {
                    dateSplit.setShowDate(true);
                    dateSplit.setShowName(true);
                }
                if (prevItem != null) {
                    prevItem.setShowTime(true);
                }
            }
            return items;
        }

        @Override
        protected List<WhisperDetailItem> doInBackground(Void... params) {
            return buildItemList();
        }
        @Override
        protected void onPostExecute(List<WhisperDetailItem> whisperDetailItems) {
            super.onPostExecute(whisperDetailItems);
            WhisperDetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.applyLoadResult(model, whisperDetailItems);
            }
        }
    }

    /**
     * Posts a reply to the thread with the payload's primary id, with optional attachments, on a
     * WhisperWriteThread. The loader shows progress only when files are attached. The thread is
     * kept in writeThread so releaseResources can cancel the upload.
     */
    private void uploadWrite(List<AttachmentFile> attachedFiles, String text) {
        ServerAddress serverInfo = SessionUtil.getServerInfo(this);
        if (serverInfo == null) return;

        requesting = true;
        boolean canShowProgress = attachedFiles != null && attachedFiles.size() > 0;
        loadingIndicator.showLoading(canShowProgress);
        String hmailServer = SessionUtil.getHMailKey(this);
        String session = SessionUtil.getMirariaSession(this);

        WhisperInsertRequest insertModel = new WhisperInsertRequest(serverInfo.getHost(), session, hmailServer,
                text, replyPayload.getPrimaryId(), attachedFiles);
        writeThread = new WhisperWriteThread(this, insertModel);
        writeThread.start();
    }

    private WhisperWriteThread writeThread;
    /**
     * Runs the multipart post. Its callbacks are posted to the main thread for every UI change,
     * and each one is skipped when the activity has been collected.
     */
    private static class WhisperWriteThread extends Thread {
        private WeakReference<WhisperDetailActivity> activityRef;
        private BaseUploadRequest request;
        private HttpPostClient client;
        WhisperWriteThread(WhisperDetailActivity activity, BaseUploadRequest insertRequest) {
            activityRef = new WeakReference<WhisperDetailActivity>(activity);
            this.request = insertRequest;
            client = new HttpPostClient(activity);
        }
        @Override
        public void run() {
            client.execute(request.getUrl(), request.getHeaders(), request.getParts(), new DownloadListener3() {
                @Override
                public void onStarted(HttpRequest2 req) {
                    final WhisperDetailActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadingIndicator.setProgress(0);
                            }
                        });
                    }
                }

                @Override
                public void onProgress(HttpRequest2 req, final long current) {
                    final WhisperDetailActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (request.getContentLength() > 0) {
                                    // Percent of the content length sent, capped at 99 while the
                                    // upload runs; e.g. 1,000 of 1,000 bytes shows 99. A length of
                                    // zero or less leaves the bar unchanged.
                                    int progress = (int) (current * 100 / request.getContentLength());
                                    if (progress >= 100) {
                                        progress = 99;
                                    }
                                    activity.loadingIndicator.setProgress(progress);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFinished(HttpRequest2 command, String jsonResponse) {
                    Logger2.logWarn("WhisperDetailActivity", jsonResponse);
                    WhisperWriteModel writeModel = null;
                    try {
                        // Malformed JSON leaves writeModel null, which is handled like a failed
                        // write.
                        writeModel = new Gson().fromJson(jsonResponse, WhisperWriteModel.class);
                    }
                    catch (JsonSyntaxException e) {
                    }
                    final WhisperDetailActivity activity = activityRef.get();
                    if (activity != null) {
                        // On success the flag is cleared first, because refreshWhispers does
                        // nothing while requesting is set.
                        if (writeModel != null && writeModel.getSuccess()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.requesting = false;
                                    activity.refreshWhispers();
                                    activity.markNeedRefresh();
                                }
                            });
                        }
                        else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.requesting = false;
                                    activity.loadingIndicator.hide();
                                    Toast.makeText(activity, R.string.whisper_write_warning, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                }

                @Override
                public void onError(int crexCode, Throwable crex) {
                    final WhisperDetailActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.requesting = false;
                                activity.loadingIndicator.hide();
                                Toast.makeText(activity, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
        void cancelWrite() {
            if (client != null) {
                client.cancel();
            }
            interrupt();
        }
    }

    @Override
    public void onFragmentReady() {

    }

    @Override
    public void onFragmentDetached() {

    }

    @Override
    public void onUserClick(RosterUser user) {
        showUserPopup(user);
    }

    /**
     * The memo follows the HTML display preference, but rows with a file use the file name
     * instead. Menu ids: 0 forwards, counting as already downloaded when a completed local path
     * exists; 1 quotes the memo with the sender's display name as a mention; 2 copies the memo to
     * the clipboard; 3 opens the downloaded file; 4 saves the file to the cloud disk; 5 deletes
     * the message.
     */
    @Override
    public void onMenuItemClick(WhisperDetailItem item, int menuId) {
        //make text
        String memo;
        if (SessionUtil.isShowWhisperHtmlContent(this)) {
            memo = item.getMemo();
        }
        else {
            memo = item.getPlainTextMemo();
        }

        if (item.getFile() != null) {
            memo = item.getFile().getFilename();
        }

        switch (menuId) {
            case 0:
                String downloadPath = item.getFile() != null ? WhisperChatAdapter.getCompleteDownloadPath(this, item) : "";
                forwardMessage(item, !TextUtils.isEmpty(downloadPath));
                break;
            case 1:
                RosterUser user = findUser(item.getUserKey(this));
                memo = user != null ? FeatureUtils.formatMention(user.getDisplayName(this), memo) : memo;
                setQuoteText(memo);
                break;
            case 2:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.empty_string), memo);
                clipboard.setPrimaryClip(clip);
                break;
            case 3:
                String itemPath = null;
                String fileName = null;
                if (item.getFile() != null) {
                    itemPath = WhisperChatAdapter.getCompleteDownloadPath(this, item);
                    fileName = item.getFile().getFilename();
                    fileName = fileName != null ? fileName : "";
                }
                if (!TextUtils.isEmpty(itemPath)) {
                    openFileInApp(itemPath, fileName);
                }
                break;
            case 4:
                saveToClouddisk(item.getFile().getFile_no());
                break;
            case 5:
                deleteMessage(item);
                break;
        }
    }

    @Override
    public void onItemPreview(WhisperDetailItem item, boolean canSave) {
        forwardMessage(item, canSave);
    }

    /**
     * Handles the contact card menu. Ids 1 and 2 call addOrRemoveFavourite, except when the item
     * is pinned and its count is 1. Id 5 composes mail, 12 adds the person as a device contact, 7
     * and 6 dial using name and nickname, and 8 and 9 place audio and video SIP calls. Each call
     * action checks its permissions first and otherwise shows a permission dialog with its own
     * request code.
     */
    @Override
    public void onContactAction(int menuId, UserParcel item) {
        if (item == null) {
            return;
        }
        if (menuId == 1) {
            if (item.isPinned() && item.getCount() == 1) {
                return;
            }
            MessengerCenterService.addOrRemoveFavourite(this, item.getKey(), item.isPinned(), true);
        }
        else if (menuId == 2) {
            if (item.isPinned() && item.getCount() == 1) {
                return;
            }
            MessengerCenterService.addOrRemoveFavourite(this, item.getKey(), item.isPinned(), false);
        }
        else if (menuId == 5) {
            AppUtil.composeEmail(this, item.getEmail(), getString(R.string.application_not_found_error));
        }
        else if (menuId == 12) {
            showSenderInfo(item);
        }
        else if (menuId == 7) {
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                AppUtil.dial(this, item.getName(), getString(R.string.intent_phone_call_error));
            }
            else {
                item.getName();
                PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(PermissionUtils.getCallPhonePermissionMessage(this),
                        4, new String[] {Manifest.permission.CALL_PHONE});
                dialog.showDialog(getSupportFragmentManager());
            }
        }
        else if (menuId == 6) {
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                AppUtil.dial(this, item.getNickname(), getString(R.string.intent_phone_call_error));
            }
            else {
                item.getNickname();
                PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(PermissionUtils.getCallPhonePermissionMessage(this),
                        4, new String[] {Manifest.permission.CALL_PHONE});
                dialog.showDialog(getSupportFragmentManager());
            }
        }
        else if (menuId == 8) {
            //audio
            if (PermissionUtils.arePermissionsGranted(this, PermissionUtils.ADV_PERMISSION)) {
                startSipCall(item.getDescription(), item.getKey(), item.getTitle(), false);
            }
            else {
                PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(this),
                        5, PermissionUtils.ADV_PERMISSION);
                dialog.showDialog(getSupportFragmentManager());
            }
        }
        else if (menuId == 9) {
            //video
            if (PermissionUtils.arePermissionsGranted(this, PermissionUtils.AV_PERMISSIONS)) {
                startSipCall(item.getDescription(), item.getKey(), item.getTitle(), true);
            }
            else {
                PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(this),
                        6, PermissionUtils.AV_PERMISSIONS);
                dialog.showDialog(getSupportFragmentManager());
            }
        }
    }

    public void showSenderInfo(UserParcel user) {
        AppUtil.addContact(this, user.getName(), user.getNickname(), user.getName(), user.getEmail());
    }

    /**
     * Turns picker results into attachments and returns early when resultCode is 0 (cancelled).
     * Codes 2 and 7 read the saved capture file, as a plain file and a type-2 voice file. Code 3
     * uses the returned URI, codes 4, 5 and 8 read a files list, code 6 reads the saved result's
     * name, and code 10 builds webdisk attachments. Everything collected is uploaded as one write.
     */
    private void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        List<AttachmentFile> selectedFiles = new Vector<AttachmentFile>();
        if (requestCode == 2 || requestCode == 7) {
            if (resultCode == 0) {
                return; //cancel
            }
            String filePath = FileUtils.getPathFromUri(activity, AppUtil.getSavedFileUri(activity));
            if (requestCode == 2) {
                selectedFiles.add(new AttachmentFile("file", new File(filePath)));
            }
            else {
                selectedFiles.add(new AttachmentFile("hanbirovoice", new File(filePath), 2));
            }
        }
        else if (requestCode == 3) {
            if (resultCode == 0) {
                return; //cancel
            }
            String filePath = FileUtils.getPathFromUri(activity, data.getData());
            selectedFiles.add(new AttachmentFile("file", new File(filePath)));
        }
        else if (requestCode == 4 || requestCode == 5) {
            if (resultCode == 0) {
                return; //cancel
            }
            List<String> files = data.getExtras().getStringArrayList("files");
            for (String item :files) {
                String filePath = FileUtils.getPathFromUriString(activity, item);
                selectedFiles.add(new AttachmentFile("file", new File(filePath)));
            }
        }
        else if (requestCode == 6) {
            if (resultCode == 0) {
                return; //cancel
            }
            SaveResult saveResult = data.getParcelableExtra("r");
            String path = saveResult.getName();
            String filePath = FileUtils.getPathFromUriString(activity, path);
            selectedFiles.add(new AttachmentFile("file", new File(filePath)));
        }
        else if (requestCode == 8) {
            if (resultCode == 0) {
                return; //cancel
            }
            List<String> files = data.getExtras().getStringArrayList("files");
            for (String item :files) {
                String filePath = FileUtils.getPathFromUriString(activity, item);
                selectedFiles.add(new AttachmentFile("file", new File(filePath)));
            }
        }
        else if (requestCode == 10) {
            if (resultCode == 0) {
                return; //cancel
            }
            for (ContactRecord item : CloudDiskFileExplorer.getResultFiles(data)) {
                ClouddiskAttachmentFile cloudDiskFile = new ClouddiskAttachmentFile("webdisk", item.getPhone(), item.getName(), item.getEmail(), item.getTimestamp(), item.getAddress());
                selectedFiles.add(cloudDiskFile);
            }
        }
        if (selectedFiles.size() > 0) {
            sendAttachments(selectedFiles);
        }
    }

    public void sendAttachments(List<AttachmentFile> selectedFiles) {
        sendAttachmentList(selectedFiles);
    }

    /**
     * Voice mode sends the single voice path as a type-2 voice attachment; otherwise every path
     * becomes a plain file attachment.
     */
    private void sendSelectedFiles(ArrayList<String> paths, String voicePath, boolean isVoice) {
        List<AttachmentFile> selectedFiles = new Vector<AttachmentFile>();
        if (isVoice) {
            String filePath = FileUtils.getPathFromUriString(WhisperDetailActivity.this, voicePath);
            selectedFiles.add(new AttachmentFile("hanbirovoice", new File(filePath), 2));
        }
        else {
            for (String item : paths) {
                String filePath = FileUtils.getPathFromUriString(WhisperDetailActivity.this, item);
                selectedFiles.add(new AttachmentFile("file", new File(filePath)));
            }
        }
        if (selectedFiles.size() > 0) {
            sendAttachments(selectedFiles);
        }
    }

    /**
     * Deletes one message by unique id and tells the server whether it was the user's own. On
     * success the row is removed locally without a reload, and the empty message appears when no
     * rows remain.
     */
    private void deleteMessage(final WhisperDetailItem item) {
        ServerAddress serverInfo = SessionUtil.getServerInfo(this);
        if (serverInfo == null) return;
        if (replyPayload == null) return;

        requesting = true;
        loadingIndicator.showDefaultLoading();

        String hmailServer = SessionUtil.getHMailKey(this);
        String session = SessionUtil.getMirariaSession(this);
        Request<WhisperResultResponse> deleteRequest = new WhisperDeleteRequest(serverInfo.getHost(), hmailServer, session,
                item.getIsme() == 1, item.getUnique_id(),
                new Response.Listener<WhisperResultResponse>() {
                    @Override
                    public void onResponse(WhisperResultResponse response) {
                        requesting = false;
                        loadingIndicator.hide();
                        if (response.isSuccess()) {
                            adapter.removeItem(item);
                            if (adapter.getItems().size() <= 0) {
                                loadingIndicator.showDefaultMessage();
                            }
                            Toast.makeText(WhisperDetailActivity.this, R.string.whisper_delete_success, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(WhisperDetailActivity.this, response.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requesting = false;
                loadingIndicator.hide();
                Toast.makeText(WhisperDetailActivity.this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });
        deleteRequest.setTag(requestTag);
        RequestManager.getInstance(this).getRequestQueue().add(deleteRequest);
    }

    /**
     * A missing file is ignored. The open result returns under request code 101, for which
     * handleActivityResult has no branch, so nothing is sent.
     */
    private void openFileInApp(String path, String fileName) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        AppUtil.openFile(this, file, fileName, 101, getString(R.string.application_not_found_error));
    }

    /**
     * The keyboard panel is closed first so that onBackPressed isn't stopped by closeKeyboardPanel
     * and goes on to the popup and finish steps.
     */
    private void exitScreen() {
        closeKeyboardPanel();
        onBackPressed();
    }

    /**
     * True only for a non-negative position inside the currently visible range.
     */
    @Override
    public boolean isPositionVisible(int position) {
        if (listView == null) return false;
        if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
            if (position >= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder findViewHolder(int position) {
        return listView.findViewHolderAt(position);
    }

    /**
     * Closes the item's downloader and deletes the partly written file, but only while the cache
     * still holds the item, and only when the file's canonical path lies inside the download
     * directory.
     */
    @Override
    public void cancelDownload(int index, WhisperDetailItem item) {
        if (fileDownloader != null && fileDownloader.contains(item)) {
            fileDownloader.close(item);
            // E.g. file number 42 and name a.pdf give <download dir>/42_a.pdf.
            String completePath = String.format(Locale.ENGLISH, "%s/%s", FileStorage.getDownloadDir(this), item.getFile().getFile_no()+"_"+item.getFile().getFilename());
            File file = new File(completePath);
            if(file.exists() && isInsideDirectory(new File(String.valueOf(FileStorage.getDownloadDir(this))), file)) {
                file.delete();
            }
        }
    }

    /**
     * Compares canonical paths, which resolves dot segments and symbolic links. The directory gets
     * a trailing separator so that a sibling such as /data/dl2/x does not match /data/dl. An IO
     * error while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts at most one download per item: the cache entry is put before the thread starts, so a
     * second request for the same item finds it and does nothing. Progress goes through
     * downloadCallback.
     */
    @Override
    public void startDownload(int index, WhisperDetailItem item, DownloadProgressCallback callback) {
        if (!fileDownloader.contains(item)) {
            ServerAddress serverInfo = SessionUtil.getServerInfo(this);
            if (serverInfo == null) return;
            String destinationPath = item.getDownloadDestinationPath(this);
            String hmailServer = SessionUtil.getHMailKey(this);
            String session = SessionUtil.getMirariaSession(this);
            String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/download/id/%s/cn/%s/?bigdata_enabled=%s",
                    "https://", serverInfo.getHost(), item.getFile().getFile_no(), item.getFile().getFile_cn(), "true");

            HttpDownloader downloader = new HttpDownloader(this);
            // Must be put before the thread starts, because the task's run looks the downloader up
            // in this cache and exits when none is found.
            fileDownloader.put(item, downloader);
            startDownloadThread(index, item, url, hmailServer, session, destinationPath, downloadCallback);
        }
    }

    private void startDownloadThread(int position, WhisperDetailItem item, String url,
                                     String hmailID, String session, String destination, DownloadProgressCallback callback) {
        downloadThread = new Thread(new WhisperDetailActivity$DownloadTask(this, item, url, session, hmailID, destination, callback, position));
        downloadThread.start();
    }

    /**
     * Called on the download worker thread with the row position and the item's cache key, so
     * implementations must move view work to the main thread.
     */
    public interface DownloadProgressCallback {
        void onError(int index, String fileID);
        void onStarted(int index, String fileID);
        void onProgress(int index, String fileID, int progress);
        void onComplete(int index, String fileID, File savedFile);
    }

    /**
     * onStarted and onProgress look up the row's holder on the worker thread and post the bar
     * update to the main thread; rows that are not laid out get no update. onProgress also stores
     * the value on the adapter item through setProcess. onError and onComplete go straight to the
     * adapter.
     */
    private DownloadProgressCallback downloadCallback = new DownloadProgressCallback () {
        @Override
        public void onError(final int index, String fileID) {
            adapter.onDownloadError(index);
        }

        @Override
        public void onStarted(final int index, String fileID) {
            final RecyclerView.ViewHolder holder = findViewHolder(index);
            if (holder != null) {
                if (holder instanceof VideoMessageViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((VideoMessageViewHolder) holder).videoProgress.setProgress(0);
                        }
                    });
                }
                else if (holder instanceof VideoMediaViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((VideoMediaViewHolder) holder).videoProgress.setProgress(0);
                        }
                    });
                }
                else if (holder instanceof WpFileChatViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((WpFileChatViewHolder) holder).fileProgress.setProgress(0);
                        }
                    });
                }
                else if (holder instanceof WpFileItemViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((WpFileItemViewHolder) holder).fileProgress.setProgress(0);
                        }
                    });
                }
                else if (holder instanceof UserRecordViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((UserRecordViewHolder) holder).progress.setProgress(0);
                        }
                    });
                }
                else if (holder instanceof RecordViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((RecordViewHolder) holder).progress.setProgress(0);
                        }
                    });
                }
            }
        }

        @Override
        public void onProgress(final int index, String fileID, final int progress) {
            final RecyclerView.ViewHolder holder = findViewHolder(index);
            if (holder != null) {
                if (holder instanceof VideoMessageViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.getItem(index).setProcess(progress);
                            ((VideoMessageViewHolder) holder).videoProgress.setProgress(progress);
                        }
                    });
                }
                else if (holder instanceof VideoMediaViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.getItem(index).setProcess(progress);
                            ((VideoMediaViewHolder) holder).videoProgress.setProgress(progress);
                        }
                    });
                }
                else if (holder instanceof WpFileChatViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.getItem(index).setProcess(progress);
                            ((WpFileChatViewHolder) holder).fileProgress.setProgress(progress);
                        }
                    });
                }
                else if (holder instanceof WpFileItemViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.getItem(index).setProcess(progress);
                            ((WpFileItemViewHolder) holder).fileProgress.setProgress(progress);
                        }
                    });
                }
                else if (holder instanceof UserRecordViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.getItem(index).setProcess(progress);
                            ((UserRecordViewHolder) holder).progress.setProgress(progress);
                        }
                    });
                }
                else if (holder instanceof RecordViewHolder) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.getItem(index).setProcess(progress);
                            ((RecordViewHolder) holder).progress.setProgress(progress);
                        }
                    });
                }
            }
        }

        @Override
        public void onComplete(final int position, String fileID, File savedFile) {
            adapter.onDownloadComplete(position, savedFile);
        }
    };
}
