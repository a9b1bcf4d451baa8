/*
 * Shows one whisper thread as a scrolling list and lets the user reply with text or attachments.
 * In onActivityCreated the fragment takes a pending ReplyPayload from HomeActivity or reads it
 * from its arguments. loadWhispers then fetches page 1 over a Volley queue; when the session is
 * not logged in it first swaps a token for credentials. requestWhisperList feeds the rows through
 * appendItems into WhisperChatAdapter. Replies from the chat menu reach postWhisper, which uploads
 * on a WhisperWriteThread and reloads on success. The shared isLoading flag gates refresh, reload
 * and the write screen, and requestTag lets cancelRequests drop this fragment's requests in
 * onDestroy.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailModel;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperWriteModel;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.WhisperFileCache;
import com.miraria.globalmessenger.ui.component.BitmapBackgroundLayout;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.endlesslistview.HeightCachingListView;
import com.garteno.lib.widget.popupmenuchat.KBMenuChat;
import com.garteno.lib.widget.popupmenuchat.KBView;
import com.garteno.lib.widget.popupmenuchat.emoj.IEmoj;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import app.messenger.AuthSession;
import app.messenger.AccountCredentials;
import app.messenger.AccountStore;
import com.android.volley.AuthFailureError;
import app.messenger.BaseUploadRequest;
import app.messenger.ChatThemeManager;
import app.messenger.HttpDownloader;
import app.messenger.HttpPostClient;
import app.messenger.HttpRequest2;
import app.messenger.DownloadListener3;
import app.messenger.KeyboardObserver;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ReplyPayload;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;
import app.messenger.WhisperChatAdapter;
import app.messenger.WhisperDetailRequest;
import app.messenger.WhisperInsertRequest;

/**
 * Receives chat events and item actions from WhisperChatAdapter. The rows live in a ListView, so
 * the RecyclerView lookups below return null or false.
 */
public class WhisperDetailFragment extends BaseWhisperFragment implements WhisperChatAdapter.ChatEventListener, WhisperChatAdapter.ItemActionListener
{
    /**
     * One-based page index sent with WhisperDetailRequest. Every load in this class first resets
     * it to 1. A value above 1 makes requestWhisperList append the rows instead of replacing them.
     */
    private int page = 1;

    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that builds the
     * fragment. scrollToBottom posts its delayed scrolls here.
     */
    private Handler handler = new Handler();

    /**
     * Identifies the thread being shown. loadWhispers returns false while it is null.
     * requestWhisperList reads its composite key, and postWhisper reads its primary id.
     */
    private ReplyPayload whisperParams;

    /**
     * Set to a random UUID in onCreate and attached to every Volley request. cancelAll(requestTag)
     * in cancelRequests then drops only this instance's requests.
     */
    private String requestTag;

    /**
     * When set, its bitmap is recycled in onDestroy.
     */
    private BitmapBackgroundLayout dialogManager;

    /**
     * Navigation toolbar with the back arrow and the write menu. sheetListener swaps it with
     * keyboardToolbar as the bottom sheet moves.
     */
    private Toolbar backToolbar;

    /**
     * Toolbar shown only while the bottom sheet is half expanded.
     */
    private Toolbar keyboardToolbar;

    private SwipeRefreshLayout swipeRefresh;

    private HeightCachingListView listView;

    private WhisperChatAdapter whisperAdapter;

    /**
     * Input box for text, media, camera, cloud and file picks. It is configured in onCreateView
     * and reports back through chatListener.
     */
    private KBMenuChat chatMenu;

    /**
     * Built in setupKeyboardVisibility. It has to exist before chatMenu.initWithViews receives it.
     */
    private KBMenuChat.SheetListener sheetListener;

    /**
     * Built in setupChatMenuCallbacks. Like sheetListener, it is handed to initWithViews, so it
     * must be created first.
     */
    private KBMenuChat.ChatListener chatListener;

    /**
     * When set, it is interrupted and cleared in onDestroy.
     */
    private Thread scrollThread;

    /**
     * Tracks whether the soft keyboard is open, as reported by keyboardListener.
     */
    private boolean keyboardShown;

    /**
     * Maps detail items to their downloaders. It is created in onCreate, then cleared and set to
     * null in onDestroy, which is why cancelDownload checks it for null.
     */
    private WhisperFileCache fileCache;

    /**
     * Layer behind the bottom sheet. It is passed to the chat menu and then hidden at once.
     */
    private View behindView;

