/*
 * Runs a screen for composing a whisper, made of a rich HTML editor, a row of chosen recipient
 * keys, and attachments from the camera, video capture, file picker, painter, cloud disk or
 * forwarded items. onCreate wires the views and the keyboard sheet, then loadIntentContent seeds
 * the editor HTML, forwarded attachments and recipients from the launching intent. A send starts
 * in onSendClicked, which asks the editor for its HTML; the JavaScript bridge's onGetContent
 * validates it and calls sendWhisper. If needed, sendWhisper first fetches credentials, then
 * startUpload runs WhisperUploadThread, which posts progress and the result back to the UI thread.
 * The sending flag blocks a second send until the token error, success, failure or error path that
 * reaches the UI clears it.
 */
package com.miraria.globalmessenger.ui.screen.groupware;


import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.util.KeyboardUtil;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.model.whisper.AttachmentForward;
import com.miraria.globalmessenger.model.whisper.ClouddiskAttachmentFile;
import com.miraria.globalmessenger.model.whisper.GWContactParcel;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperWriteModel;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.GlobalMessengerWhisperAttachmentView;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.miraria.globalmessenger.ui.component.SquareTextView;
import com.miraria.globalmessenger.ui.screen.groupware.htmleditor.NestScrollRichEditor;
import com.miraria.globalmessenger.ui.screen.messenger.InviteContactActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.PrefixNumberParser;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;
import com.garteno.lib.widget.popupmenuchat.KBMenuChat;
import com.garteno.lib.widget.popupmenuchat.KBView;
import com.garteno.lib.widget.popupmenuchat.MediaBucketFragment;
import com.garteno.lib.widget.popupmenuchat.emoj.IEmoj;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import app.messenger.ReplyPayload;
import app.messenger.AccountCredentials;
import app.messenger.AccountStore;
import app.messenger.SaveResult;
import app.messenger.BaseUploadRequest;
import app.messenger.AuthSession;
import app.messenger.ContactRecord;
import app.messenger.ConfirmDialogFragment;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactProviderHelper;
import app.messenger.DownloadListener3;
import app.messenger.HttpPostClient;
import app.messenger.HttpRequest2;
import app.messenger.KeyboardObserver;
import app.messenger.MediaPreviewAdapter;
import app.messenger.MessageGroup;
import app.messenger.PlaceSuggestion;
import app.messenger.RecipientAdapter;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;
import app.messenger.WhisperInsertRequest;

/**
 * Acts as the attachment view's delegate, the click listener for the add-contact button, the
 * listener for the exit confirmation dialog and the receiver of media bucket selections.
 */
public class WhisperWriteActivity extends ConnectionAwareActivity implements GlobalMessengerWhisperAttachmentView.AttachmentDelegate, View.OnClickListener, ConfirmDialogFragment.ConfirmListener, MediaBucketFragment.BucketSelectListener {
    private NestScrollRichEditor htmlEditor;
    private ImageView addContactButton;
    private RecipientAdapter selectedAdapter;
    private RecyclerView selectedList;
    private Toolbar toolbar;
    private EditText contentEditText;
    private LoadingWidget loadingHelper;
    private TextView attachmentHeader;
    /**
     * Set in sendWhisper before any network work and cleared in the token error, upload success,
     * upload failure and upload error callbacks; onSendClicked and sendWhisper both return early
     * while it is true.
     */
    private boolean sending;
    private GlobalMessengerWhisperAttachmentView attachmentView;
    /**
     * Holds the last HTML passed to setEditorHtml before the editor finished loading;
     * onEditorLoaded applies it, and a later call before load overwrites an earlier one.
     */
    private String pendingHtml;

    private MediaPreviewAdapter.PreviewListener attachmentListener;
    private ViewGroup bottomSheet;
    private KBMenuChat sendBox;
    private KBView keyboardView;
    private View behindView;
    private KBMenuChat.SheetListener keyboardListener;
    private KBMenuChat.ChatListener sendBoxListener;
    private Toolbar keyboardToolbar;
    private View coverToolbar;
    private SquareTextView countBadge;
    /**
     * A random UUID tags this screen's Volley requests so onDestroy cancels only these requests
     * and not others in the shared queue.
     */
    private String requestTag;
    /**
     * Only the most recent upload thread is kept, and onDestroy cancels it.
     */
    private WhisperUploadThread uploadThread;
    /**
     * Created lazily by getSelectedKeys; code that goes through that getter never sees null, and
     * setSelectedKeys fills the same list object in place.
     */
    private ArrayList<String> selectedKeys;
    private ScrollView scrollView;
    private KeyboardObserver scrollHelper;
    private TextView emptySelectedView;

