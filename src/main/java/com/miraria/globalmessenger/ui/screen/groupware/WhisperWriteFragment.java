/*
 * Builds and sends a whisper: the user chooses recipients, writes text and collects attachments
 * from the chat menu, and the fragment posts them to the server. onCreateView binds the views and
 * wires the KBMenuChat listeners; onActivityCreated then fills in reply text, forwarded files and
 * recipients from the arguments. sendWhisper checks the input and shows loading. It then either
 * gets credentials with a TokenRequest or uses stored session keys before startSendThread posts a
 * WhisperInsertRequest on a SendWhisperThread. That thread parses the reply and, on the UI thread,
 * hides loading, refreshes the whisper list and pops or closes the screen.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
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
import com.miraria.globalmessenger.model.whisper.GWContactParcel;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperWriteModel;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.GlobalMessengerWhisperAttachmentView;
import com.miraria.globalmessenger.ui.component.SquareTextView;
import com.miraria.globalmessenger.ui.screen.messenger.InviteContactActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.PrefixNumberParser;
import com.miraria.globalmessenger.util.SessionUtil;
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

import app.messenger.AccountCredentials;
import app.messenger.AccountStore;
import app.messenger.AuthSession;
import app.messenger.BaseUploadRequest;
import app.messenger.BenchmarkResult;
import app.messenger.ContactProviderHelper;
import app.messenger.DownloadListener3;
import app.messenger.HttpPostClient;
import app.messenger.HttpRequest2;
import app.messenger.RecipientAdapter;
import app.messenger.ReplyPayload;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;
import app.messenger.WhisperInsertRequest;

public class WhisperWriteFragment extends BaseWhisperFragment
        implements GlobalMessengerWhisperAttachmentView.AttachmentDelegate, View.OnClickListener {
    /**
     * Shown in place of toolbar only while the chat sheet is half expanded.
     */
    private Toolbar keyboardToolbar;

    private ImageView addContactButton;
    private TextView attachmentHeader;
    private EditText contentEdit;
    private Toolbar toolbar;


    private GlobalMessengerWhisperAttachmentView attachmentView;

    private KBMenuChat chatMenu;
    private KBMenuChat.SheetListener sheetListener;
    private KBMenuChat.ChatListener chatListener;
    private View behindView;

    /**
     * Taken from the host activity in onAttach and cleared in onDetach; the navigation button only
     * closes the screen while it is set.
     */
    private OnWhisperWriteListener listener;
    /**
     * A random value per fragment instance that tags Volley requests, so onDestroy cancels only
     * this fragment's requests.
     */
    private String requestTag;
    private boolean sending;
    /**
     * Most recent upload thread, kept so onDestroy can cancel it.
     */
    private SendWhisperThread sendThread;
    /**
     * Created lazily by getSelectedContacts; setSelectedContacts refills the same list in place,
     * so holders of the reference see later changes.
     */
    private ArrayList<String> selectedContacts;

    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecipientAdapter adapter;
    private SquareTextView countText;

    public WhisperWriteFragment() {
    }

    /**
     * Casts the host to HomeActivity and looks up the list fragment by the tag
     * "FRAGMENT_WHISPER_LIST" in the child manager of the whisper fragment. If that fragment is
     * not present, nothing is reloaded.
     */
    private void refreshWhisperList() {
        HomeActivity home = ((HomeActivity) getActivity());
        WhisperListFragment fragment = (WhisperListFragment) home.getWhisperFragment().getChildFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_LIST");
        if (fragment != null) {
            fragment.loadWhispers(true);
        }
    }

    /**
     * The listener has to exist before onCreateView hands it to initWithViews. Each callback that
     * adds or launches content reopens the attach board afterwards.
     */
    private void setupChatListener() {
        chatListener = new KBMenuChat.ChatListener() {
            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onVideosAdded(ArrayList<String> paths) {
                addAttachments(paths, null, false);
                chatMenu.openAttachBoard();
            }

            @Override
            public void onMediaAdded(ArrayList<String> paths) {
                addAttachments(paths, null, false);
                chatMenu.openAttachBoard();
            }

            @Override
            public void onAttachClick() {
                AppUtil.pickFiles(getActivity(), 8);
                chatMenu.openAttachBoard();
            }

            @Override
            public void onTextChanged(String s) {

            }

            // With camera permission, appVisible and the lock-pending flag are cleared before the
            // capture starts. Without it, a permission dialog for CAMERA is shown instead. The
            // board is reopened in both cases.
            public void onCameraClick() {
                FragmentActivity activity = getActivity();
                if (PermissionUtils.isPermissionGranted(activity, Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(activity).setLockPending(false);
                    AppUtil.captureImage(activity, 2);
                } else {
                    String rationale = PermissionUtils.getCameraPermissionMessage(activity);

                    PermissionDialogFragment.newInstance(
                            rationale, 1, new String[]{Manifest.permission.CAMERA})
                            .showDialog(getFragmentManager());
                }
                chatMenu.openAttachBoard();
            }

            // Same flow as onCameraClick, but it captures video and uses a different dialog id.
            @Override
            public void onCameraVideoClick() {
                FragmentActivity activity = getActivity();
                if (PermissionUtils.isPermissionGranted(activity, Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(activity).setLockPending(false);
                    AppUtil.captureVideo(activity, 3);
                } else {
                    String rationale = PermissionUtils.getCameraPermissionMessage(activity);

                    PermissionDialogFragment.newInstance(
                            rationale, 2, new String[]{Manifest.permission.CAMERA})
                            .showDialog(getFragmentManager());
                }

                chatMenu.openAttachBoard();
            }

            @Override
            public void onSend(String s, String s1) {

            }

            @Override
            public void onSendWithEmoji(String s, String s1, IEmoj iEmoj) {

            }

            @Override
            public void onNoteClick() {
                AppUtil.openPainter(getActivity(), 6, false);
                chatMenu.openAttachBoard();
            }

            // Opens the cloud disk only when both an active account and server info exist;
            // otherwise it only reopens the board.
            @Override
            public void onCloudClick() {
                FragmentActivity activity = getActivity();
                Account account = AccountStore.findActive(activity);
                ServerAddress server = SessionUtil.getServerInfo(activity);
                if (account != null && server != null) {
                    AppUtil.openCloudDisk(activity, 10, server.getHost(),
                            account.getUserName(), account.getPassword(), SessionUtil.getCloudDiskKey(activity));
                }

                chatMenu.openAttachBoard();
            }

            @Override
            public void onTextQuote(String s) {
                // The quoted string is treated as a voice attachment location and converted to a
                // file path in addAttachments.
                addAttachments(null, s, true);
                chatMenu.openAttachBoard();
            }

            // Delegates to onCameraClick, so this callback follows the same permission and capture
            // path.
            public void onSendClick() {
                onCameraClick();
            }

            @Override
            public void onImageSent(Uri uri) {

            }

            @Override
            public void onPreviewVisibility(boolean b) {

            }

            @Override
            public void onPreviewCleared() {

            }

            @Override
            public void onSelectionCleared() {

            }

            @Override
            public void onPreviewHidden() {

            }
        };
    }

    /**
     * Both listeners have to be built before initWithViews receives them in onCreateView;
     * otherwise it would be given nulls.
     */
    private void initMenus() {
        toggleKeyboardToolbar();
        setupChatListener();
    }

    /**
     * Sends the current selection as "b_k_u_k_checked_list" so the picker starts with those
     * contacts checked, with an empty "b_k_u_k_list" and both mode flags off.
     */
    private void openContactSelector() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("b_k_u_k_checked_list",
                getSelectedContacts());
        bundle.putStringArrayList("b_k_u_k_list", new ArrayList<String>());
        bundle.putBoolean("b_k_u_k_mode", false);
        bundle.putBoolean("b_k_u_k_force_show_all", false);
        InviteContactActivity.startForResult(getActivity(), bundle, 9);
    }

    /**
     * Only builds sheetListener and does not change any visibility itself. Half expanded shows
     * keyboardToolbar; hidden and fully expanded show the main toolbar.
     */
    private void toggleKeyboardToolbar() {
        sheetListener = new KBMenuChat.SheetListener() {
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
     * Recipients are checked first, then content: at least one attachment or non-empty text is
     * required. Each failed check shows a toast and returns before the keyboard is hidden.
     */
    public void sendWhisper() {
        if (TextUtils.isEmpty(getReceiverKeys())) {
            Toast.makeText(getActivity(), R.string.whisper_detail_warning_contact, Toast.LENGTH_LONG).show();
            return;
        }
        int attachSize = attachmentView.getListAttachment().size();
        if (attachSize <= 0 && TextUtils.isEmpty(contentEdit.getText().toString())) {
            Toast.makeText(getActivity(), R.string.whisper_detail_warning_message, Toast.LENGTH_LONG).show();
            return;
        }

        KeyboardUtil.hideKeyboard(getActivity(), contentEdit);

        final ServerAddress server = SessionUtil.getServerInfo(getActivity());
        // Missing server info ends the send silently, before the loading indicator is shown.
        if (server == null) return;


        loadingWidget.showDefaultLoading();
        final String mirariaSession = SessionUtil.getMirariaSession(getActivity());
        final String mirariaMailKey = SessionUtil.getHMailKey(getActivity());
        String token = SessionUtil.getPushToken(getActivity());

        // Without a login, credentials are first requested with the push token, and sending
        // continues in the response callback. With a login, the stored session and mail keys are
        // used right away.
        if (!SessionUtil.isLoggedIn(getActivity())) {
            Request<AccountCredentials> request = new TokenRequest(server.getHost(), token,
                    new Response.Listener<AccountCredentials>() {
                        @Override
                        public void onResponse(AccountCredentials response) {
                            // The response's password and account name are saved, then passed as
                            // the session and mail-key arguments of startSendThread.
                            SessionUtil.saveSessionKeys(getActivity(), response.getPassword(), response.getAccountName());
                            startSendThread(server.getHost(), response.getAccountName(), response.getPassword());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only an error with an empty message restarts the messenger service. Every
                    // error clears sending, hides loading and shows a toast.
                    if (TextUtils.isEmpty(error.getMessage())) {
                        MessengerCenterService.restartService(getActivity());
                    }
                    sending = false;
                    loadingWidget.hide();
                    Toast.makeText(getActivity(), R.string.err_groupware_server_error,
                            Toast.LENGTH_SHORT).show();
                }
            });

            // The tag lets onDestroy remove this request from the queue with cancelAll.
            request.setTag(requestTag);
            RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
        } else {
            startSendThread(server.getHost(), mirariaSession, mirariaMailKey);
        }
    }

    /**
     * Maps each selected contact to a GWContactParcel and joins their gw keys with commas; for
     * example, keys a and b give "a,b". No selection gives an empty string, and sendWhisper treats
     * that as missing recipients.
     */
    public String getReceiverKeys() {
        ArrayList<GWContactParcel> receivers = new ArrayList<>();
        for (String s : getSelectedContacts()) {
            receivers.add(new GWContactParcel(s));
        }
        StringBuilder keys = new StringBuilder();
        if (receivers.size() != 0) {
            for (GWContactParcel contact : receivers) {
                keys.append(contact.getGwKey()).append(",");
            }
            // Removes the comma that was appended after the last key.
            if (keys.length() > 0) {
                keys.delete(keys.length() - 1, keys.length());
            }
        }
        return keys.toString();
    }

    public void closeWrite() {
        // Hides the keyboard through onBackAction, then lets the activity handle the back press.
        onBackAction();
        getActivity().onBackPressed();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        KeyboardUtil.hideKeyboard(getActivity(), contentEdit);
    }


    /**
     * Caps the label: 150 contacts show "99+", 42 show "42". setSelectedContacts contains the same
     * logic.
     */
    public void updateCount() {
        int count = getSelectedContacts().size();
        String countStr;
        if (count > 99) {
            countStr = "99+";
        } else {
            countStr = String.valueOf(count);
        }
        countText.setText(countStr);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so contentEdit, attachmentView and the recipient views already
        // exist here.
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String reply = args.getString("BUNDLE_EXTRA_MESSAGE_REPLY");
            // A non-empty reply is placed below a blank line and a dashed separator, so the cursor
            // area above it stays free for new text.
            if (!TextUtils.isEmpty(reply)) {
                reply = String.format(Locale.ENGLISH,
                        "\n-------------------------------------------------------\n%s", reply);
            }
            // Runs even when the reply is null, which leaves the field empty.
            contentEdit.setText(reply);
            ArrayList<AttachmentForward> files = args.getParcelableArrayList("BUNDLE_EXTRA_ATTACHMENT_FORWARD");
            if (files != null) {
                // Forwarded files are copied into a list that addAttachments accepts and added
                // before the delegate is set.
                ArrayList<AttachmentFile> realFiles = new ArrayList(files);
                attachmentView.addAttachments(realFiles);
            }

            // A missing "b_e_p_m_c_t_l" list clears the selection and shows the empty text.
            setSelectedContacts(args.getStringArrayList("b_e_p_m_c_t_l"));
        }
        attachmentView.setDelegate(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to implement OnWhisperWriteListener; otherwise this cast throws
        // ClassCastException.
        listener = (OnWhisperWriteListener) activity;
    }

    @Override
    public void onClick(View view) {
        if (addContactButton == view) {
            openContactSelector();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A new tag per instance keeps cancelAll in onDestroy scoped to this fragment.
        requestTag = UUID.randomUUID().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootV = inflater.inflate(R.layout.fragment_whisper_write, container, false);

        toolbar = (Toolbar) rootV.findViewById(R.id.toolBar_write_whisper);
        toolbar.setNavigationIcon(HangulViewUtils.getThemedIcon(getActivity(), R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing depends on listener, so the button does nothing after onDetach.
                if (listener != null) {
                    closeWrite();
                }
            }
        });

        toolbar.inflateMenu(R.menu.menu_whisper_write);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_whisper_write_send:
                        sendWhisper();
                        break;
                }
                // Always returns false, whichever item was clicked.
                return false;
            }
        });

        // loadingWidget must be bound here before sendWhisper can show it.
        loadingWidget.bindViews(rootV, R.id.loading_bar);
        attachmentView = rootV.findViewById(R.id.global_messenger_attachment);
        contentEdit = rootV.findViewById(R.id.etContent);
        addContactButton = rootV.findViewById(R.id.wp_write_add_contact);
        attachmentHeader = rootV.findViewById(R.id.header_attachment);

        countText = rootV.findViewById(R.id.square_count_new);
        emptyText = rootV.findViewById(R.id.tv_empty_new_selected);
        recyclerView = rootV.findViewById(R.id.recycle_view_new_selected);
        // Recipients are laid out as one horizontal strip.
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecipientAdapter(getActivity(), GlideHelper.getGlideRequests(this), null);
        recyclerView.setAdapter(adapter);

        keyboardToolbar = rootV.findViewById(R.id.keyboard_tool_bar);

        CoordinatorLayout coordinatorLayout = rootV.findViewById(R.id.whisperdetaillayout);
        FrameLayout sheetLayout = coordinatorLayout.findViewById(R.id.bottomsheet);
        behindView = rootV.findViewById(R.id.viewBebind);
        chatMenu = rootV.findViewById(R.id.gb_send_box);
        // The cloud entry follows the session setting, the note entry is off, and multi-select is
        // on for media picking.
        chatMenu.setCloudEnabled(SessionUtil.isShowCloudDiskAsAttachMenu(getContext()));
        chatMenu.setNoteEnabled(false);
        chatMenu.setMultiSelect(true);
        final KBView kbView = rootV.findViewById(R.id.kb_view);
        behindView.setVisibility(View.GONE);

        // Builds sheetListener and chatListener before initWithViews uses them on the next line.
        initMenus();
        chatMenu.initWithViews(getActivity().getWindow().getDecorView(), getActivity(), contentEdit, true, false,
                sheetLayout, behindView, keyboardToolbar, kbView, sheetListener, chatListener, null);
        addContactButton.setOnClickListener(this);


        // Initial visibility comes from the layout: the count is hidden while the empty text is
        // visible. setSelectedContacts later sets both from the real count.
        countText.setVisibility((emptyText.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        attachmentHeader.setVisibility(attachmentView.hasAttachments() ? View.VISIBLE : View.GONE);
        return rootV;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any Volley request tagged for this fragment and then stops a running upload.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
        if (sendThread != null) {
            sendThread.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Never returns null, so callers can iterate or call size on the result directly.
     */
    public ArrayList<String> getSelectedContacts() {
        if (selectedContacts == null) {
            selectedContacts = new ArrayList<>();
        }

        return selectedContacts;
    }


    public interface OnWhisperWriteListener {

    }


    /**
     * Replaces the contents of the existing list; null leaves it empty. It updates countText,
     * emptyText and the adapter, so it can only run after onCreateView has bound them.
     */
    public void setSelectedContacts(List<String> contacts) {
        getSelectedContacts().clear();
        if (contacts != null)
            getSelectedContacts().addAll(contacts);
        int count = getSelectedContacts().size();
        String countStr;
        if (count > 99) {
            countStr = "99+";
        } else {
            countStr = String.valueOf(count);
        }

        // Zero contacts shows the empty text and hides the count; for example, 3 contacts hide the
        // empty text and show "3".
        emptyText.setVisibility((count <= 0)? View.VISIBLE : View.GONE);
        countText.setVisibility((count <= 0)? View.GONE: View.VISIBLE);
        countText.setText(countStr);

        adapter.updateItems(getSelectedContacts());
    }


    /**
     * Appends to the attachments already present rather than replacing them, then shows the header
     * once any attachment exists.
     */
    public void setAttachments(List<AttachmentFile> selectedFiles) {
        attachmentView.addAttachments(selectedFiles);
        attachmentHeader.setVisibility(attachmentView.hasAttachments() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the text and attachments at call time, so later edits do not change this send. Each
     * call replaces sendThread with a new thread.
     */
    private void startSendThread(String hostKey, String mirariaSession, String mirariaMailKey) {
        String content = contentEdit.getText().toString();

        List<AttachmentFile> listAttachmentFile = attachmentView.getListAttachment();
        WhisperInsertRequest insertRequest = new WhisperInsertRequest(hostKey, mirariaSession,
                mirariaMailKey, content, getReceiverKeys(), listAttachmentFile);
        sendThread = new SendWhisperThread(this, insertRequest, true);
        sendThread.start();
    }

    /**
     * A voice entry becomes a single "hanbirovoice" attachment from the converted path. Other
     * entries become one "file" attachment per URI in paths, and paths has to be non-null in that
     * case. An empty result leaves the attachments and header unchanged.
     */
    private void addAttachments(ArrayList<String> paths, String attach, boolean isVoice) {
        Vector list = new Vector();
        if (isVoice) {
            attach = FileUtils.getPathFromUriString(getActivity(), attach);
            AttachmentFile attachmentFile = new AttachmentFile("hanbirovoice", new File(attach), 2);
            list.add(attachmentFile);
        } else {
            for (String uri : paths) {
                String path = FileUtils.getPathFromUriString(getActivity(), uri);
                AttachmentFile attachmentFile = new AttachmentFile("file", new File(path));
                list.add(attachmentFile);
            }
        }
        if (list.size() > 0) {
            setAttachments(list);
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a destroyed fragment can be collected;
     * callbacks skip all work when get returns null.
     */
    private static class SendWhisperThread extends Thread {

        private WeakReference<WhisperWriteFragment> activityRef;
        private BaseUploadRequest request;
        private HttpPostClient client;

        SendWhisperThread(WhisperWriteFragment fragment, BaseUploadRequest request, boolean forward) {
            activityRef = new WeakReference<>(fragment);
            this.request = request;

            // The HTTP client is created on the calling thread with the fragment's activity.
            client = new HttpPostClient(fragment.getActivity());
        }

        @Override
        public void run() {
            // Posts the request's URL, headers and multipart parts; the result arrives through the
            // listener methods below.
            client.execute(request.getUrl(), request.getHeaders(), request.getParts(),
                    new DownloadListener3() {
                        @Override
                        public void onStarted(HttpRequest2 request) {

                        }

                        @Override
                        public void onProgress(HttpRequest2 request, long progress) {

                        }

                        @Override
                        public void onFinished(HttpRequest2 request, String response) {
                            Logger2.logDebug("WhisperWriteFragment", response);
                            BenchmarkResult benchmarkResult = null;
                            try {
                                Gson gson = new Gson();
                                // Parses the body as WhisperWriteModel. Malformed JSON leaves
                                // benchmarkResult null, which leads to the failure branch.
                                benchmarkResult = gson.fromJson(response, WhisperWriteModel.class);
                            } catch (JsonSyntaxException e) {
                                // A malformed response is reported as a failed send below.
                            }
                            final WhisperWriteFragment fragment = activityRef.get();
                            // Nothing is done when the fragment has been collected or detached
                            // from its activity.
                            if ((fragment != null) && (fragment.getActivity() != null)) {
                                if (benchmarkResult != null && benchmarkResult.getSuccess()) {
                                    fragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HomeActivity homeActivity = (HomeActivity) fragment.getActivity();
                                            // Back stack depth of the whisper container, read once
                                            // and used both for the reply info and for the pop
                                            // decision.
                                            int backStackCount = homeActivity.getWhisperFragment().getChildFragmentManager().getBackStackEntryCount();

                                            ArrayList<String> uncheckList = fragment.getSelectedContacts();
                                            boolean needPop = false;
                                            // More than one recipient always asks for a pop.
                                            // Exactly one recipient instead builds reply info when
                                            // the back stack is deeper than one.
                                            if (uncheckList.size() > 1) {
                                                needPop = true;
                                            } else if (uncheckList.size() > 0) {
                                                if (backStackCount > 1) {
                                                    Account account = AccountStore.findActive(homeActivity);
                                                    if (account != null) {
                                                        RosterUser rosterUser = ContactProviderHelper.getInstance().queryContactByUserKey(homeActivity
                                                                , uncheckList.get(0));
                                                        // The name stays empty when the contact is not in
                                                        // the provider.
                                                        String name = "";
                                                        if (rosterUser != null)
                                                            name = rosterUser.getName(homeActivity);
                                                        // Splits both the recipient key and the sender's
                                                        // user key into prefix and suffix for the
                                                        // ReplyPayload.
                                                        String prefix = PrefixNumberParser.parsePrefix(uncheckList.get(0));
                                                        String suffix = PrefixNumberParser.parseSuffix(uncheckList.get(0));

                                                        String fromPrefix = PrefixNumberParser.parsePrefix(account.getUserKey());
                                                        String fromSuffix = PrefixNumberParser.parseSuffix(account.getUserKey());


                                                        homeActivity.setWhisperInfo(new ReplyPayload(name, prefix, suffix, fromPrefix, fromSuffix));
                                                    }
                                                }
                                            }
                                            // Loading state is reset and the list refreshed before
                                            // navigation, because closeWrite may remove this
                                            // fragment.
                                            fragment.sending = false;
                                            fragment.loadingWidget.hide();
                                            fragment.refreshWhisperList();
                                            // For example, 3 recipients with a back stack of 2 pop
                                            // everything up to and including
                                            // "BACK_STACK_WHISPER_DETAIL". The same 3 recipients
                                            // with a back stack of 1, or a single recipient, close
                                            // the write screen instead.
                                            if (needPop) {
                                                if (backStackCount > 1) {
                                                    homeActivity.getWhisperFragment().getChildFragmentManager().popBackStack("BACK_STACK_WHISPER_DETAIL",
                                                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                } else {
                                                    fragment.closeWrite();
                                                }
                                            } else {
                                                fragment.closeWrite();
                                            }


                                        }
                                    });

                                } else {
                                    // Covers both a parse failure and a response whose success
                                    // flag is false.
                                    fragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.sending = false;
                                            fragment.loadingWidget.hide();
                                            Toast.makeText(fragment.getActivity(), R.string.whisper_write_warning,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });


                                }
                            }
                        }

                        @Override
                        public void onError(int code, Throwable error) {

                            // Transport errors are reported on the UI thread with the generic
                            // server error, and only while the fragment is still attached.
                            final WhisperWriteFragment fragment = activityRef.get();
                            if ((fragment != null) && (fragment.getActivity() != null)) {
                                fragment.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.sending = false;
                                        fragment.loadingWidget.hide();
                                        Toast.makeText(fragment.getActivity(), R.string.err_groupware_server_error,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
        }

        /**
         * Cancels the HTTP client first, then interrupts the thread itself.
         */
        void cancel() {
            if (client != null) {
                client.cancel();
            }
            interrupt();
        }
    }

    /**
     * Uses the same keys that onActivityCreated reads for the reply text and forwarded
     * attachments.
     */
    public static WhisperWriteFragment newInstanceWithReply(String replyContent,
                                                            ArrayList<AttachmentForward> files) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_EXTRA_MESSAGE_REPLY", replyContent);
        args.putParcelableArrayList("BUNDLE_EXTRA_ATTACHMENT_FORWARD", files);
        return newInstance(args);
    }

    /**
     * With null args no arguments are set, and onActivityCreated skips the prefill block.
     */
    public static WhisperWriteFragment newInstance(Bundle args) {
        WhisperWriteFragment fragment = new WhisperWriteFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

}