    /**
     * The task is static and holds the fragment weakly, so a pending delayed post does not keep a
     * destroyed fragment alive. With 12 rows it selects index 11. With 0 rows it does nothing,
     * which avoids setSelection(-1).
     */
    private static class ScrollToBottomTask implements Runnable {
        private WeakReference<WhisperDetailFragment> fragment;

        ScrollToBottomTask(WhisperDetailFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            WhisperDetailFragment fragment = this.fragment.get();
            if (fragment != null) {
                if (fragment.listView.getCount() > 0) {
                    fragment.listView.setSelection(fragment.listView.getCount() - 1);
                }
            }
        }
    }

    /**
     * A single shared instance. Each scrollToBottom call posts it again rather than creating a new
     * task.
     */
    private Runnable scrollRunnable = new ScrollToBottomTask(this);

    /**
     * Must be implemented by the host activity, because onAttach casts the activity to this type.
     * A host that does not implement it fails with a ClassCastException.
     */
    public interface WhisperDetailCallback extends app.messenger.WhisperItemListener {
        void openWriteScreen();

        void closeDetail();

        void onResumeFromWrite();

        void onItemPreview(WhisperDetailItem item, boolean reply);

        void onUserClick(RosterUser user);
    }

    /**
     * Set in onAttach and cleared in onDetach. Every use checks it for null, so callbacks arriving
     * after detach are dropped.
     */
    private WhisperDetailCallback hostCallback;

    /**
     * Wraps the payload under the key "b_i_p". onActivityCreated reads the same key, and
     * saveArguments overwrites it.
     */
    private static Bundle createArguments(ReplyPayload bundle) {
        Bundle args = new Bundle();
        args.putParcelable("b_i_p", bundle);
        return args;
    }


    /**
     * The parameters arrive as (bgKey, fileKey, message, imageUrl), but ReplyPayload takes (bgKey,
     * message, imageUrl, fileKey). Keep this mapping if either signature changes.
     */
    public static WhisperDetailFragment newInstance(String bgKey, String fileKey, String message, String imageUrl) {
        ReplyPayload payload = new ReplyPayload(bgKey, message, imageUrl, fileKey);
        return newInstance(createArguments(payload));
    }

    public static WhisperDetailFragment newInstance(ReplyPayload whisper) {
        return newInstance(createArguments(whisper));
    }

    /**
     * With null args the fragment has no arguments bundle. saveArguments can then store nothing,
     * whisperParams stays null and loadWhispers returns false.
     */
    public static WhisperDetailFragment newInstance(Bundle args) {
        WhisperDetailFragment result = new WhisperDetailFragment();
        if (args != null) {
            result.setArguments(args);
        }
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fixes the host contract described on WhisperDetailCallback.
        this.hostCallback = (WhisperDetailCallback) activity;
    }

    public RecyclerView.ViewHolder getViewHolder(int position) {
        return null;
    }

    /**
     * Reports no position as visible to the adapter.
     */
    @Override
    public boolean isPositionVisible(int position) {
        return false;
    }

