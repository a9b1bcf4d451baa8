/*
 * Shows one conversation and forwards nearly every action to the activity's ChatFragmentListener,
 * picked up in onAttach and dropped in onDetach, so each use of it checks for null first. The
 * activity pushes data in through public methods: updateMessages replaces the list, decides
 * whether to follow the bottom and sends read marks, while setTypingUser, updateUserList and
 * refreshBoardNotice feed the typing line, the mention list and the screenshot reminder. Taps in
 * rows come back through ChatMessageAdapter.ChatListener, where file messages become
 * FileTransferItem records sent on to be opened, handed to the running transfer or downloaded.
 * KBMenuChat is wired to the listener's views in onActivityCreated.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garteno.lib.widget.popupmenuchat.KBMenuChat;
import com.garteno.lib.widget.popupmenuchat.KBView;
import com.garteno.lib.widget.popupmenuchat.RemindLatestPhoto;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FeatureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.ChatMessageAdapter;
import app.messenger.FileItemList;
import app.messenger.FileTransferItem;
import app.messenger.MediaPreviewAdapter;
import app.messenger.MessageGroup;
import app.messenger.QuickActionDialog;
import app.messenger.ResumableFileTransfer;
import app.messenger.RoomInfo;
import app.messenger.ScreenshotWatcher;

/**
 * The conversation of the chat screen: the message list (ChatMessageAdapter), the input bar with
 * its emoji/photo/video/record/more sheet (KBMenuChat), who is typing, the read marks sent for
 * the messages shown, a state line when the room cannot take messages, and the reminder of a
 * screenshot just taken. The hosting activity does the sending and the transfers through
 * ChatFragmentListener; this fragment only shows and forwards.
 */
public class ChatFragment extends Fragment implements ChatMessageAdapter.ChatListener {

    /** What the chat screen does for the conversation. */
    public interface ChatFragmentListener {
        /**
         * getChatContainer, getToolbar, getChatMenuState, getMenuOptions and getMessageStyle are
         * read once, in onActivityCreated, and handed to menuChat.initWithViews.
         */
        ViewGroup getChatContainer();

        Toolbar getToolbar();

        View getAnchorView();

        KBMenuChat.SheetListener getChatMenuState();

        KBMenuChat.ChatListener getMenuOptions();

        MediaPreviewAdapter.PreviewListener getMessageStyle();

        String getChatRoomId();

        /**
         * true adds the fire room menu ahead of the call items in onCreateOptionsMenu.
         */
        boolean isMapEnabled();

        /** Asks the server for an older page; false when no more can be asked now. */
        boolean isLastPage();

        /**
         * Besides showing the voice call item, this gates onCallClick and onReplyClick.
         */
        boolean canStartVoiceCall();

        boolean canStartVideoCall();

        void startCall(boolean isVideo);

        void openMap();

        void openCarStatus();

        /**
         * Called with 1 to 3 for the survey items and 4 for the SOP item.
         */
        void openSurveyCategory(int position);

        void openLink(String url);

        void openUserProfile2(RosterUser profile);

        /** Sends a file (the screenshot offered by the reminder). */
        void hidePhotoPreview(String content);

        /**
         * Called only when the file already exists at its local path.
         */
        void downloadOrOpen(FileTransferItem fileItem);

        /**
         * Reached when there is neither a local copy nor a running transfer, and directly from
         * download and save taps.
         */
        void onFileDownloadRequested(FileTransferItem fileItem);

        void onFileSendRetry(FileTransferItem fileItem);

        /**
         * Called for a resend tap on a message that yields a file record.
         */
        void onFileRetry(FileTransferItem fileItem);

        /**
         * Called when a file tapped without a local copy already has a transfer running.
         */
        void hangUpOrEnd(FileTransferItem fileItem);

        /**
         * Receives the item's file number key, its transfer key and its isDownloadable flag, in
         * that order.
         */
        boolean isTransferInProgress(String fileNumberKey, String fileKey, boolean buildKey);

        /** Sends a text message that failed again. */
        void downloadFile(Message2 msg);

        /** Calls back into the room (a missed group call). */
        void onMessageSelect(Message2 item);

        /** Calls back the sender of a call message. */
        void onMessageRetry(Message2 item);

        void onMessageSelectDelete(Message2 item);

        void onRoomClosed();
    }