    /**
     * When the soft keyboard appears, asks the focused editor for its caret position; hiding the
     * keyboard does nothing.
     */
    private KeyboardObserver.Listener cursorListener = new KeyboardObserver.Listener() {
        @Override
        public void onKeyboardHidden() {
        }

        @Override
        public void onKeyboardShown(int height) {
            reportCaretPosition();
        }
    };

    /**
     * Caches contacts by user key for getProvider; only found contacts are stored, so a missing
     * key is queried again on each call. onDestroy clears it.
     */
    HashMap<String, RosterUser> providerCache = new HashMap<>();

    /**
     * Builds the preview listener that setupKeyboard hands to sendBox; every callback here has an
     * empty body.
     */
    private void initAttachmentListener() {
        attachmentListener = new MediaPreviewAdapter.PreviewListener() {
            @Override
            public void onItemSelected(String path) {
            }

            @Override
            public void onRemoveAll() {
            }

            @Override
            public void onMediaClicked(ArrayList<PlaceSuggestion> galleryItems, int position) {
            }

            @Override
            public void onSelectedRemoved() {
            }
        };
    }

    /**
     * A reply extra puts four line breaks, a dashed separator and the quoted message HTML into the
     * editor; without it the editor gets four empty breaks. The delegate is set after the
     * forwarded attachments are added, and it is set whether or not extras exist.
     */
    private void loadIntentContent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            WhisperDetailItem bModelDocument = (WhisperDetailItem) bundle.getParcelable("BUNDLE_EXTRA_MESSAGE_REPLY");
            if (bModelDocument != null) {
                setEditorHtml(String.format(Locale.ENGLISH,
                        "</br></br></br></br>-------------------------------------------------------</br>%s",
                        bModelDocument.getMemoWillShowHtml()));
            } else {
                setEditorHtml("</br></br></br></br>");
            }