    /** This list is a ListView, so it has no RecyclerView holders to hand out. */
    @Override
    public RecyclerView.ViewHolder findViewHolder(int position) {
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback keeps late responses from calling into an activity that has gone.
        this.hostCallback = null;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A fresh tag per instance keeps cancelAll from touching requests made by other fragments
        // that share the RequestQueue.
        this.requestTag = UUID.randomUUID().toString();
        // Created here, before any view exists, so startDownload and cancelDownload can use it
        // once the list is shown.
        this.fileCache = new WhisperFileCache(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout and wires the toolbars, chat menu, list and keyboard observer. The
        // views found here are the ones sheetListener and chatListener later touch.
        final View contentView = inflater.inflate(R.layout.fragment_whisper_detail, container, false);

        this.backToolbar = (Toolbar) contentView
                .findViewById(R.id.detail_whisper_toolbar_back);
        backToolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(getActivity(), R.attr.ht_ic_action_back));
        backToolbar
                .setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (WhisperDetailFragment.this.hostCallback != null) {
                            // Hide keyboard if opened, then go back to previous page
                            chatMenu.hideKeyboard(getActivity());
                            WhisperDetailFragment.this.hostCallback.closeDetail();
                        }

                    }
                });
        // The write item goes through openWrite, which ignores the tap while a load or upload is
        // running.
        backToolbar.inflateMenu(R.menu.menu_whisper_detail);
        backToolbar
                .setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_whisper_detail_write) {
                            WhisperDetailFragment.this.openWrite();
                        }
                        // Returns true for every item, so all menu clicks count as handled here.
                        return true;
                    }
                });

        keyboardToolbar = (Toolbar) contentView.findViewById(R.id.keyboard_tool_bar);

        final CoordinatorLayout clayout = (CoordinatorLayout) contentView.findViewById(R.id.whisperdetaillayout);
        final FrameLayout bottomSheet = (FrameLayout) clayout.findViewById(com.miraria.bravotalk.R.id.bottomsheet);
        behindView = contentView.findViewById(com.miraria.bravotalk.R.id.viewBebind);

        // loadingWidget comes from the base class. Binding it here lets loadWhispers and
        // postWhisper show or hide the loading bar.
        loadingWidget.bindViews(contentView, R.id.loading_bar);

        chatMenu = (KBMenuChat) contentView.findViewById(R.id.gb_send_box);
        boolean cloudDiskSupported = SessionUtil.isCloudDiskSupported(getContext());
        chatMenu.setCloudEnabled(cloudDiskSupported);
        chatMenu.setNoteEnabled(false);
        chatMenu.setMultiSelect(true);

        final KBView kbMenu = contentView.findViewById(R.id.kb_view);

        // Must run before initWithViews, because it creates sheetListener and chatListener.
        // Otherwise both would be passed as null.
        setupChatMenu();
        chatMenu.initWithViews(getActivity().getWindow().getDecorView(), getActivity(), null, false, false,
                bottomSheet, behindView, keyboardToolbar, kbMenu, sheetListener, chatListener, null);
        // Hidden after initWithViews, so the chat menu starts with its rear layer out of sight.
        behindView.setVisibility(View.GONE);


        swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
        listView = (HeightCachingListView) contentView.findViewById(R.id.refresh_list_view);

        // registerKeyboardObserver removes any earlier observer first, so recreating the view does
        // not stack listeners.
        registerKeyboardObserver((ViewGroup) contentView);
        return contentView;
    }

    /**
     * Chooses the toolbar background from the default chat theme wallpaper sized to the display.
     * No drawable, or a flat ColorDrawable equal to theme_color_special, gives the special toolbar
     * color. Any other drawable gives the bordered toolbar background. The drawable, even null,
     * then becomes the root view's background.
     */
    private void applyWallpaper() {
        int color = ContextCompat.getColor(getActivity(), R.color.theme_color_special);
        Point size = HangulViewUtils.getDisplaySize(getActivity());
        final ThemeItemValue itemValue = ChatThemeManager.getInstance().getChatThemeItemValue(getActivity(), "THEME_ID_DEFAULT");
        Drawable drawable = ChatThemeManager.getInstance().getWallpaperBackgroundDrawable(getActivity(), itemValue, size.x, size.y);
        if (drawable != null) {
            if (drawable instanceof ColorDrawable && ((ColorDrawable) drawable).getColor() == color) {
                if (backToolbar != null) {
                    backToolbar.setBackgroundResource(R.color.theme_color_toolbar_special);
                }
            } else {
                if (backToolbar != null) {
                    backToolbar.setBackgroundResource(R.drawable.bg_chat_toolbar_border_color);
                }
            }
        } else {
            if (backToolbar != null) {
                backToolbar.setBackgroundResource(R.color.theme_color_toolbar_special);
            }
        }
        getView().setBackgroundDrawable(drawable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the wallpaper because the display size used for it changes on rotation.
        applyWallpaper();
    }

    /**
     * Builds both listeners and applies the cloud, note and multi-select options before
     * onCreateView hands the listeners to initWithViews.
     */
    private void setupChatMenu() {
        setupKeyboardVisibility();
        setupChatMenuCallbacks();
        boolean cloudDiskSupported = SessionUtil.isCloudDiskSupported(getContext());
        chatMenu.setCloudEnabled(cloudDiskSupported);
        chatMenu.setNoteEnabled(false);
        chatMenu.setMultiSelect(true);
    }

    private void setupKeyboardVisibility() {
        // Half expanded shows the keyboard toolbar and hides the back toolbar. Hidden or fully
        // expanded shows the back toolbar instead.
        sheetListener = new KBMenuChat.SheetListener() {
            @Override
            public void onSheetHidden() {
                backToolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onSheetHalfExpanded() {
                backToolbar.setVisibility(View.GONE);
                keyboardToolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSheetExpanded() {
                backToolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Take pending whisper params from the activity, if any, and store them in the arguments
        HomeActivity activity = (HomeActivity) getActivity();
        ReplyPayload liveParams = activity.getWhisperInfo();
        activity.setWhisperInfo(null);
        if (liveParams != null) {
            // Storing the params in the arguments lets a recreated fragment read them back from
            // its saved arguments.
            saveArguments(liveParams);
        }

        Bundle args = getArguments();
        if (args != null) {
            // With no arguments whisperParams stays null, and loadWhispers then sends nothing.
            this.whisperParams = args.getParcelable("b_i_p");
        }

        whisperAdapter = new WhisperChatAdapter(getActivity(), GlideHelper.getGlideRequests(this), null);
        whisperAdapter.setEventListener(this);
        whisperAdapter.setActionListener(this);

        listView.setAdapter(null);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh gesture during a load only stops the spinner. Otherwise page 1 reloads
                // without the full loading overlay.
                if (isLoading) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    page = 1;
                    loadWhispers(false);
                }
            }
        });

        listView.setOnMyScrollListener(new HeightCachingListView.ScrollListener() {
        });

        // Load-more starts off. onLoadFinished switches it on or off based on the server's
        // hasRemain flag.
        listView.setCanLoadMore(false);
        listView.setOnLoadMoreListener(new HeightCachingListView.LoadMoreCallback() {
            @Override
            public void onLoadMore() {
                swipeRefresh.setRefreshing(false);
            }
        });

        // Pull-to-refresh starts disabled, so the refresh listener above fires only if something
        // enables it again.
        swipeRefresh.setEnabled(false);
        page = 1;
        // The first load shows the loading indicator. The scroll is posted 100 ms later so it
        // lands on whatever rows exist by then.
        loadWhispers(true);
        scrollToBottom();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Invalidating the options menu on pause and resume makes the activity rebuild its menu
        // for whichever screen is in front.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();

        // Only when attached: the keyboard is hidden and the host is told the user returned, then
        // the wallpaper is reapplied.
        if (WhisperDetailFragment.this.hostCallback != null) {
            // Hide keyboard if opened
            chatMenu.hideKeyboard(getActivity());
            WhisperDetailFragment.this.hostCallback.onResumeFromWrite();
        }
        applyWallpaper();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any playing audio once the screen is no longer visible.
        whisperAdapter.stopAudio();
    }

    /**
     * @param fromItself whether to show the loading indicator
     * @return true if requesting to send the http request, false otherwise
     */
    private boolean loadWhispers(boolean fromItself) {
        ServerAddress info = SessionUtil.getServerInfo(getActivity());
        if (info == null) {
            return false;
        }

        if (whisperParams == null) {
            return false;
        }
        isLoading = true;
        if (fromItself) {
            loadingWidget.showDefaultLoading();
        }
        String hmailKey = SessionUtil.getHMailKey(getActivity());
        String session = SessionUtil.getMirariaSession(getActivity());
        String sessionKey = SessionUtil.getUserToken(getActivity());

        // When logged out, a TokenRequest first fetches credentials and saves them. The list is
        // then requested with the account name and password in the slots that normally take the
        // session and hmail key.
        if (!SessionUtil.isLoggedIn(getActivity())) {
            Request<AccountCredentials> request = new TokenRequest(info.getHost(), sessionKey, new Response.Listener<AccountCredentials>() {
                @Override
                public void onResponse(AccountCredentials item) {
                    SessionUtil.saveCredentials(getActivity(), item.getPassword(), item.getAccountName());
                    requestWhisperList(info.getHost(), item.getAccountName(), item.getPassword());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // An error with no message also starts the web auto-login. Every error ends
                    // the load, hides the loader and shows a server-error toast.
                    if (TextUtils.isEmpty(e.getMessage())) {
                        MessengerCenterService.startWebAutoLogin(getActivity());
                    }
                    WhisperDetailFragment.this.onLoadFinished(false);
                    WhisperDetailFragment.this.loadingWidget.hide();
                    Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                }
            });
            // Tagged so cancelRequests can drop it along with the list request.
            request.setTag(requestTag);
            RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
        } else {
            requestWhisperList(info.getHost(), session, hmailKey);
        }
        return true;
    }

    /**
     * Posting with a 100 ms delay lets the list lay out newly set rows before the last one is
     * selected. Repeated calls queue repeated runs.
     */
    public void scrollToBottom() {
        handler.postDelayed(scrollRunnable, 100L);
    }

    public void openWrite() {
        // Ignored while loading, so the write screen cannot open during a fetch or an upload.
        if (isLoading) {
            return;
        }

        WhisperDetailCallback callback = hostCallback;
        if (callback == null) {
            return;
        }

        callback.openWriteScreen();
    }

    public void refreshAdapter() {
        if (whisperAdapter != null) {
            whisperAdapter.refreshItems();
        }
    }

    /**
     * Public entry for a full reload with the loading indicator. It returns at once while
     * isLoading is true, which covers both list loads and uploads.
     */
    public void reload() {
        if (isLoading) {
            return;
        }

        // load the first page again
        page = 1;
        loadWhispers(true);
    }

    /**
     * Runs the blocking multipart upload off the main thread and holds the fragment weakly. Its
     * callbacks move back to the UI thread through runOnUiThread. The HttpPostClient is built in
     * the constructor, on the caller's thread.
     */
    private static class WhisperWriteThread extends Thread {
        private WeakReference<WhisperDetailFragment> fragment;

        private BaseUploadRequest request;

        private HttpPostClient httpClient;

        WhisperWriteThread(WhisperDetailFragment fragment, BaseUploadRequest request) {
            this.fragment = new WeakReference<>(fragment);
            this.request = request;
            this.httpClient = new HttpPostClient(fragment.getActivity());
        }

        @Override
        public void run() {
            httpClient.execute(this.request.getUrl(),
                    this.request.getHeaders(),
                    this.request.getParts(),
                    new DownloadListener3() {
                        @Override
                        public void onStarted(HttpRequest2 task) {
                        }

                        @Override
                        public void onProgress(HttpRequest2 task, long data) {
                        }

                        @Override
                        public void onFinished(HttpRequest2 task, String strData) {
                            Logger2.logDebug("WhisperDetailFragment", strData);

                            WhisperWriteModel writeModel = null;
                            try {
                                // A malformed body leaves writeModel null, which the code below
                                // treats as a failed write.
                                writeModel = new Gson().fromJson(strData, WhisperWriteModel.class);
                            } catch (JsonSyntaxException e) {
                            }

                            final WhisperDetailFragment fragment = WhisperWriteThread.this.fragment.get();
                            // If the fragment has been collected, the result is dropped silently.
                            if (fragment == null) {
                                return;
                            }

                            final WhisperWriteModel result = writeModel;
                            if (fragment.getActivity() != null) {
                                if (result != null && result.getSuccess()) {
                                    fragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // isLoading must be cleared before reload, since
                                            // reload returns at once while it is true. The new
                                            // reply would then never appear.
                                            fragment.isLoading = false;
                                            fragment.reload();
                                            // Also reloads the thread list in the host, so its
                                            // summary reflects the new reply.
                                            fragment.refreshWhisperList();
                                        }
                                    });
                                } else {
                                    fragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.isLoading = false;
                                            fragment.loadingWidget.hide();
                                            Toast.makeText(fragment.getActivity(), R.string.whisper_write_warning, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, Throwable e) {
                            final WhisperDetailFragment fragment = WhisperWriteThread.this.fragment.get();
                            if (fragment == null) {
                                return;
                            }

                            if (fragment.getActivity() != null) {
                                fragment.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.isLoading = false;
                                        fragment.loadingWidget.hide();
                                        Toast.makeText(fragment.getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
        }

        /**
         * Cancels the HTTP client first so the blocking execute can end, then interrupts the
         * thread.
         */
        void cancelWrite() {
            if (httpClient != null) {
                httpClient.cancel();
            }
            interrupt();
        }
    }

    /**
     * Holds the most recent upload thread only. cancelRequests cancels just this one.
     */
    private WhisperWriteThread writeThread;

    /**
     * Text-only replies pass null files; attachment replies pass an empty comment. Returns quietly
     * without server info. whisperParams must be set, because its primary id is read here.
     * Callbacks on WhisperWriteThread clear the loading state.
     */
    private void postWhisper(List<AttachmentFile> files, String comments) {
        ServerAddress info = SessionUtil.getServerInfo(getActivity());
        if (info == null) {
            return;
        }

        isLoading = true;
        loadingWidget.showDefaultLoading();

        String hmailKey = SessionUtil.getHMailKey(getActivity());
        String session = SessionUtil.getMirariaSession(getActivity());

        WhisperInsertRequest whisperWriteRequest = new WhisperInsertRequest(info.getHost(), session, hmailKey, comments, this.whisperParams.getPrimaryId(), files);

        this.writeThread = new WhisperWriteThread(this, whisperWriteRequest);
        this.writeThread.start();
    }

    public void onFilesPicked(List<AttachmentFile> files) {
        sendAttachments(files);
    }

    /**
     * Does nothing when the fragment was created without an arguments bundle.
     */
    private void saveArguments(ReplyPayload payload) {
        if (getArguments() != null) {
            getArguments().putParcelable("b_i_p", payload);
        }
    }

    /**
     * A non-empty list uploads with an empty comment. A null or empty list shows a warning
     * instead.
     */
    private void sendAttachments(List<AttachmentFile> files) {
        if (files != null && files.size() > 0) {
            postWhisper(files, "");
        } else {
            Toast.makeText(getActivity(), R.string.whisper_detail_warning_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when the item is not already cached and server info exists. A new HttpDownloader
     * is then registered for the item in fileCache. A cached item or missing server info leaves
     * the cache as it was.
     */
    @Override
    public void startDownload(final int position, WhisperDetailItem item, final WhisperDetailActivity.DownloadProgressCallback callback) {
        boolean cached = fileCache.contains(item);
        if (!cached) {
            ServerAddress info = SessionUtil.getServerInfo(getActivity());
            if (info == null) {
                return;
            }
            String path = String.format(Locale.ENGLISH, "%s/%s", FileStorage.getRootDir(getActivity()), item.getFile().getFilename());

            String hmailKey = SessionUtil.getHMailKey(getActivity());
            String session = SessionUtil.getMirariaSession(getActivity());

            String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/download/id/%s/cn/%s/?bigdata_enabled=%s", "http://", info.getHost(), item.getFile().getFile_no(), item.getFile().getFile_cn(), "true");

            HttpDownloader downloader = new HttpDownloader(getActivity());
            fileCache.put(item, downloader);
        }
    }

    @Override
    public void cancelDownload(int position, WhisperDetailItem whisperDetailItem) {
        // fileCache is null after onDestroy. Only items that are already cached get closed.
        if (fileCache != null && fileCache.contains(whisperDetailItem)) {
            fileCache.close(whisperDetailItem);
        }
    }

    /**
     * Clears the loading flag, drops every Volley request tagged for this fragment, cancels the
     * current upload and resets adapter audio.
     */
    private void cancelRequests() {
        isLoading = false;

        RequestManager.getInstance(getActivity()).getRequestQueue()
                .cancelAll(requestTag);

        if (writeThread != null) {
            writeThread.cancelWrite();
        }

        whisperAdapter.resetAudio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: the keyboard observer is removed, requests are cancelled, the cache is
        // cleared and nulled, the scroll thread is interrupted, the bitmap is recycled, and
        // playback is released last.
        removeKeyboardObserver();
        cancelRequests();
        if (fileCache != null) {
            fileCache.clear();
            fileCache = null;
        }
        if (scrollThread != null) {
            scrollThread.interrupt();
            scrollThread = null;
        }
        if (dialogManager != null) {
            dialogManager.recycleBitmap();
        }
        whisperAdapter.releasePlayback();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Set by loadWhispers and postWhisper. Cleared by onLoadFinished, by the upload callbacks and
     * by cancelRequests. The refresh, reload and write entry points all read it.
     */
    private boolean isLoading;

    /**
     * Ends a list load. It stops the swipe spinner, tells the list its load-more finished and
     * allows more loading only when the server reports remaining rows.
     */
    private void onLoadFinished(boolean hasMoreElements) {
        isLoading = false;
        swipeRefresh.setRefreshing(false);

        listView.notifyLoadMore();
        listView.setCanLoadMore(hasMoreElements);
    }

    /**
     * Requests the current page for the thread's composite key, tagged with requestTag. An empty
     * first page shows the default message; any other result hides the loader. An expired-session
     * flag or an AuthFailureError blanks the saved credentials.
     */
    private void requestWhisperList(String gatewayUrl, String mirariaSession, String hmailKey) {
        Request<WhisperDetailModel> request = new WhisperDetailRequest(gatewayUrl, mirariaSession, hmailKey, whisperParams.getCompositeKey(), page, new Response.Listener<WhisperDetailModel>() {
            @Override
            public void onResponse(WhisperDetailModel whisperModel) {
                WhisperDetailFragment.this.onLoadFinished(whisperModel.hasRemain());

                // Only pages after the first are appended. Page 1 replaces the adapter contents.
                boolean appended = page > 1;
                appendItems(whisperModel.getRows(), appended);
                if (whisperModel.isEmpty() && !appended) {
                    loadingWidget.showDefaultMessage();
                } else {
                    loadingWidget.hide();
                }
                if (whisperModel.isExpiredSession()) {
                    SessionUtil.saveCredentials(getActivity(), "", "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (e instanceof AuthFailureError) {
                    Logger2.logDebug("WhisperDetailFragment", "Un authority");
                    SessionUtil.saveCredentials(getActivity(), "", "");
                }
                WhisperDetailFragment.this.onLoadFinished(false);
                WhisperDetailFragment.this.loadingWidget.hide();
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * On an append while the list is not loading more, the visible row is kept in place. The new
     * rows are treated as inserted ahead of it, so its index shifts by items.size(). Example:
     * first visible 3 with 10 new rows gives 13, restored at the old top offset. First visible 0
     * with 5 new rows gives 5, which is stepped back to 4.
     */
    public void appendItems(List<WhisperDetailItem> items, boolean appended) {
        if (whisperAdapter != null) {
            if (!listView.isLoadingMore() && appended) {
                // Keep the current scroll position while items are added
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                WhisperDetailItem currentItem = whisperAdapter.getItem(firstVisiblePosition);
                int itemPosition = -1;
                if (items != null && currentItem != null) {
                    itemPosition = items.size() + firstVisiblePosition;
                }

                whisperAdapter.setItems(items, appended);

                if (itemPosition != firstVisiblePosition) {
                    if (itemPosition < 0) {
                        // With no current row, or null items, the position falls back to 1 when
                        // more than one row arrived, otherwise 0.
                        itemPosition = items.size() > 1 ? 1 : 0;
                    } else if (itemPosition > firstVisiblePosition && itemPosition - 1 >= 0 && firstVisiblePosition <= 0) {
                        itemPosition--;
                    }
                    listView.setSelectionFromTop(itemPosition, top);
                }
            } else {
                // Replacing, or appending during load-more, skips the position restore and scrolls
                // to the bottom when the list asks for it.
                whisperAdapter.setItems(items, appended);
                if (listView.shouldScrollToBottom()) {
                    scrollToBottom();
                }
            }
        }
    }

    /**
     * The host must be a HomeActivity. The thread list is looked up by the tag
     * "FRAGMENT_WHISPER_LIST" in the whisper fragment's child manager. If found, it reloads with
     * its loading indicator; otherwise nothing happens.
     */
    private void refreshWhisperList() {
        HomeActivity home = (HomeActivity) getActivity();
        WhisperListFragment whisperListFragment = (WhisperListFragment) home.getWhisperFragment().getChildFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_LIST");
        if (whisperListFragment != null) {
            whisperListFragment.loadWhispers(true);
        }
    }

    @Override
    public void onItemPreview(WhisperDetailItem item, boolean show) {
        // Forwards to the host only while attached.
        if (this.hostCallback != null) {
            hostCallback.onItemPreview(item, show);
        }
    }

    @Override
    public void onUserClick(RosterUser user) {
        if (this.hostCallback != null) {
            hostCallback.onUserClick(user);
        }
    }

    @Override
    public void onHtmlContentClick(int position, WhisperDetailItem item) {
        // Opens the item's HTML content in its own activity.
        WhisperHtmlTextActivity.start(getActivity(), item, null);
    }

    private KeyboardObserver keyboardObserver;

    /**
     * Dropping any previous observer first keeps one active listener per view creation.
     */
    private void registerKeyboardObserver(ViewGroup root) {
        removeKeyboardObserver();
        keyboardObserver = new KeyboardObserver(root);
        keyboardObserver.addListener(keyboardListener);
    }

    private void removeKeyboardObserver() {
        if (keyboardObserver != null) {
            keyboardObserver.removeListener(keyboardListener);
            keyboardObserver = null;
        }
    }

    /**
     * When the keyboard opens, a scroll to the bottom is posted so the latest row stays visible
     * above it.
     */
    private KeyboardObserver.Listener keyboardListener = new KeyboardObserver.Listener() {
        @Override
        public void onKeyboardShown(int height) {
            scrollToBottom();
            keyboardShown = true;
        }

        @Override
        public void onKeyboardHidden() {
            keyboardShown = false;
        }
    };

    /**
     * Sending text posts a text-only reply and reopens the attach board. Video and media picks
     * become "file" attachments. A quoted string is resolved to a path and sent as a voice
     * attachment. The other events are ignored.
     */
    private void setupChatMenuCallbacks() {
        chatListener = new KBMenuChat.ChatListener() {

            @Override
            public void onSend(String content, String message) {
                postWhisper(null, message);
                chatMenu.openAttachBoard();
            }

            @Override
            public void onImageSent(Uri imageUri) {

            }

            @Override
            public void onSendWithEmoji(String content, String message, IEmoj emoji) {

            }

            @Override
            public void onSelectionCleared() {

            }

            @Override
            public void onTextChanged(String paramString) {
            }

            @Override
            public void onVideosAdded(ArrayList<String> mediaTypes) {
                attachFiles(mediaTypes, null, false);
            }

            @Override
            public void onMediaAdded(ArrayList<String> mediaTypes) {
                attachFiles(mediaTypes, null, false);
            }

            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onTextQuote(String replyText) {
                attachFiles(null, replyText, true);
            }

            // Request code 2 launches the still camera. Without camera permission, a permission
            // dialog with request code 1 is shown instead. In both cases the attach board reopens
            // afterwards.
            public void captureImage() {
                FragmentActivity activity = getActivity();
                boolean hasCameraPermission = PermissionUtils.isPermissionGranted(activity, "android.permission.CAMERA");
                if (hasCameraPermission) {
                    // The app is marked not visible before the camera starts, and the lock-pending
                    // flag is cleared before the launch.
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(activity).setLockPending(false);
                    AppUtil.captureImage(activity, 2);
                } else {
                    String permissionMessage = PermissionUtils.getCameraPermissionMessage(activity);
                    PermissionDialogFragment
                            .newInstance(permissionMessage, 1, new String[]{"android.permission.CAMERA"})
                            .showDialog(getFragmentManager());
                }
                chatMenu.openAttachBoard();
            }

            @Override
            public void onCameraVideoClick() {
                FragmentActivity activity = getActivity();
                boolean hasCameraPermission = PermissionUtils.isPermissionGranted(activity, "android.permission.CAMERA");
                if (hasCameraPermission) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(activity).setLockPending(false);
                    AppUtil.captureVideo(activity, 3);
                } else {
                    String permissionMessage = PermissionUtils.getCameraPermissionMessage(activity);
                    PermissionDialogFragment
                            .newInstance(permissionMessage, 2, new String[]{"android.permission.CAMERA"})
                            .showDialog(getFragmentManager());
                }
                chatMenu.openAttachBoard();
            }

            @Override
            public void onPreviewVisibility(boolean isVisible) {

            }

            @Override
            public void onNoteClick() {
                AppUtil.openPainter(getActivity(), 6, false);
            }

            // Opens the cloud disk only when both an active account and server info are available.
            // Otherwise the tap does nothing.
            @Override
            public void onCloudClick() {
                FragmentActivity activity = getActivity();
                Account account = AccountStore.findActive(activity);
                ServerAddress server = SessionUtil.getServerInfo(activity);
                if (account != null && server != null) {
                    AppUtil.openCloudDisk(activity, 10, server.getHost(), account.getUserName(), account.getPassword(), SessionUtil.getUniqueDeviceId(activity));
                }
            }

            @Override
            public void onAttachClick() {
                AppUtil.pickFiles(getActivity(), 8);
            }

            @Override
            public void onCameraClick() {
                captureImage();
            }

            @Override
            public void onPreviewHidden() {

            }

            @Override
            public void onPreviewCleared() {

            }
        };
    }

    /**
     * The voice branch resolves a single URI string into a part named "hanbirovoice" with type 2.
     * The other branch needs a non-null list and turns each URI into a "file" part. Nothing is
     * sent when no files were built.
     */
    private void attachFiles(ArrayList<String> mediaTypes, String voiceUri, boolean isVoice) {
        List<AttachmentFile> files = new Vector<>();
        if (isVoice) {
            String path = FileUtils.getPathFromUriString(getActivity(), voiceUri);
            files.add(new AttachmentFile("hanbirovoice", new File(path), 2));
        } else {
            for (String mediaType : mediaTypes) {
                String path = FileUtils.getPathFromUriString(getActivity(), mediaType);
                files.add(new AttachmentFile("file", new File(path)));
            }
        }

        if (files.size() > 0) {
            onFilesPicked(files);
        }
    }
}