    /**
     * Null until onAttach finds a host implementing ChatFragmentListener, and null again after
     * onDetach.
     */
    private ChatFragmentListener listener;
    private RecyclerView listView;
    private LinearLayoutManager layoutManager;
    private ChatMessageAdapter adapter;
    private KBMenuChat menuChat;
    private KBView keyboardView;
    private TextView typingView;
    private TextView statusView;
    private ListView mentionView;
    private RemindLatestPhoto remindPhoto;
    /**
     * Set by updateMessages; no read marks are sent while it is empty.
     */
    private String roomKey;
    /**
     * One-shot flag set when the list reaches the top or by refreshMessageList, read and then
     * cleared by the next updateMessages.
     */
    private boolean keepPosition;
    /**
     * Kept so updateStatusBarColor can match the status bar to the list background.
     */
    private boolean defaultBackground = true;
    /** Users typing now, by user key, with the name shown. */
    private final LinkedHashMap<String, String> typingUsers = new LinkedHashMap<>();
    /**
     * Same order as the names in mentionView's adapter, so a clicked position indexes this list.
     */
    private final ArrayList<RosterUser> mentionUsers = new ArrayList<>();

    public static ChatFragment newInstance(Bundle args) {
        ChatFragment fragment = new ChatFragment();
        // Null args leave the fragment without arguments.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and the menus and row
        // callbacks then do nothing.
        if (context instanceof ChatFragmentListener) {
            listener = (ChatFragmentListener) context;
        }
        // Makes the host call onCreateOptionsMenu and onOptionsItemSelected below.
        setHasOptionsMenu(true);
    }