            ArrayList<AttachmentForward> attachmentList = bundle.getParcelableArrayList("BUNDLE_EXTRA_ATTACHMENT_FORWARD");
            if (attachmentList != null) {
                // The copy constructor accepts the forwarded list because AttachmentForward is a
                // subtype of AttachmentFile, which lets the items go to addAttachments as plain
                // files.
                ArrayList<AttachmentFile> items = new ArrayList<>(attachmentList);
                attachmentView.addAttachments(items);
            }
            // A missing key list comes back as null, which setSelectedKeys treats as an empty
            // selection and shows the empty-recipients view.
            setSelectedKeys(bundle.getStringArrayList("b_e_p_m_c_t_l"));
        } else {
            setEditorHtml("</br></br></br></br>");
        }

        attachmentView.setDelegate(this);
    }

    /**
     * Called when the keyboard is shown and when the editor's height changes, but it does nothing
     * unless the editor has focus.
     */
    private void reportCaretPosition() {
        if (htmlEditor.isFocused()) {
            htmlEditor.getCaretPosition();
        }
    }

    /**
     * A half-expanded sheet swaps the main toolbar for the keyboard toolbar; a hidden or fully
     * expanded sheet restores the main toolbar.
     */
    private void initToolbarListener() {
        keyboardListener = new KBMenuChat.SheetListener() {
            @Override
            public void onSheetHidden() {
                toolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onSheetHalfExpanded() {
                toolbar.setVisibility(View.GONE);
                keyboardToolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSheetExpanded() {
                toolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Sends the current recipients as the checked list, an empty list and two false flags under
     * request code 9; onActivityResult reads the chosen keys back from "b_k_u_k_list" for that
     * code.
     */
    private void openContactSelector() {
        Bundle args = new Bundle();
        args.putStringArrayList("b_k_u_k_checked_list", getSelectedKeys());
        args.putStringArrayList("b_k_u_k_list", new ArrayList<String>());
        args.putBoolean("b_k_u_k_mode", false);
        args.putBoolean("b_k_u_k_force_show_all", false);
        InviteContactActivity.startForResult(this, args, 9);
    }

    /**
     * Without server info it returns before setting sending, so no loading view appears and
     * nothing is reported. The loading view is told whether attachments exist. The session values
     * are read up front but used only in the logged-in branch.
     */
    private void sendWhisper(final String content) {
        if (sending) {
            return;
        }
        final ServerAddress serverInfo = SessionUtil.getServerInfo(this);
        if (serverInfo == null) {
            return;
        }
        sending = true;
        loadingHelper.showLoading(attachmentView.hasAttachments());
        String sessionId = SessionUtil.getMirariaSession(this);
        String hmailKey = SessionUtil.getHMailKey(this);
        String token = SessionUtil.getNewAuthKey(this);

        if (!SessionUtil.isLoggedIn(this)) {
            // When not logged in, a token request gets account credentials first. On success they
            // are saved and the upload starts with the password in the session-id slot and the
            // account name in the session-key slot of startUpload, and sending stays true until
            // the upload ends.
            TokenRequest tokenRequest = new TokenRequest(serverInfo.getHost(), token, new Response.Listener<AccountCredentials>() {
                @Override
                public void onResponse(final AccountCredentials accountInfo) {
                    SessionUtil.saveCredentials(WhisperWriteActivity.this, accountInfo.getAccountName(), accountInfo.getPassword());
                    startUpload(serverInfo.getHost(), accountInfo.getPassword(), accountInfo.getAccountName(), content);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    // An error with an empty message also restarts the messenger service; either
                    // way, sending and the loading view are reset so the user can retry.
                    if (TextUtils.isEmpty(err.getMessage())) {
                        MessengerCenterService.restartService(WhisperWriteActivity.this);
                    }
                    sending = false;
                    loadingHelper.hide();
                    Toast.makeText(WhisperWriteActivity.this, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                }
            });
            // The tag lets onDestroy's cancelAll drop this request if the screen closes while it
            // is in flight.
            tokenRequest.setTag(requestTag);
            RequestManager.getInstance(this).getRequestQueue().add(tokenRequest);
        } else {
            startUpload(serverInfo.getHost(), sessionId, hmailKey, content);
        }
    }

    /**
     * Builds the sheet's callbacks. Most attachment actions launch an activity with a request code
     * that handleAttachmentResult later reads: painter 6, photo 2, video 3, files 8 and cloud disk
     * 10.
     */
    private void createSendBoxListener() {
        sendBoxListener = new KBMenuChat.ChatListener() {
            @Override
            public void onTextChanged(String text) {
            }

            @Override
            public void onImageSent(Uri uri) {
            }

            @Override
            public void onSend(String content, String uals) {
            }

            @Override
            public void onTextQuote(String content) {
                // The quoted content goes in as the voice argument with isVoice true, so addFiles
                // turns it into a single voice-type attachment.
                addFiles(null, content, true);
            }

            @Override
            public void onNoteClick() {
                AppUtil.openPainter(WhisperWriteActivity.this, 6, false);
                sendBox.openAttachBoard();
            }

            @Override
            public void onPreviewHidden() {
            }

            @Override
            public void onPreviewVisibility(boolean isSelecting) {
                // The cover consumes all touches (see onCreate), so showing it during selection
                // blocks the toolbar underneath.
                if (coverToolbar != null) {
                    coverToolbar.setVisibility(isSelecting ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onCameraClick() {
                sendBox.openAttachBoard();
                openCamera();
            }

            // With camera permission, it sets the app-visible flag to false and clears the
            // lock-pending state before launching capture with code 2. Without permission, it
            // shows a permission dialog with code 1 instead.
            public void openCamera() {
                WhisperWriteActivity activity = WhisperWriteActivity.this;
                if (PermissionUtils.isPermissionGranted(activity, Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(activity).setLockPending(false);
                    AppUtil.captureImage(activity, 2);
                } else {
                    PermissionDialogFragment.newInstance(PermissionUtils.getCameraPermissionMessage(activity),
                            1,
                            new String[]{Manifest.permission.CAMERA}).showDialog(getSupportFragmentManager());
                }
            }

            // Same permission check as the photo path, but capture uses code 3 and the dialog uses
            // code 2; openAttachBoard runs after the check in both branches, while the photo path
            // runs it first.
            @Override
            public void onCameraVideoClick() {
                WhisperWriteActivity activity = WhisperWriteActivity.this;
                if (PermissionUtils.isPermissionGranted(activity,
                        Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(activity).setLockPending(false);
                    AppUtil.captureVideo(activity, 3);
                } else {
                    PermissionDialogFragment.newInstance(PermissionUtils.getCameraPermissionMessage(activity),
                            2,
                            new String[]{Manifest.permission.CAMERA}).showDialog(getSupportFragmentManager());
                }
                sendBox.openAttachBoard();
            }

            // Needs both an active account and server info; if either is missing, no explorer
            // opens and only openAttachBoard runs.
            @Override
            public void onCloudClick() {
                WhisperWriteActivity activity = WhisperWriteActivity.this;
                Account account = AccountStore.findActive(activity);
                ServerAddress serverInfo = SessionUtil.getServerInfo(activity);

                if (account != null && serverInfo != null) {
                    AppUtil.openCloudDisk(activity, 10, serverInfo.getHost(), account.getUserName(), account.getPassword(), SessionUtil.getUniqueDeviceId(activity));
                }

                sendBox.openAttachBoard();
            }

            @Override
            public void onAttachClick() {
                AppUtil.pickFiles(WhisperWriteActivity.this, 8);
                sendBox.openAttachBoard();
            }

            @Override
            public void onMediaAdded(ArrayList<String> items) {
                addFiles(items, null, false);
            }

            @Override
            public void onSelectionChanged() {
                // Posting defers the scroll until after the new selection has been laid out, so
                // fullScroll reaches the real bottom.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }

            @Override
            public void onSendWithEmoji(String text, String uils, IEmoj emoj) {
            }

            @Override
            public void onVideosAdded(ArrayList<String> viaUils) {
                addFiles(viaUils, null, false);
            }

            @Override
            public void onSelectionCleared() {
            }

            @Override
            public void onPreviewCleared() {
            }
        };
    }

    /**
     * The three listener fields must be built before initWithViews, which receives their current
     * values; reversing the order would pass nulls.
     */
    private void setupKeyboard() {
        initToolbarListener();
        createSendBoxListener();
        initAttachmentListener();
        sendBox.initWithViews(this.getWindow().getDecorView(), this, contentEditText, true, false, bottomSheet, behindView, keyboardToolbar, keyboardView, keyboardListener, sendBoxListener, attachmentListener);
    }

    /**
     * Keeps the rule that content set early is not lost, because onEditorLoaded later reads
     * pendingHtml.
     */
    private void setEditorHtml(String content) {
        // before the editor has loaded, the html is kept until the initial load finishes
        if (htmlEditor.editorLoaded) {
            htmlEditor.setHtml(content);
        } else {
            pendingHtml = content;
        }
    }

    /**
     * Each selected key is wrapped in a GWContactParcel and its getGwKey value is joined with
     * commas, and the trailing comma is removed; for example, gw keys "a" and "b" give "a,b". An
     * empty selection yields "", which onSendClicked treats as no recipients.
     */
    public String getContactKeys() {
        ArrayList<GWContactParcel> items = new ArrayList<>();

        for (String key : getSelectedKeys()) {
            items.add(new GWContactParcel(key));
        }

        StringBuilder keys = new StringBuilder();
        if (items.size() != 0) {
            for (GWContactParcel contact : items) {
                keys.append(contact.getGwKey());
                keys.append(",");
            }
            int length = keys.length();
            if (length > 0) {
                keys.delete(length - 1, length);
            }
        }

        return keys.toString();
    }

    /**
     * An open keyboard view takes priority: it is closed and nothing else happens. With check
     * true, a draft confirmation dialog with code 123450 appears, and onResult finishes on its
     * right button; with check false, the default back handling runs at once.
     */
    public void handleExit(boolean check) {
        if (isCallbackConsumed()) {
            return;
        }

        if (check) {
            ConfirmDialogFragment.newInstanceWithHolder(-1, R.string.common_title_draft_whisper, 123450, null).show(getSupportFragmentManager(), "ConfirmDialogFragment");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only checks recipients and triggers getHtml; the content check and the actual send happen
     * later in JavascriptBridge.onGetContent.
     */
    public void onSendClicked() {
        if (sending) {
            return;
        }
        if (!TextUtils.isEmpty(getContactKeys())) {
            // the content comes back through the javascript bridge's onGetContent
            htmlEditor.getHtml();
        } else {
            Toast.makeText(this, R.string.whisper_detail_warning_contact, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the keyboard through the plain EditText, which sendBox was given, before the exit
     * logic runs.
     */
    public void hideKeyboardAndExit(boolean askExitConfirmation) {
        KeyboardUtil.hideKeyboard(this, contentEditText);
        handleExit(askExitConfirmation);
    }

    /**
     * Returns true and calls openAttachBoard only when the keyboard view is open, so back and
     * navigation presses are consumed until that view is closed.
     */
    public boolean isCallbackConsumed() {
        if (keyboardView != null && keyboardView.isOpened()) {
            sendBox.openAttachBoard();
            return true;
        }
        return false;
    }

    /**
     * Counts above 99 show "99+", so 120 displays as "99+" and 5 as "5"; zero hides the badge.
     */
    public void updateCountBadge() {
        int count = getSelectedKeys().size();
        if (count > 0) {
            String badgeText = count > 99 ? "99+" : String.valueOf(count);
            countBadge.setVisibility(View.VISIBLE);
            countBadge.setText(badgeText);
        } else {
            countBadge.setVisibility(View.GONE);
        }
    }

    /**
     * A cancelled result is dropped here for every request code. Code 9 replaces the recipients,
     * and then every code goes to handleAttachmentResult, which adds nothing for codes it does not
     * handle, including 9.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == 9) {
            setSelectedKeys(data.getStringArrayListExtra("b_k_u_k_list"));
        }
        handleAttachmentResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        handleExit(true);
    }

    @Override
    public void onClick(View v) {
        if (addContactButton == v) {
            openContactSelector();
        }
    }

    /**
     * The order matters: loadingHelper exists before bindViews, all sheet views are found before
     * setupKeyboard, and loadIntentContent runs last because it uses attachmentView, the badge,
     * the empty view and selectedAdapter.
     */
    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_whisper_write);
        setTitle(getString(R.string.setting_list_title));

        requestTag = UUID.randomUUID().toString();
        loadingHelper = new LoadingWidget();

        toolbar = findViewById(R.id.toolBar_write_whisper);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeIcon(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardAndExit(true);
            }
        });

        toolbar.inflateMenu(R.menu.menu_whisper_write);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_whisper_write_send) {
                    onSendClicked();
                }
                // Returning false reports the menu click as not consumed, even after the send item
                // was handled.
                return false;
            }
        });

        scrollView = findViewById(R.id.wp_scrollView);
        scrollHelper = new KeyboardObserver(scrollView);
        scrollHelper.addListener(cursorListener);

        attachmentView = findViewById(R.id.global_messenger_attachment);

        contentEditText = findViewById(R.id.etContent);
        htmlEditor = findViewById(R.id.html_editor);
        // Once the page reports ready, the pending HTML is applied; if isReady is false, nothing
        // is applied.
        htmlEditor.setOnInitialLoadListener(new NestScrollRichEditor.InitialLoadListener() {
            @Override
            public void onEditorLoaded(boolean isReady) {
                if (isReady) {
                    htmlEditor.setHtml(pendingHtml);
                    // simulate a tap on the editor
                    simulateTap(htmlEditor);
                }
            }
        });
        // Registers the bridge under the name "NHAN", which is the object the editor page's script
        // must call to reach onGetContent and showCursorPosition.
        htmlEditor.addJavascriptInterface(new JavascriptBridge(this), "NHAN");
        htmlEditor.setOnTextChangeListener(new NestScrollRichEditor.TextChangeListener() {
            @Override
            public void onHeightChanged() {
                reportCaretPosition();
            }
        });

        // The HTML editor is the visible input, while the hidden EditText still serves sendBox and
        // keyboard hiding.
        contentEditText.setVisibility(View.GONE);
        htmlEditor.setVisibility(View.VISIBLE);

        addContactButton = findViewById(R.id.wp_write_add_contact);

        attachmentHeader = findViewById(R.id.header_attachment);

        countBadge = findViewById(R.id.square_count_new);

        emptySelectedView = findViewById(R.id.tv_empty_new_selected);

        selectedList = findViewById(R.id.recycle_view_new_selected);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        selectedList.setLayoutManager(layoutManager);

        selectedAdapter = new RecipientAdapter(this, GlideHelper.getGlideRequests(this), null);
        selectedList.setAdapter(selectedAdapter);

        keyboardToolbar = findViewById(R.id.keyboard_tool_bar);

        CoordinatorLayout rootView = findViewById(R.id.whisperwritelayout);
        loadingHelper.bindViews(rootView, R.id.loading_bar);

        bottomSheet = rootView.findViewById(R.id.bottomsheet);
        behindView = findViewById(R.id.viewBebind);
        coverToolbar = findViewById(R.id.viewCoverToolbar);
        // Returning true consumes every touch, so the cover blocks the views under it while it is
        // visible.
        coverToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        sendBox = findViewById(R.id.gb_send_box);

        // The cloud disk entry in the sheet is enabled only when the session supports it, and the
        // note entry is disabled.
        boolean isSupported = SessionUtil.isCloudDiskSupported(this);
        sendBox.setCloudEnabled(isSupported);
        sendBox.setNoteEnabled(false);
        sendBox.setMultiSelect(true);

        keyboardView = findViewById(R.id.kb_view);

        behindView.setVisibility(View.GONE);
        setupKeyboard();

        addContactButton.setOnClickListener(this);
        // The initial badge state follows the empty view's layout visibility; setSelectedKeys in
        // loadIntentContent overrides it when the intent has extras.
        countBadge.setVisibility(emptySelectedView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        attachmentHeader.setVisibility(attachmentView.hasAttachments() ? View.VISIBLE : View.GONE);

        loadIntentContent();
    }

    /**
     * Cancels tagged Volley requests and any running upload, clears the contact cache, and
     * detaches the keyboard listener so callbacks stop after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RequestManager.getInstance(this).getRequestQueue().cancelAll(requestTag);
        if (uploadThread != null) {
            uploadThread.cancel();
        }
        if (providerCache != null) {
            providerCache.clear();
        }
        if (scrollHelper != null) {
            scrollHelper.removeListener(cursorListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public ArrayList<String> getSelectedKeys() {
        if (selectedKeys == null) {
            selectedKeys = new ArrayList<>();
        }
        return selectedKeys;
    }

    /**
     * Checks the cache first and queries the contact provider only on a miss; a null result is
     * returned but not cached.
     */
    public RosterUser getProvider(String userKey) {
        RosterUser user = providerCache.get(userKey);
        if (user == null) {
            user = ContactProviderHelper.getInstance().queryContactByUserKey(this, userKey);
            if (user != null) {
                providerCache.put(userKey, user);
            }
        }
        return user;
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    /**
     * Posting waits for the view's current layout pass. A DOWN and then an UP event at point (0,0)
     * are dispatched directly to the view, each with its own uptime for both times.
     */
    private void simulateTap(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                MotionEvent tapDown = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        0, 0, 0
                );
                view.dispatchTouchEvent(tapDown);

                MotionEvent tapUp = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        0, 0, 0
                );
                view.dispatchTouchEvent(tapUp);
            }
        });
    }

    /**
     * The list is cleared and refilled in place, and the badge, empty view and adapter are updated
     * together. For example, 0 keys show the empty view and hide the badge, and 150 keys show
     * "99+".
     */
    public void setSelectedKeys(List<String> keys) {
        getSelectedKeys().clear();
        if (keys != null) {
            getSelectedKeys().addAll(keys);
        }

        int count = getSelectedKeys().size();
        String badgeText = count > 99 ? "99+" : String.valueOf(count);
        emptySelectedView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        countBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        countBadge.setText(badgeText);

        selectedAdapter.updateItems(getSelectedKeys());
    }

    /**
     * Skips a null view or a missing input manager; otherwise it hides the keyboard for the view's
     * window.
     */
    private void hideSoftInput(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Converts each handled activity result into attachment objects. Codes 2 and 7 read the file
     * AppUtil saved rather than the intent data; 2 becomes a plain file, and 7 becomes a
     * voice-type file with an extra argument of 2.
     */
    private void handleAttachmentResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Vector<AttachmentFile> vector = new Vector<>();

        if (requestCode == 2 || requestCode == 7) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            Uri uri = AppUtil.getSavedFileUri(activity);
            String imagePath = FileUtils.getPathFromUri(activity, uri);
            if (requestCode == 2) {
                vector.add(new AttachmentFile("file", new File(imagePath)));
            } else {
                vector.add(new AttachmentFile("hanbirovoice", new File(imagePath), 2));
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            // Code 3 is the video capture path, and its file URI comes from the returned intent.
            Uri uri = data.getData();
            String imagePath = FileUtils.getPathFromUri(activity, uri);
            vector.add(new AttachmentFile("file", new File(imagePath)));
        } else if (requestCode == 6) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            // Code 6 reads a SaveResult under the extra "r" and resolves its name into a file
            // path.
            SaveResult parcel = data.getParcelableExtra("r");
            String filePath = FileUtils.getPathFromUriString(activity, parcel.getName());
            vector.add(new AttachmentFile("file", new File(filePath)));
        } else if (requestCode == 4 || requestCode == 5) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            Bundle results = data.getExtras();
            // Codes 4, 5 and 8 read a string list "files" from the extras, and each entry becomes
            // a plain file attachment.
            List<String> files = results.getStringArrayList("files");
            for (String capturedItem : files) {
                String filePath = FileUtils.getPathFromUriString(activity, capturedItem);
                vector.add(new AttachmentFile("file", new File(filePath)));
            }
        } else if (requestCode == 8) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            Bundle results = data.getExtras();
            List<String> files = results.getStringArrayList("files");
            for (String capturedItem : files) {
                String filePath = FileUtils.getPathFromUriString(activity, capturedItem);
                vector.add(new AttachmentFile("file", new File(filePath)));
            }
        } else if (requestCode == 10) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            for (ContactRecord item : CloudDiskFileExplorer.getResultFiles(data)) {
                // Each cloud disk result is mapped field by field into a "webdisk" attachment, in
                // the constructor's positional order.
                ClouddiskAttachmentFile cloudDiskAttachmentFile = new ClouddiskAttachmentFile("webdisk", item.getPhone(), item.getName(), item.getEmail(), item.getTimestamp(), item.getAddress());
                vector.add(cloudDiskAttachmentFile);
            }
        }
        // Empty batches skip addAttachments, so the attachment view and header change only when
        // something was added.
        if (vector.size() > 0) {
            addAttachments(vector);
        }
    }

    /**
     * The header visibility is recomputed after every add from the view's own attachment state.
     */
    public void addAttachments(List<AttachmentFile> attachments) {
        attachmentView.addAttachments(attachments);
        attachmentHeader.setVisibility(attachmentView.hasAttachments() ? View.VISIBLE : View.GONE);
    }

    /**
     * The recipient keys and attachment list are read at the moment the upload starts; the new
     * thread replaces uploadThread, which onDestroy cancels.
     */
    private void startUpload(String url, String sessionId, String sessionKey, String content) {
        BaseUploadRequest uploadRequest = new WhisperInsertRequest(url, sessionId, sessionKey, content, getContactKeys(), attachmentView.getListAttachment());
        uploadThread = new WhisperUploadThread(this, uploadRequest, true);
        uploadThread.start();
    }

    /**
     * Performs the upload off the UI thread. It holds the activity only weakly, and each callback
     * first checks the activity still exists, then updates the UI through runOnUiThread.
     */
    private static class WhisperUploadThread extends Thread {
        private WeakReference<WhisperWriteActivity> activityRef;
        private BaseUploadRequest uploadRequest;
        private HttpPostClient httpClient;

        WhisperUploadThread(WhisperWriteActivity activity, BaseUploadRequest request,
                            boolean logging) {
            activityRef = new WeakReference<>(activity);
            uploadRequest = request;
            httpClient = new HttpPostClient(activity);
        }

        @Override
        public void run() {
            httpClient.execute(uploadRequest.getUrl(), uploadRequest.getHeaders(), uploadRequest.getParts(),
                    new DownloadListener3() {
                        @Override
                        public void onStarted(HttpRequest2 request) {
                            final WhisperWriteActivity activity = activityRef.get();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress starts from zero for each new upload.
                                        activity.loadingHelper.setProgress(0);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onProgress(HttpRequest2 request, final long bytesTransferred) {
                            final WhisperWriteActivity activity = activityRef.get();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A content length of zero or less skips the update and
                                        // avoids division by zero. For example, 512 of 1024 bytes
                                        // gives 50, and a full transfer is held at 99 so 100 never
                                        // shows before onFinished.
                                        if (uploadRequest.getContentLength() > 0) {
                                            int percent = (int) ((bytesTransferred * 100) / uploadRequest.getContentLength());
                                            if (percent >= 100) {
                                                percent = 99;
                                            }
                                            activity.loadingHelper.setProgress(percent);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinished(HttpRequest2 request, final String rawResponse) {
                            Logger2.logDebug("WhisperWriteActivity", rawResponse);

                            WhisperWriteModel model = null;
                            // A response that is not valid JSON leaves model null and falls into
                            // the failure branch below.
                            try {
                                model = new Gson().fromJson(rawResponse, WhisperWriteModel.class);
                            } catch (JsonSyntaxException ex) {
                            }

                            final WhisperWriteActivity activity = activityRef.get();
                            if (activity != null) {
                                if (model != null && model.getSuccess()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ArrayList<String> keys = activity.getSelectedKeys();
                                            Intent returnIntent = new Intent();
                                            // The condition holds only for exactly one recipient,
                                            // and then a ReplyPayload goes back to the caller. It
                                            // carries the contact name, or "" if the contact is
                                            // unknown, plus prefix and suffix of the target key
                                            // and of the own user key. With several recipients,
                                            // the result intent has no extras.
                                            if (keys.size() <= 1 && keys.size() > 0) {
                                                Account account = AccountStore.findActive(activity);
                                                if (account != null) {
                                                    RosterUser target = ContactProviderHelper.getInstance().queryContactByUserKey(activity, keys.get(0));
                                                    String name = target != null ? target.getName(activity) : "";
                                                    String targetPrefix = PrefixNumberParser.parsePrefix(keys.get(0));
                                                    String targetSuffix = PrefixNumberParser.parseSuffix(keys.get(0));
                                                    String userPrefix = PrefixNumberParser.parsePrefix(account.getUserKey());
                                                    String userSuffix = PrefixNumberParser.parseSuffix(account.getUserKey());
                                                    ReplyPayload parcel = new ReplyPayload(name, targetPrefix, targetSuffix, userPrefix, userSuffix);
                                                    returnIntent.putExtra("b_i_p", parcel);
                                                }
                                            }
                                            // Resets state before setting RESULT_OK and leaving
                                            // without the draft dialog, because check is false.
                                            activity.sending = false;
                                            activity.loadingHelper.hide();
                                            activity.setResult(Activity.RESULT_OK, returnIntent);
                                            activity.hideKeyboardAndExit(false);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A response that parsed but did not report success
                                            // keeps the screen open with the draft intact for
                                            // another attempt.
                                            activity.sending = false;
                                            activity.loadingHelper.hide();
                                            Toast.makeText(activity, R.string.whisper_write_warning, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onError(int code, Throwable cause) {
                            // Transport errors reset the same state as a failed response but show
                            // the server-error message instead.
                            final WhisperWriteActivity activity = activityRef.get();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.sending = false;
                                        activity.loadingHelper.hide();
                                        Toast.makeText(activity, R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
        }

        /**
         * Cancels the HTTP client first and then interrupts the thread itself.
         */
        void cancel() {
            if (httpClient != null) {
                httpClient.cancel();
            }
            interrupt();
        }
    }

    /**
     * With isVoice true, only the voice string is used and becomes one voice-type attachment;
     * otherwise each entry of files becomes a plain file, so files must be non-null in that case.
     */
    private void addFiles(ArrayList<String> files, String voice, boolean isVoice) {
        Vector<AttachmentFile> vector = new Vector<>();

        if (isVoice) {
            String filePath = FileUtils.getPathFromUriString(this, voice);
            vector.add(new AttachmentFile("hanbirovoice", new File(filePath), 2));
        } else {
            for (String capturedItem : files) {
                String filePath = FileUtils.getPathFromUriString(this, capturedItem);
                vector.add(new AttachmentFile("file", new File(filePath)));
            }
        }
        if (vector.size() > 0) {
            addAttachments(vector);
        }
    }

    /**
     * Only the right button acts, and only the draft dialog's code 123450 finishes the screen.
     */
    @Override
    public void onResult(boolean isRightButton, int requestCode, Object responseParams) {
        if (!isRightButton) {
            return;
        }

        if (requestCode == 123450) {
            finish();
        }
    }

    @Override
    public void onBucketSelected(MessageGroup selectedBucket) {
        // Passes the selected bucket to the send box, if it exists, to forward as attachments.
        if (sendBox != null)
            sendBox.forwardAttachment(selectedBucket);
    }

    /**
     * Its annotated methods are called from the WebView's script thread, so each one switches to
     * the UI thread or posts to a view before touching UI state, and the activity is held weakly.
     */
    static class JavascriptBridge {
        private WeakReference<WhisperWriteActivity> activityRef;

        JavascriptBridge(WhisperWriteActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Rounds to the nearest pixel; for example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
         */
        int dpToPx(Activity activity, float dp) {
            float density = activity.getResources().getDisplayMetrics().density;
            return (int) (dp * density + 0.5f);
        }

        /**
         * The full HTML is sent, but the check uses plain text with line breaks and regular spaces
         * removed, so content made only of blank lines or spaces counts as empty unless
         * attachments exist.
         */
        @JavascriptInterface
        public void onGetContent(final String content) {
            final WhisperWriteActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String parsedContent = HangulViewUtils.htmlToPlainText(content).replaceAll("</br>", "").replaceAll("<br>", "")
                                .replaceAll(" ", "");
                        if (activity.attachmentView.getListAttachment().size() > 0 || !TextUtils.isEmpty(parsedContent)) {
                            activity.hideSoftInput(activity.htmlEditor);
                            activity.sendWhisper(content);
                        } else {
                            Toast.makeText(activity, R.string.whisper_detail_warning_message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void showCursorPosition(final String top, final String bottom) {
            final WhisperWriteActivity activity = activityRef.get();
            if (activity != null) {
                final float topHeight = Float.parseFloat(top);
                final float bottomHeight = Float.parseFloat(bottom);
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final int extra = dpToPx(activity, 10);
                        final int viewportTop = activity.scrollView.getScrollY();
                        final int topHeightInPx = dpToPx(activity, topHeight);
                        final int bottomHeightInPx = dpToPx(activity, bottomHeight);
                        final int viewportHeight = activity.scrollView.getHeight();
                        // The caret's top is measured relative to the visible top. For example,
                        // with scrollY 0, a height of 1000px, a caret top of 1200px and density 2,
                        // the offset is 1200, which is below the viewport, so the target becomes
                        // 1200 - 1000 + 20 = 220.
                        final int outStartOffset = topHeightInPx - viewportTop;
                        // calculate target scroll position, with some extra padding
                        final int target = topHeightInPx - viewportHeight + extra;

                        // check the positions
                        final boolean cursorBelowViewport = outStartOffset >= viewportHeight;
                        // An offset of exactly 0 counts as above the viewport; the scroll then
                        // goes to the caret's bottom position in pixels.
                        final boolean cursorAboveViewport = outStartOffset <= 0;
                        if (cursorBelowViewport) {
                            activity.scrollView.scrollTo(0, target);
                        } else if (cursorAboveViewport) {
                            activity.scrollView.scrollTo(0, bottomHeightInPx);
                        }
                    }
                };
                // Runs the same check at 200 ms and again at 500 ms, so a second correction
                // applies if the layout or scroll position has changed in between.
                activity.scrollView.postDelayed(runnable, 200);
                activity.scrollView.postDelayed(runnable, 500);
            }
        }

    }
}