    /**
     * A fire room's menu: its map, the car status, the three surveys and the SOP (survey position 4);
     * and the voice and video calls the room can make.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull android.view.Menu menu, @NonNull android.view.MenuInflater inflater) {
        if (listener == null) return;
        if (listener.isMapEnabled()) inflater.inflate(R.menu.menu_chat_fire_room, menu);
        // The call menu is always inflated; only its items' visibility depends on what the room
        // can do.
        inflater.inflate(R.menu.menu_chat_call, menu);
        menu.findItem(R.id.menu_chat_call).setVisible(listener.canStartVoiceCall());
        menu.findItem(R.id.menu_chat_video_call).setVisible(listener.canStartVideoCall());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull android.view.MenuItem item) {
        int id = item.getItemId();
        // Without a listener nothing is handled, not even by the superclass.
        if (listener == null) return false;
        if (id == R.id.menu_fire_room_map) listener.openMap();
        else if (id == R.id.menu_fire_room_car_status) listener.openCarStatus();
        else if (id == R.id.menu_fire_room_survey_1) listener.openSurveyCategory(1);
        else if (id == R.id.menu_fire_room_survey_2) listener.openSurveyCategory(2);
        else if (id == R.id.menu_fire_room_survey_3) listener.openSurveyCategory(3);
        else if (id == R.id.menu_fire_room_sop) listener.openSurveyCategory(4);
        else if (id == R.id.menu_chat_call) listener.startCall(false);
        else if (id == R.id.menu_chat_video_call) listener.startCall(true);
        else return super.onOptionsItemSelected(item);
        // Every branch that reaches here handled the item, so true stops further dispatch.
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        listView = view.findViewById(R.id.list_view);
        typingView = view.findViewById(R.id.tv_chat_typing);
        statusView = view.findViewById(R.id.tv_chat_status);
        mentionView = view.findViewById(R.id.lv_chat_mention);
        remindPhoto = view.findViewById(R.id.remind_latest_photo);
        menuChat = view.findViewById(R.id.kb_menu_chat);
        keyboardView = view.findViewById(R.id.kb_view);

        layoutManager = new LinearLayoutManager(getActivity());
        // Rows stack from the bottom, so a short conversation sits next to the input bar rather
        // than at the top.
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        adapter = new ChatMessageAdapter(getActivity(), GlideHelper.getGlideRequests(this));
        // Taps and playback questions from rows come back to the ChatListener methods at the end
        // of this class.
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // reaching the top asks the server for the page before the oldest message
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isTopCell() && listener != null) {
                    // true means a page was asked for, so the list it brings keeps the reader's
                    // place instead of jumping to the newest message.
                    keepPosition = listener.isLastPage();
                }
            }
        });

        mentionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // updateUserList fills mentionUsers and the adapter's names in one loop, so
                // positions match; the check only stops a position past the list. The name is
                // inserted as "@name " with a trailing space.
                if (position < mentionUsers.size()) {
                    menuChat.setTextToChatAndSelect("@" + mentionUsers.get(position).getDisplayName(getActivity()) + " ");
                }
                // The list closes whether or not a name was inserted.
                mentionView.setVisibility(View.GONE);
            }
        });
        remindPhoto.setDelegate(new RemindLatestPhoto.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(String photoUrl) {
                // The reminder closes on any tap; only a non-empty path is passed on.
                remindPhoto.setVisibility(View.GONE);
                if (listener != null && !TextUtils.isEmpty(photoUrl)) {
                    listener.hidePhotoPreview(photoUrl);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listener != null) {
            View behind = getView().findViewById(R.id.kb_behind_view);
            // This needs the activity's window and the listener's views, so it runs here rather
            // than in onCreateView; without a listener the sheet is not set up here.
            menuChat.initWithViews(getActivity().getWindow().getDecorView(), getActivity(), null, false, true,
                    listener.getChatContainer(), behind, listener.getToolbar(), keyboardView,
                    listener.getChatMenuState(), listener.getMenuOptions(), listener.getMessageStyle());
        }
    }

    // ---- the message list ----

    public void updateMessages(FileItemList list, String roomKey, long roomId) {
        this.roomKey = roomKey;
        // Measured before setItems changes the item count: with 50 rows and row 48 the last
        // visible, the reader counts as at the bottom.
        boolean atBottom = isAtBottom();
        adapter.setItems(list, roomKey, roomId);
        // The theme is loaded only when the adapter has none.
        if (adapter.isThemeMissing()) {
            adapter.loadTheme();
        }
        // a page of older messages keeps the reader where he is; new messages follow the bottom
        if (!keepPosition && (atBottom || list == null || list.size() <= 20)) {
            scrollToLatest();
        }
        // Cleared so that only the list right after a history request keeps the position.
        keepPosition = false;
        // Runs on every update and covers every matching message in the list, not only new ones.
        sendReadMarks(list);
    }

    /**
     * Tells the senders that their messages shown here have been read: those that still name me
     * among the members who have not read them (the message's unread keys, comma separated).
     */
    private void sendReadMarks(FileItemList list) {
        if (list == null || TextUtils.isEmpty(roomKey) || getActivity() == null) return;
        Account me = AccountStore.getCurrentAccount(getActivity());
        if (me == null) return;
        // Groups message numbers by sender in first-seen order, so each sender gets one call
        // carrying all of their numbers.
        LinkedHashMap<String, ArrayList<String>> bySender = new LinkedHashMap<>();
        for (Message2 message : list) {
            String sender = message.getUserKey();
            // Commas on both sides make this a whole-key match: with unread keys "u12" and my key
            // "u1", ",u12," does not contain ",u1,", though a plain contains would match. My own
            // messages and those without a number are skipped.
            if (("," + message.getUnreadKey() + ",").contains("," + me.getUserKey() + ",")
                    && !TextUtils.isEmpty(sender) && !sender.equals(me.getUserKey())
                    && !TextUtils.isEmpty(message.getNumber())) {
                ArrayList<String> numbers = bySender.get(sender);
                if (numbers == null) {
                    numbers = new ArrayList<>();
                    bySender.put(sender, numbers);
                }
                numbers.add(message.getNumber());
            }
        }
        for (String sender : bySender.keySet()) {
            // One read report per sender, with every number of theirs found in this list.
            MessengerCenterService.sendMessageReaded(getActivity(), roomKey, sender, bySender.get(sender));
        }
    }

    public void notifyAdapterChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** After a history request: true keeps the position when the next list comes. */
    public void refreshMessageList(boolean keepPosition) {
        // Consumed by the next updateMessages, which then leaves the scroll position alone.
        this.keepPosition = keepPosition;
    }

    public void scrollToLatest() {
        // Does nothing before the view exists or while the list is empty.
        if (listView != null && adapter.getItemCount() > 0) {
            listView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    public boolean isTopCell() {
        // Also true before layout; findFirstCompletelyVisibleItemPosition returns -1 when no row
        // fits entirely on screen, and <= 0 counts that as the top.
        return layoutManager == null || layoutManager.findFirstCompletelyVisibleItemPosition() <= 0;
    }

    private boolean isAtBottom() {
        // Within the last two rows counts as the bottom: with 30 rows, a last visible index of 28
        // or 29 qualifies.
        return layoutManager == null || adapter.getItemCount() == 0
                || layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2;
    }

    /** The downloaded video plays in its row. */
    public void onFileDownloaded(Message2 msg) {
        adapter.setMessagesList(msg);
    }

    public void onMessageSent() {
        // The quote is cleared once the message is sent, then the list shows the newest row.
        menuChat.clearQuote();
        scrollToLatest();
    }

    /** Back from another screen or connected again: the wallpaper may have changed. */
    public void onForegroundRefresh() {
        adapter.loadTheme();
        adapter.notifyDataSetChanged();
    }

    /** true: the list has the default background; false: the activity's wallpaper shows through. */
    public void setPushEnabled(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
        if (listView != null) {
            // 0 is a fully transparent colour, so what lies behind the list shows through.
            listView.setBackgroundColor(defaultBackground ? ContextCompat.getColor(getActivity(), R.color.theme_color_special) : 0);
        }
    }

    public void updateStatusBarColor(boolean themeChanged) {
        if (getActivity() == null) return;
        if (themeChanged) adapter.loadTheme();
        // The colour follows defaultBackground as last set by setPushEnabled.
        HangulViewUtils.setStatusBarColor(getActivity(), ContextCompat.getColor(getActivity(),
                defaultBackground ? R.color.ht_common_status_bar_color_default : R.color.ht_color_19000000));
    }

    /** A new connection: transfers and typing states of the old one are gone. */
    public void clearCache() {
        // Clearing the typing users also hides the typing line.
        onTypingHide();
        adapter.releaseWatchers();
        adapter.notifyDataSetChanged();
    }

    public void onPauseView() {
        adapter.clearSelection();
        menuChat.hideKeyboard(getActivity());
    }

    public void onStopViewDetail() {
        adapter.releaseWatchers();
    }

    public void releaseResources() {
        if (adapter != null) {
            adapter.releaseWatchers();
            adapter.destroy();
        }
    }

    // ---- the room's state ----

    /** The room takes messages (a room not created yet is made by the first message). */
    public void showNewMessageButton() {
        setInputEnabled(true);
    }

    public void hideStatusApplication() {
        setInputEnabled(true);
    }

    /** The user is no longer in the room: nothing can be sent. */
    public void hideInfoText() {
        setInputEnabled(false);
    }

    /**
     * The state line is visible exactly while input is locked; before onCreateView nothing
     * happens.
     */
    private void setInputEnabled(boolean enabled) {
        if (statusView == null) return;
        statusView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (enabled) {
            menuChat.unlockInput();
        } else {
            menuChat.lockInput();
        }
    }

    // ---- typing ----

    public void setTypingUser(String userKey, String nickname, boolean typing) {
        // Events without a user key are ignored.
        if (TextUtils.isEmpty(userKey)) return;
        if (typing) {
            // A repeated start keeps the user's place in the order, because LinkedHashMap keeps
            // insertion order when an existing key is put again; only the name is updated. An
            // empty nickname falls back to the user key.
            typingUsers.put(userKey, TextUtils.isEmpty(nickname) ? userKey : nickname);
        } else {
            typingUsers.remove(userKey);
        }
        showTyping();
    }

    public void onTypingHide() {
        typingUsers.clear();
        showTyping();
    }

    private void showTyping() {
        if (typingView == null) return;
        if (typingUsers.isEmpty()) {
            typingView.setVisibility(View.GONE);
        } else {
            // Names are joined in the order typing started, so typers a then b give "a, b" inside
            // chat_typing_msg.
            typingView.setText(getString(R.string.chat_typing_msg, TextUtils.join(", ", typingUsers.values())));
            typingView.setVisibility(View.VISIBLE);
        }
    }

    // ---- the input bar ----

    public void setQuoteText(String text) {
        menuChat.setTextQuoteMsg(text);
    }

    public void clearMediaSelection() {
        menuChat.clearSelectedItem();
        menuChat.hideSelectPreview();
    }

    public void updateSelection() {
        menuChat.showSelectedPreview();
    }

    public void onBucketSelected(MessageGroup bucket) {
        menuChat.forwardAttachment(bucket);
    }

    public void closeChatMenu() {
        // returnToChatMenu runs only while the sheet is open; the soft keyboard is hidden either
        // way.
        if (keyboardView != null && keyboardView.isShow()) {
            menuChat.returnToChatMenu();
        }
        menuChat.hideKeyboard(getActivity());
    }

    /** A board alarm came for this room: the sheet gives way to the list. */
    public void closeChatMenuIfShown() {
        if (keyboardView != null && keyboardView.isShow()) {
            // Unlike closeChatMenu, the soft keyboard is left as it is.
            menuChat.returnToChatMenu();
        }
    }

    public void hideKeyboardMenu() {
        menuChat.hideKeyboard(getActivity());
        // Unlike closeChatMenu, the sheet is dismissed rather than returned to the chat menu.
        if (keyboardView != null && keyboardView.isShow()) {
            keyboardView.dismiss();
        }
    }

    public void detachKeyboardWatcher() {
        hideKeyboardMenu();
    }

    /** Back closes the open sheet first; true when it did. */
    public boolean isEditingMode() {
        // The sheet is checked before the mention list, and only one of them is closed per back
        // press.
        if (keyboardView != null && keyboardView.isShow()) {
            menuChat.returnToChatMenu();
            return true;
        }
        if (mentionView != null && mentionView.getVisibility() == View.VISIBLE) {
            mentionView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void onKeyEventForwarded(KeyEvent event) {
        // The back key only hides the reminder; the event is not consumed here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && remindPhoto != null) {
            remindPhoto.setVisibility(View.GONE);
        }
    }

    /** The members matching the text being typed, offered to be named. */
    public void updateUserList(Vector data) {
        // Entries that are not RosterUser are skipped, and both lists are rebuilt together so
        // clicked positions map back to users.
        mentionUsers.clear();
        List<String> names = new ArrayList<>();
        if (data != null) {
            for (Object o : data) {
                if (o instanceof RosterUser) {
                    mentionUsers.add((RosterUser) o);
                    names.add(((RosterUser) o).getDisplayName(getActivity()));
                }
            }
        }
        mentionView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        // A null or empty vector hides the list.
        mentionView.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A screenshot was just taken: offer to send it. */
    public void refreshBoardNotice(ScreenshotWatcher.Screenshot screenshot) {
        // Ignored without a path or before the view exists.
        if (screenshot == null || remindPhoto == null || TextUtils.isEmpty(screenshot.getPath())) return;
        remindPhoto.setImvLatestPhoto(screenshot.getPath());
        remindPhoto.setVisibility(View.VISIBLE);
    }

    // ---- rows of the list ----

    /** The file record of a file message, as the activity transfers and opens it. */
    private FileTransferItem toTransferItem(Message2 message) {
        MessageDetail file = message.getFile();
        // Null for messages without a file record or when the fragment is detached; callers treat
        // null as no file.
        if (file == null || getActivity() == null) return null;
        // The state path depends only on the files directory and the file key; getFileStatus
        // derives the transfer state from it and the record.
        String statePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(getActivity()), file.getFileKey());
        int state = FeatureUtils.getFileStatus(file, statePath);
        // The sender flag is true when the message's user key belongs to the logged-in user.
        return new FileTransferItem(message.getMessageId(), file.getAddress(), file.getPort(), file.getFileKey(), file.getFileSize(),
                state, statePath, file.getFileName(), file.getFilePath(), message.getNumber(), message.getCreateDate(),
                RosterUser.isLoggedInUser(getActivity(), message.getUserKey()), file.isSupportCloudDisk(), message.getThirdPartyId(),
                file.getHttpServerFileName(), file.getHttpServerFileReceiver(), file.getHttpServerFilePath(), file.getHttpServerHostName(),
                message.getUserKey(), message.getType(), file.getFileRecordTime());
    }

    private void openOrDownload(Message2 message) {
        FileTransferItem item = toTransferItem(message);
        if (item == null || listener == null) return;
        // Decision order: an existing local copy is opened; otherwise a running transfer for the
        // same keys goes to hangUpOrEnd; otherwise a download is requested. A local path whose
        // file was deleted therefore leads to a new download.
        if (!TextUtils.isEmpty(item.getLocalPath()) && new File(item.getLocalPath()).exists()) {
            listener.downloadOrOpen(item);
        } else if (listener.isTransferInProgress(item.getFileNumberKey(), item.getTransferKey(), item.isDownloadable())) {
            listener.hangUpOrEnd(item);
        } else {
            listener.onFileDownloadRequested(item);
        }
    }

    @Override
    public void onImageReady() {
        // A loaded image changes a row's height; the list follows it down only if the reader was
        // already at the bottom.
        if (isAtBottom()) scrollToLatest();
    }

    @Override
    public void onPositionAction(int sourcePosition, int targetPosition) {
        // Targets outside the current items are ignored; sourcePosition is not used.
        if (targetPosition >= 0 && targetPosition < adapter.getItemCount()) {
            listView.scrollToPosition(targetPosition);
        }
    }

    @Override
    public void onResendClick(View v, Message2 message) {
        if (listener == null) return;
        // Messages that yield no transfer record, including every message while the fragment is
        // detached, go to downloadFile instead.
        FileTransferItem item = toTransferItem(message);
        if (item != null) {
            listener.onFileRetry(item);
        } else {
            listener.downloadFile(message);
        }
    }

    @Override
    public void onCallClick(Message2 message) {
        if (listener == null) return;
        // An empty user key with voice calls allowed goes to onMessageSelect; every other case
        // goes to onMessageRetry.
        if (TextUtils.isEmpty(message.getUserKey()) && listener.canStartVoiceCall()) {
            listener.onMessageSelect(message);
        } else {
            listener.onMessageRetry(message);
        }
    }

    @Override
    public void onShareFile(boolean forward, String roomKey, Message2 message) {
        // Only message and roomKey are used; the dialog opens with onlyFile true.
        showQuickActions(new RoomInfo(message, roomKey), true);
    }

    @Override
    public void onProfileClick(RosterUser user) {
        if (listener != null) listener.openUserProfile2(user);
    }

    @Override
    public void onItemClick2(View view, Message2 message) {
        if (message.getFile() != null) {
            openOrDownload(message);
        }
    }

    @Override
    public void onMediaClick(View view, Message2 message, String filePath, int direction, int displayMode) {
        openOrDownload(message);
    }

    @Override
    public void onBoardClick(BoardInfo item) {
        // The board is not used; the board list opens only when the activity implements
        // ChatOptionFragment.ChatOptionListener.
        if (getActivity() instanceof ChatOptionFragment.ChatOptionListener) {
            ((ChatOptionFragment.ChatOptionListener) getActivity()).openBoardList();
        }
    }

    @Override
    public void onReplyClick(Message2 message) {
        // Ignored unless voice calls are allowed.
        if (listener != null && listener.canStartVoiceCall()) listener.onMessageSelect(message);
    }

    @Override
    public void onDownloadClick(Message2 message, String filePath, int direction, int displayMode) {
        FileTransferItem item = toTransferItem(message);
        // Like onSaveFile, this requests a download without checking for a local copy or a running
        // transfer.
        if (item != null && listener != null) listener.onFileDownloadRequested(item);
    }

    @Override
    public void onTextClick(String roomKey, Message2 message) {
        // a second tap on a video playing in its row opens it full screen
        openOrDownload(message);
    }

    @Override
    public void onShowDialog(RoomInfo item) {
        showQuickActions(item, false);
    }

    private void showQuickActions(RoomInfo item, boolean onlyFile) {
        if (item == null || getActivity() == null) return;
        QuickActionDialog.newInstance(item, onlyFile, false, false).show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onOpenFile(boolean forward, String roomKey, Message2 message) {
        openOrDownload(message);
    }

    @Override
    public boolean isPlayable(int position) {
        // Only rows inside the visible range may play; before layout both ends are -1, so no
        // position qualifies.
        return position >= layoutManager.findFirstVisibleItemPosition() && position <= layoutManager.findLastVisibleItemPosition();
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(int position) {
        // Null when the row at that position is not laid out.
        return listView.findViewHolderForAdapterPosition(position);
    }

    @Override
    public void onSaveFile(boolean forward, String roomKey, Message2 message) {
        FileTransferItem item = toTransferItem(message);
        if (item != null && listener != null) listener.onFileDownloadRequested(item);
    }

    @Override
    public void onUserTap(String userKey) {
        // The user is looked up through ChatActivity, so under any other host the tap opens no
        // profile.
        if (listener != null && getActivity() instanceof ChatActivity) {
            listener.openUserProfile2(((ChatActivity) getActivity()).getContactInfo(userKey));
        }
    }
}
