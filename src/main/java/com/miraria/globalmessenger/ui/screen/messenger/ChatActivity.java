/*
 * Runs one chat room screen: it hosts ChatFragment, which shows the message list and input menu,
 * and ChatOptionFragment in the right drawer, and keeps the room state for both in roomInfo. Three
 * loaders read from the local database: messages, room details and a contact search. User actions
 * become requests to MessengerCenterService. Content observers, a download receiver and a
 * directory watcher live between onStart and onStop, and the main chat receiver lives between
 * onCreate and onDestroy; all of them react to changes by restarting loaders or refreshing the
 * fragments. A room with no local row yet (negative id) is looked up again on start and on every
 * message change, and any text or files handed in at launch are sent once it resolves. Camera,
 * phone and call actions first go through runtime permission dialogs, and the request code of each
 * dialog sends the result back to the matching action.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.theme.IThemeDynamic;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.client.fire119.patient.PatientUserSettingRequest;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.VoicePlayer;
import com.miraria.globalmessenger.ui.screen.messenger.board.BoardListActivity;
import com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListByRoomKeyActivity;
import com.miraria.globalmessenger.ui.screen.messenger.contact_room_selector.ContactRoomSelectorActivity;
import com.miraria.globalmessenger.ui.screen.messenger.filelist.FileListActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.carstatus.CarStatusWebViewActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.sop.SOPCategory119Activity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.survey.SurveyWebViewActivity;
import com.miraria.globalmessenger.ui.screen.messenger.googlemap.MyGoogleMapActivity;
import com.miraria.globalmessenger.ui.screen.messenger.history.FastHistoryActivity;
import com.miraria.globalmessenger.ui.screen.messenger.map.FireMapActivity;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaPreviewSlidePhotoActivity;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaSecretPreviewSlidePhotoActivity;
import com.miraria.globalmessenger.ui.screen.messenger.setting.SettingExtensionDisplayActivity;
import com.miraria.globalmessenger.ui.screen.sip.MirariaSipActivity;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.MessengerConfig;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;
import com.garteno.lib.widget.popupmenuchat.KBMenuChat;
import com.garteno.lib.widget.popupmenuchat.MediaBucketFragment;
import com.garteno.lib.widget.popupmenuchat.MediaPreviewFragment;
import com.garteno.lib.widget.popupmenuchat.PhotoPreviewFragment;
import com.garteno.lib.widget.popupmenuchat.emoj.Emoji;
import com.garteno.lib.widget.popupmenuchat.emoj.IEmoj;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.AudioStatusEvent;
import app.messenger.AuthSession;
import app.messenger.ChatDataAccess;
import app.messenger.ChatRoomState;
import app.messenger.ChatSearchLoader;
import app.messenger.ChatThemeManager;
import app.messenger.ConfirmDialogFragment;
import app.messenger.BaseActivity;
import app.messenger.ContactProviderHelper;
import app.messenger.ContactRecord;
import app.messenger.ContactTimeCardCache;
import app.messenger.ScreenshotWatcher;
import app.messenger.DirectoryWatcher;
import app.messenger.EmoticonItem;
import app.messenger.FileItemList;
import app.messenger.ResumableFileTransfer;
import app.messenger.FileTransferItem;
import app.messenger.HttpClientProvider;
import app.messenger.MessageGroup;
import app.messenger.PlaceSuggestion;
import app.messenger.MediaPreviewAdapter;
import app.messenger.MessageLoader;
import app.messenger.DownloadRecord;
import app.messenger.ProviderFactory;
import app.messenger.QuickActionDialog;
import app.messenger.RoomDetailLoader;
import app.messenger.RoomInfo;
import app.messenger.UserParcel;
import app.messenger.RoomNameDialog;
import app.messenger.RoomTagDialog;
import app.messenger.SaveResult;
import app.messenger.ServerAddress;

public class ChatActivity extends BaseActivity implements ChatFragment.ChatFragmentListener, ChatOptionFragment.ChatOptionListener, ConfirmDialogFragment.ConfirmListener, LoaderManager.LoaderCallbacks<Vector>, IThemeDynamic, ContactInfoFragment.ContactInfoListener, PermissionDialogFragment.PermissionDialogListener, RoomNameDialog.NameListener, RoomTagDialog.OnTagsConfirmedListener, QuickActionDialog.OnQuickActionListener, VoicePlayer.PlaybackListener, MediaBucketFragment.BucketSelectListener {
    /**
     * Boolean extra read only from the result of NEW_DIALOG_ACTIVITY_REQUEST_CODE; when it is true
     * and a room key is known, the board list for this room opens after that screen returns.
     */
    private static final String BUNDLE_EXTRA_NEED_SHOW_BOARD_LIST_AFTER = "BUNDLE_EXTRA_NEED_SHOW_BOARD_LIST_AFTER";
    /**
     * These four keys are used twice: onCreate reads them from the launch intent on a fresh start,
     * and from the saved bundle after recreation, while onSaveInstanceState writes the same keys
     * back. Launch callers and the restore path must agree on them.
     */
    private static final String BUNDLE_EXTRA_FILE_LIST = "b_k_c_f_list";
    private static final String BUNDLE_EXTRA_USER_LIST = "b_k_c_c_list";
    private static final String BUNDLE_EXTRA_STATE = "b_k_c_state";
    private static final String BUNDLE_EXTRA_TEXT = "b_k_c_s_text";


    /**
     * MESSAGES_LOADER_ID and ROOM_DETAIL_LOADER are restarted on start, on content changes and on
     * several broadcasts. SEARCH_MESSAGE_LOADER is started only from onTextChanged, which always
     * passes the bundle that onCreateLoader reads. An unknown id falls back to an empty message
     * loader.
     */
    private static final int MESSAGES_LOADER_ID = 1;
    private static final int ROOM_DETAIL_LOADER = 2;
    private static final int SEARCH_MESSAGE_LOADER = 3;


    /**
     * Activity-result codes, split between two handlers: handleActivityFileResult takes camera,
     * video, media, attach picker and cloud disk, and onActivityResult takes invite, map and the
     * new-dialog result. Runtime permission dialogs use their own codes (1, 2, 4, 5, 6, 8, 9) on a
     * separate path, so the overlap in numbers does not clash.
     */
    private static final int REQUEST_CODE_INVITE_MEMBERS = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_VIDEO_CAPTURE = 3;


    private static final int REQUEST_CODE_ATTACH_PICKER = 8;
    private static final int REQUEST_CODE_MEDIA_MESSAGE = 6;

    private static final int REQUEST_CODE_CLOUD_DISK = 9;


    private static final int REQUEST_CODE_MAP = 10;


    private static final int NEW_DIALOG_ACTIVITY_REQUEST_CODE = 11;

    private static final String BUNDLE_SEARCH_STR = "BUNDLE_SEARCH_STR";


    /**
     * Set in onCreate, either newly added or found by its tag after recreation. Most callbacks
     * still check it for null because listeners can fire before or after it exists.
     */
    private ChatFragment chatFragment;
    /**
     * Drawer fragment placed in frame_chat_user_active. It is reloaded when messages change and
     * when the clear-cache confirmation runs, and its adapter is refreshed when the time-card
     * cache file changes.
     */
    ChatOptionFragment invitedListFragment;
    private TextView titleView;
    private TextView unreadBadgeView;
    /**
     * Together with roomTitle and memberCount, this caches the last arguments passed to
     * setRoomTitle, so repeated loader results with equal values skip the view updates. It
     * receives the room-detail slot that the loader passes as the badge number.
     */
    private int unreadBadgeCount;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView userCountView;
    private ViewGroup bottomSheetContainer;
    /**
     * Passed to every MessageLoader built in onCreateLoader; nothing in this class reassigns it.
     */
    private int messageLoadMode = 0;
    /**
     * Becomes true after onTextChanged sends typing state 1, so later keystrokes do not send state
     * 1 again. It returns to false when the text empties and state 0 is sent.
     */
    private boolean isAlarmEnabled;
    /**
     * Room state for the screen, taken from the launch intent or the saved bundle. A negative room
     * id means no local room row was found yet. Loaders read the id and key when they are created,
     * so every change to them is followed by restartLoader calls.
     */
    private ChatRoomState roomInfo;
    /**
     * Number kept while the CALL_PHONE permission dialog (code 4) is showing. It is dialed on
     * grant and cleared on any outcome of that request.
     */
    private String pendingPhoneNumber;
    /**
     * File number key of a download started by onFileSendRetry. fileDownloadReceiver acts only on
     * a finish broadcast for this key and then clears it. Registering and unregistering the
     * receiver also clear it, so a key left over from before the screen stopped is ignored.
     */
    private String pendingFileNumberKey;
    /**
     * pendingFilePaths, pendingUserKeys and pendingText hold content handed in at launch.
     * RoomChangeObserver sends it on the first message change once a room key can be used, then
     * clears it so it is not sent again; the three values are saved across recreation.
     */
    private ArrayList<String> pendingFilePaths;
    private ArrayList<String> pendingUserKeys;
    private String pendingText;
    private String roomTitle;
    private int memberCount;
    /**
     * Contact kept while the permission dialog with code 5 (voice) or 6 (video) is showing.
     * onRequestPermissionsResult calls it if granted and then drops it.
     */
    private UserParcel pendingContactAction;
    private AlertDialog cloudDiskDialog;
    private ViewGroup contentFrame;
    private MediaPreviewAdapter.PreviewListener popupActionListener;
    /**
     * Created with the activity on the main thread. It delivers both content observer callbacks
     * and the delayed drawer close on that thread.
     */
    private Handler uiHandler = new Handler();
    private ChatMessageObserver chatObserver = new ChatMessageObserver(uiHandler);
    private RoomChangeObserver roomObserver = new RoomChangeObserver(uiHandler);
    /**
     * Maps a user key to a roster user. Each room-detail load replaces the whole map, and
     * getContactInfo adds to it lazily. Its size stands in for the room's member count in the
     * invite limit checks.
     */
    private HashMap<String, RosterUser> contactCache = new HashMap<>();
    /**
     * Holds only names that were found non-empty, so a user with no known name is looked up again
     * every time.
     */
    private HashMap<String, String> displayNameCache = new HashMap<>();
    /**
     * Started in onResume and stopped in onPause, so screenshot events reach the fragment only
     * while the screen is in front.
     */
    private ScreenshotWatcher.Registration contentChangeWatcher;
    /**
     * Last send flag delivered by the room-detail loader. refreshRoomState reads it, and it is
     * re-evaluated only when a new load changes the value.
     */
    private boolean isRoomSendable = false;
    private Toolbar toolbar;
    private View coverToolbarView;
    private Toolbar keyboardToolbar;
    private KBMenuChat.ChatListener chatMenuListener;
    private KBMenuChat.SheetListener menuChatStateListener;
    private DirectoryWatcher directoryWatcher;
    private VoicePlayer voicePlayer;
    /**
     * Display name sent with typing packets. It is resolved once through getRoomDisplayName on the
     * first typing event and reused after that.
     */
    private String chatSessionKey;

    /**
     * Builds the listener ChatFragment gets through getChatMenuState. When the input sheet is half
     * expanded, the keyboard toolbar replaces the main toolbar and the status bar turns light
     * grey. When it is expanded or hidden, the main toolbar and the darker status bar come back.
     */
    private void initMenuChatStateListener() {
        this.menuChatStateListener = new KBMenuChat.SheetListener() {
            @Override
            public void onSheetExpanded() {
                toolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);

                HangulViewUtils.setStatusBarColor(ChatActivity.this, ContextCompat.getColor(ChatActivity.this, R.color.ht_color_19000000));
            }

            @Override
            public void onSheetHalfExpanded() {
                toolbar.setVisibility(View.GONE);
                keyboardToolbar.setVisibility(View.VISIBLE);

                HangulViewUtils.setStatusBarColor(ChatActivity.this, ContextCompat.getColor(ChatActivity.this, R.color.ht_color_cccccc));
            }

            @Override
            public void onSheetHidden() {
                toolbar.setVisibility(View.VISIBLE);
                keyboardToolbar.setVisibility(View.GONE);
                HangulViewUtils.setStatusBarColor(ChatActivity.this, ContextCompat.getColor(ChatActivity.this, R.color.ht_color_19000000));
            }
        };
    }

    /**
     * The wiring crosses the names: changes under the message URI go to roomObserver, which
     * resolves the room and sends pending content, and changes to roster users go to chatObserver,
     * which only reloads room details. Passing true also delivers changes to every descendant URI.
     */
    private void registerContentObservers() {
        getContentResolver().registerContentObserver(Message2.CONTENT_URI, true, roomObserver);
        getContentResolver().registerContentObserver(RosterUser.rosterUri, true, chatObserver);
    }

    /**
     * Picks which status the fragment shows. No local room: the new-message button. Room not
     * sendable: the new-message button if the room is active, otherwise the info text is hidden.
     * Room sendable and active: hideStatusApplication; sendable but inactive: the info text is
     * hidden. Example: roomId 7, isRoomSendable false, isRoomActive true leads to
     * showNewMessageButton.
     */
    private void refreshRoomState() {
        if (chatFragment == null) return;

        if (roomInfo.getRoomId() < 0) {
            chatFragment.showNewMessageButton();
        } else if (!isRoomSendable) {
            boolean hasFlag = ChatDataAccess.getInstance().isRoomActive(this, roomInfo.getRoomId());
            if (!hasFlag) {
                chatFragment.hideInfoText();
            } else {
                chatFragment.showNewMessageButton();
            }
        } else {
            boolean hasFlag = ChatDataAccess.getInstance().isRoomActive(this, roomInfo.getRoomId());
            if ((roomInfo.getRoomId() >= 0) && hasFlag) {
                chatFragment.hideStatusApplication();
            } else if (!hasFlag) {
                chatFragment.hideInfoText();
            } else {
                chatFragment.showNewMessageButton();
            }
        }
    }

    /**
     * Asks the service for this room's details by key. It does nothing while no key is known, for
     * example a one-to-one chat that has not been created yet.
     */
    private void requestRoomUsers() {
        if (!TextUtils.isEmpty(roomInfo.getRoomKey())) {
            MessengerCenterService.sendRoomOne(this, roomInfo.getRoomKey());
        }
    }

    /**
     * Clears the pending key before registering, so a download asked for before the screen stopped
     * cannot open a preview now. Both the private and the public-to-all finish actions go to
     * fileDownloadReceiver.
     */
    private void registerFileDownloadReceiver() {
        pendingFileNumberKey = null;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED");
        intentFilter.addAction("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(fileDownloadReceiver, intentFilter);
    }

    private void unregisterFileDownloadReceiver() {
        pendingFileNumberKey = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileDownloadReceiver);
    }

    private void unregisterContentObservers() {
        getContentResolver().unregisterContentObserver(roomObserver);
        getContentResolver().unregisterContentObserver(chatObserver);
    }

    /**
     * Called once from onCreate and undone in onDestroy rather than in onStop, so talk, typing and
     * room-list broadcasts still update state while the screen is in the background.
     */
    private void registerChatReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miraria.globalmessenger.action.ROOM.LIST.COMPLETED");
        filter.addAction("com.miraria.globalmessenger.action.GET.TALK.COMPLETED");
        filter.addAction("com.miraria.globalmessenger.action.GET.THUMBNAIL.COMPLETED");
        filter.addAction("com.miraria.globalmessenger.action.WINDOWS_OUT_ROOM");
        filter.addAction("com.miraria.globalmessenger.action.ALL.ROOM.LIST.FINISHED");
        filter.addAction("com.miraria.globalmessenger.action.AUTHENTICATED");
        filter.addAction("com.miraria.globalmessenger.action.broadcast.typing.msg");
        filter.addAction("com.miraria.globalmessenger.action.broadcast.chat.board.alarm.msg");
        filter.addAction("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please");
        LocalBroadcastManager.getInstance(this).registerReceiver(chatBroadcastReceiver, filter);
    }

    private void unregisterChatReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatBroadcastReceiver);
    }

    /**
     * Builds the listener ChatFragment gets from getMessageStyle. Photo and video previews replace
     * frame_popup_contact and are added to the back stack under the tags that onBackPressed
     * checks, so the back key pops them first.
     */
    private void initPopupActionListener() {
        popupActionListener = new MediaPreviewAdapter.PreviewListener() {
            @Override
            public void onRemoveAll() {
                if (chatFragment != null) {
                    chatFragment.clearMediaSelection();
                }
            }

            @Override
            public void onSelectedRemoved() {
                if (chatFragment != null) {
                    chatFragment.updateSelection();
                }
            }

            @Override
            public void onMediaClicked(ArrayList<PlaceSuggestion> media, int position) {
                PhotoPreviewFragment fragment = PhotoPreviewFragment.newInstance(media, position, true);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_contact, fragment, "TAG_FRAGMENT_PHOTO_PREVIEW").addToBackStack(null).commit();
            }

            @Override
            public void onItemSelected(String url) {
                MediaPreviewFragment fragment = MediaPreviewFragment.newInstance(url, true);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_contact, fragment, "TAG_FRAGMENT_VIDEO_PREVIEW").addToBackStack(null).commit();
            }

        };

    }

    /**
     * Despite the name, this asks the service for one more page of 20 older messages. A negative
     * first-message time is raised to 0, and time 0 always sends the request; other times send it
     * only when the list sits at its top cell, or when there is no fragment. The method returns
     * true whenever the service runs and the room is loadable, whether or not a request went out.
     * Example: GET.TALK.COMPLETED stored -1, so time becomes 0 and startGetTalk runs.
     */
    private boolean isRoomMembersLoadable() {
        if (MessengerCenterService.isServiceRunning(this) && roomInfo.isLoadable()) {
            long firstMessageTime = roomInfo.getFirstMessageTime();
            if (firstMessageTime < 0) {
                firstMessageTime = 0;
            }
            Logger2.logDebug("ChatActivity", "first time = " + firstMessageTime + " count = 20");
            boolean isTopCell = chatFragment != null ? chatFragment.isTopCell() : true;
            if (firstMessageTime == 0 || isTopCell) {
                MessengerCenterService.startGetTalk(this, roomInfo.getRoomKey(), firstMessageTime, "", 20, "");
            } else {
                Logger2.logDebug("ChatActivity", "first time = " + firstMessageTime + " count = 20" + "isTopCell = " + isTopCell);
            }
            return true;
        }
        return false;

    }

    /**
     * Runs the room-detail loader synchronously during onCreate, so roomInfo's members and
     * contactCache are filled before onStart and the call checks read them. Only slots 0 (members)
     * and 1 (contact map) are used here; roomInfo must already be set.
     */
    private void loadInitialData() {
        RoomDetailLoader<Vector> roomDetailLoader = new RoomDetailLoader<>(this, roomInfo.getRoomId());
        Vector data = (Vector) roomDetailLoader.loadInBackground();
        roomInfo.setMembers((ArrayList) data.get(0));
        contactCache = (HashMap) data.get(1);
    }

    /**
     * For a room with no local id, it looks the room up by key, or by the peer's user key when the
     * key is empty. On a hit it adopts the id, key and fire flag and asks for history.
     * requestRoomUsers runs in every case and is a no-op without a key.
     */
    private void resolveRoomOnStart() {
        if (roomInfo.getRoomId() < 0) {
            ChatRoom room = TextUtils.isEmpty(roomInfo.getRoomKey())
                    ? ChatDataAccess.getInstance().findRoomForUser(this, roomInfo.getUserKey())
                    : ChatDataAccess.getInstance().findRoomByRoomKey(this, roomInfo.getRoomKey());
            if (room != null) {
                roomInfo.setRoomId(room.getRoomId());
                roomInfo.setRoomDetails(room.getRoomKey(), room.isFireRoom());
                if (isHistoryFlagOn()) {
                    isRoomMembersLoadable();
                }
            }
        } else {
            if (isHistoryFlagOn()) {
                isRoomMembersLoadable();
            }
        }
        requestRoomUsers();
    }

    /**
     * Pops the back stack when the photo preview is attached and reports true, so onBackPressed
     * consumes the key. The video-preview and contact-popup helpers below work the same way with
     * their own tags.
     */
    private boolean containsFragmentPhotoPreview() {

        PhotoPreviewFragment photoPreviewFragment = (PhotoPreviewFragment) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PHOTO_PREVIEW");
        if (photoPreviewFragment != null && photoPreviewFragment.isAdded()) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private boolean dismissVideoPreview() {

        MediaPreviewFragment mediaPreviewFragment = (MediaPreviewFragment) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_VIDEO_PREVIEW");
        if (mediaPreviewFragment != null && mediaPreviewFragment.isAdded()) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Used after a drawer item opens another screen. One second later it closes the drawer without
     * animation, checking at that moment whether it is still open, so the drawer is shut when the
     * user comes back.
     */
    private void scheduleDrawerClose() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT, false);
                }
            }
        }, 1000L);
    }

    private boolean dismissPopupFragment() {
        ContactInfoFragment fragment = (ContactInfoFragment) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_POPUP");
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Only rooms with a local id have history to show; a negative id does nothing.
     */
    @Override
    public void openFastHistory() {
        if (roomInfo != null && roomInfo.getRoomId() >= 0) {
            FastHistoryActivity.launch(this, roomInfo.getRoomKey());
            scheduleDrawerClose();
        }
    }

    @Override
    protected void onConnected() {
        if (chatFragment != null) {
            chatFragment.onForegroundRefresh();
        }
        refreshRoomState();
    }

    @Override
    public void leaveRoom() {
        if (MessengerConfig.checkLeavePrivilege(this)) {
            ConfirmDialogFragment.newInstance(getString(R.string.alert_confirm_title), getString(R.string.chat_leave_confirm_msg), 1).show(getSupportFragmentManager());
        }
    }

    @Override
    public void openInviteContacts() {
        if (MessengerConfig.checkInvitePrivilege(this) && chatFragment != null && roomInfo.getRoomId() >= 0
                && ChatDataAccess.getInstance().isRoomActive(this, roomInfo.getRoomId()) && isConnected()) {
            int maxContacts = SessionUtil.getMaxNumberContact(this);
            if (contactCache.size() > maxContacts) {
                Toast.makeText(this, String.format(Locale.ENGLISH, getString(R.string.chat_max_contact_room_error), maxContacts), Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("b_k_u_k_list", roomInfo.getMemberKeys());
            bundle.putBoolean("b_k_u_k_mode", SessionUtil.isOfflineMode(this));
            bundle.putBoolean("b_k_u_k_force_show_all", false);
            bundle.putBoolean("b_k_u_k_show_disable", true);
            bundle.putBoolean("b_k_u_k_check_119_fireman_working", false);
            InviteContactActivity.startForResult(this, bundle, REQUEST_CODE_INVITE_MEMBERS);
        }
    }

    @Override
    public void confirmClearCache() {
        ConfirmDialogFragment.newInstance(getString(R.string.alert_confirm_title), getString(R.string.chat_option_clear_cache_desc), 2).show(getSupportFragmentManager());
    }

    @Override
    public void changeRoomName(String roomKey) {
        ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomKey);
        if (room != null) {
            boolean isFireRoom = room.isFireRoom();
            String roomName = room.getRoomName();
            RoomNameDialog dialog = RoomNameDialog.newInstance(room.getRoomId(), room.getRoomKey(), isFireRoom, roomName, room.isDisplayAsPublic());
            dialog.show(getSupportFragmentManager());
        }
    }

    @Override
    public boolean isMapEnabled() {
        if (roomInfo != null) {
            return roomInfo.isMapEnabled();
        }
        return false;
    }

    @Override
    public void openChatSetting() {
        if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
            SettingExtensionDisplayActivity.launchWithThemeIdAndSource(this, roomInfo.getRoomKey(), true);
            scheduleDrawerClose();
        }
    }

    /**
     * Returns null when no room state exists, unlike getChatRoomId, which returns an empty string.
     */
    public String getRoomKey() {
        if (roomInfo != null) {
            return roomInfo.getRoomKey();
        }
        return null;
    }

    @Override
    public void onBackPressed2() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void onRoomClosed() {
        MessengerCenterService service = getService();
        if (service != null) {
            service.releaseApplication();
        }
    }

    @Override
    public void openCarStatus() {
        CarStatusWebViewActivity.launch(this, roomInfo.getRoomKey());

    }

    @Override
    public boolean canStartVideoCall() {
        if (roomInfo != null && roomInfo.getMemberKeys() != null) {
            if (roomInfo.getMembers() != null && roomInfo.getMembers().size() > 1) {
                return false;
            }

            RosterUser contactInfo = null;
            if (roomInfo.getMembers().size() > 0) {
                String contactKey = roomInfo.getMembers().get(0);
                if (!TextUtils.isEmpty(contactKey)) {
                    contactInfo = getContactInfo(contactKey);
                }
            }

            VoiceIPServer server = SessionUtil.getVoiceIPServer(this);
            return SessionUtil.getVoiceIPServer(this).isSipEnable() && contactInfo != null && !TextUtils.isEmpty(contactInfo.getSipPhone()) && server.isSupportVideoCall();
        }


        return false;
    }

    @Override
    public void applyTheme() {
        ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomInfo.getRoomKey());
        int themeBackgroundDefaultColor = ContextCompat.getColor(this, R.color.theme_color_special);
        Point displaySize = HangulViewUtils.getDisplaySize(this);
        ThemeItemValue themeItemValue = ChatThemeManager.getInstance().getChatThemeItemValue(this, roomInfo.getRoomKey());
        // The wallpaper is sized to the current display, which is why onConfigurationChanged runs
        // this method again after rotation.
        Drawable wallpaperBackground = ChatThemeManager.getInstance().getWallpaperBackgroundDrawable(this, themeItemValue, displaySize.x, displaySize.y);

        boolean resetTheme = false;
        // fire room
        if (room != null && room.isFireRoom()) {
            if (toolbar == null) {
                resetTheme = true;
            } else {
                toolbar.setBackgroundResource(R.color.fire_room_bg_color);
                contentFrame.setBackgroundColor(themeBackgroundDefaultColor);
                getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.fire_room_bg_color)));
                if (chatFragment != null) chatFragment.setPushEnabled(true);
            }
        }
        // image background
        else if (wallpaperBackground != null && (!(wallpaperBackground instanceof ColorDrawable) || ((ColorDrawable) wallpaperBackground).getColor() != themeBackgroundDefaultColor)) {
            if (toolbar != null) {
                toolbar.setBackgroundResource(R.drawable.bg_chat_toolbar_border_color);
            }
            resetTheme = true;
        }
        // default background
        else {
            if (toolbar == null) {
                resetTheme = true;
            } else {
                toolbar.setBackgroundResource(R.color.theme_color_toolbar_special);
                contentFrame.setBackgroundColor(themeBackgroundDefaultColor);
                getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.theme_color_toolbar_special)));
                if (chatFragment != null) chatFragment.setPushEnabled(true);
            }
        }

        // The window background is set to the wallpaper, and the content frame is made transparent
        // so the wallpaper shows through the message list.
        if (resetTheme) {
            contentFrame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(wallpaperBackground);
            if (chatFragment != null) chatFragment.setPushEnabled(false);
        }

        if (chatFragment != null) chatFragment.updateStatusBarColor(true);

    }

    @Override
    public boolean isLastPage() {
        if (isHistoryFlagOn()) {
            return isRoomMembersLoadable();
        }
        return false;
    }

    @Override
    public MediaPreviewAdapter.PreviewListener getMessageStyle() {
        return popupActionListener;
    }

    @Override
    public void toggleFavorite() {
        if (!isConnected()) {
            return;
        }

        if (roomInfo != null && roomInfo.getRoomId() >= 0) {
            ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomInfo.getRoomKey());
            if (room == null) {
                return;
            }
            MessengerCenterService.sendRoomFavourite(this, roomInfo.getRoomKey(), room.isFavourite() ? "DEL" : "ADD");
        }
    }

    @Override
    public void openLink(String url) {
        ViewMoreContentTextActivity.startWithText(this, url);
    }

    @Override
    public void openImportantMessages() {
        if (roomInfo != null && roomInfo.getRoomId() >= 0) {
            BookMarkListByRoomKeyActivity.launch(this, roomInfo.getRoomKey());
            scheduleDrawerClose();
        }
    }

    @Override
    public boolean canStartVoiceCall() {
        if (roomInfo != null && roomInfo.getMembers() != null) {
            if (SessionUtil.isGroupCallSupported(this)) {
                boolean hasSipId = false;
                for (String userKey : roomInfo.getMembers()) {
                    if (!TextUtils.isEmpty(userKey)) {
                        RosterUser contact = getContactInfo(userKey);
                        if (contact != null && !TextUtils.isEmpty(contact.getSipPhone())) {
                            hasSipId = true;
                        }
                    }
                }
                return SessionUtil.getVoiceIPServer(this).isSipEnable() && hasSipId;
            } else {
                if (roomInfo.getMembers() != null && roomInfo.getMembers().size() > 1) {
                    return false;
                }
                RosterUser contactInfo = null;
                if (roomInfo.getMembers().size() > 0) {
                    String contactKey = roomInfo.getMembers().get(0);
                    if (!TextUtils.isEmpty(contactKey)) {
                        contactInfo = getContactInfo(contactKey);
                    }
                }

                return SessionUtil.getVoiceIPServer(this).isSipEnable() && contactInfo != null && !TextUtils.isEmpty(contactInfo.getSipPhone());
            }
        }
        return false;
    }

    @Override
    public View getAnchorView() {
        return toolbar;
    }

    /**
     * Used for painter output. The source file is marked for removal after upload, and images are
     * still compressed.
     */
    private void sendCapturedFile(String fileName) {
        sendFilePath(fileName, true, true, false);
    }

    @Override
    public void openFileList() {
        if (roomInfo != null && roomInfo.getRoomId() >= 0) {
            ChatRoomState info = new ChatRoomState();
            info.setRoomId(roomInfo.getRoomId());
            info.setRoomDetails(roomInfo.getRoomKey(), roomInfo.isMapEnabled());
            FileListActivity.launch(this, info);
            scheduleDrawerClose();
        }

    }

    @Override
    public void openBoardList() {
        if (roomInfo != null && roomInfo.getRoomId() >= 0) {
            ChatRoomState info = new ChatRoomState();
            info.setRoomId(roomInfo.getRoomId());
            info.setRoomDetails(roomInfo.getRoomKey(), roomInfo.isMapEnabled());
            BoardListActivity.start(this, info);
            scheduleDrawerClose();
        }
    }

    @Override
    public boolean isTransferInProgress(String fileNumberKey, String fileKey, boolean buildKey) {
        MessengerCenterService service = getService();
        if (service != null) {
            if (buildKey) {
                String key = MessageDetail.formatThumbnailKey(roomInfo.getRoomKey(), fileNumberKey);
                return service.isTaskRunning(roomInfo.getRoomKey(), fileNumberKey, key);
            }
            return service.isTaskRunning(roomInfo.getRoomKey(), fileNumberKey, fileKey);
        }
        return true;
    }

    /**
     * Observes message URI changes (see registerContentObservers). Its work runs on uiHandler's
     * main thread.
     */
    private class RoomChangeObserver extends ContentObserver {

        public RoomChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (chatFragment != null) {
                // A negative room id means no local room existed when the screen opened, for
                // example when starting a chat with one user. Every content change looks the room
                // up again by its key, or by that user's key when no key is set yet.
                if (roomInfo.getRoomId() < 0) {
                    // the room may have been created on the server meanwhile
                    ChatRoom room = TextUtils.isEmpty(roomInfo.getRoomKey())
                            ? ChatDataAccess.getInstance().findRoomForUser(ChatActivity.this, roomInfo.getUserKey())
                            : ChatDataAccess.getInstance().findRoomByRoomKey(ChatActivity.this, roomInfo.getRoomKey());
                    // Once the room appears locally, the screen adopts it: it marks the room as
                    // current, restarts both loaders because they captured the old negative id,
                    // requests users, and then sends any content handed in at launch.
                    if (room != null && room.getRoomId() >= 0) {
                        roomInfo.setRoomId(room.getRoomId());
                        roomInfo.setRoomDetails(room.getRoomKey(), room.isFireRoom());
                        if (isHistoryFlagOn()) {
                            isRoomMembersLoadable();
                        }
                        SessionUtil.setCurrentRoomKey(ChatActivity.this, room.getRoomKey());
                        getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, ChatActivity.this);
                        getSupportLoaderManager().restartLoader(ROOM_DETAIL_LOADER, null, ChatActivity.this);
                        requestRoomUsers();

                        // Launch content is sent only when recipient keys were also given. Files
                        // take precedence over text. Each file that still exists goes by the fast
                        // upload with a fresh UUID when connected and an active member, and by the
                        // plain HTTP upload otherwise; missing files are skipped.
                        if (pendingUserKeys != null && pendingUserKeys.size() > 0) {
                            if (pendingFilePaths != null && pendingFilePaths.size() > 0) {
                                for (String filePath : pendingFilePaths) {
                                    File fileToUpload = new File(filePath);
                                    if (fileToUpload.exists()) {
                                        if (FeatureUtils.isConnected(ChatActivity.this) && FeatureUtils.isActiveMember(ChatActivity.this, room.getRoomKey())) {

                                            MessengerCenterService.sendFileFastHttp(ChatActivity.this, room.getRoomKey(), filePath, fileToUpload.getName(), FileTypeUtil.getFileCategory(fileToUpload.getName()), pendingUserKeys, fileToUpload.length(), UUID.randomUUID().toString(), false);
                                        } else {
                                            MessengerCenterService.sendFileHttp(ChatActivity.this, room.getRoomKey(), filePath, fileToUpload.getName(), FileTypeUtil.getFileCategory(fileToUpload.getName()), pendingUserKeys, fileToUpload.length(), false);
                                        }

                                    }
                                }

                                // Emptying the lists keeps later content changes from uploading
                                // the same files again.
                                pendingUserKeys.clear();
                                pendingFilePaths.clear();

                            } else if (!TextUtils.isEmpty(pendingText)) {
                                sendTextMessage("", pendingText);
                                pendingText = null;
                            }

                        }
                    }
                } else {
                    // For a room that already exists, the first change after launch sends the
                    // pending content. Text is sent here even without recipient keys, and nulling
                    // it makes that a single send.
                    if (pendingUserKeys != null && pendingUserKeys.size() > 0) {
                        if (pendingFilePaths != null && pendingFilePaths.size() > 0) {
                            for (String filePath : pendingFilePaths) {
                                File fileToUpload = new File(filePath);
                                if (fileToUpload.exists()) {
                                    if (FeatureUtils.isConnected(ChatActivity.this) && FeatureUtils.isActiveMember(ChatActivity.this, roomInfo.getRoomKey())) {
                                        MessengerCenterService.sendFileFastHttp(ChatActivity.this, roomInfo.getRoomKey(), filePath, fileToUpload.getName(), FileTypeUtil.getFileCategory(fileToUpload.getName()), pendingUserKeys, fileToUpload.length(), UUID.randomUUID().toString(), false);
                                    } else {
                                        MessengerCenterService.sendFileHttp(ChatActivity.this, roomInfo.getRoomKey(), filePath, fileToUpload.getName(), FileTypeUtil.getFileCategory(fileToUpload.getName()), pendingUserKeys, fileToUpload.length(), false);
                                    }


                                }
                            }

                            // After sending the file, clear the list
                            pendingUserKeys.clear();
                            pendingFilePaths.clear();
                        } else if (!TextUtils.isEmpty(pendingText)) {
                            sendTextMessage("", pendingText);
                            pendingText = null;
                        }
                    } else if (!TextUtils.isEmpty(pendingText)) {
                        sendTextMessage("", pendingText);
                        pendingText = null;
                    }
                    // Every message change reloads messages and room details, which keeps the list
                    // and title current while the screen is started.
                    getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, ChatActivity.this);
                    getSupportLoaderManager().restartLoader(ROOM_DETAIL_LOADER, null, ChatActivity.this);
                }

            }

            if (invitedListFragment != null) {
                invitedListFragment.loadRoomInfo(roomInfo.getRoomKey());
            }
        }
    }


    @Override
    protected void onDisconnected() {
        if (chatFragment != null) {
            chatFragment.onTypingHide();
        }
        refreshRoomState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File results are handled first, even when the result is canceled, because a canceled
        // camera capture must still delete the file it reserved. Only after that does a cancel
        // stop further handling.
        handleActivityFileResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == NEW_DIALOG_ACTIVITY_REQUEST_CODE && data != null) {
            if (data.getBooleanExtra(BUNDLE_EXTRA_NEED_SHOW_BOARD_LIST_AFTER, false)) {
                if (!TextUtils.isEmpty(getRoomKey())) {
                    BoardListActivity.start(ChatActivity.this, this.roomInfo);
                }
            }
        }
        if (requestCode == REQUEST_CODE_MAP) {
            // The location string from the map picker goes out as an ordinary text message; an
            // empty value sends nothing.
            String value = MyGoogleMapActivity.getResultLocation(data);
            if (!TextUtils.isEmpty(value)) {
                sendTextMessage("", value);
            }
        }

        if (requestCode == REQUEST_CODE_INVITE_MEMBERS) {
            // The invite screen returns user keys and display names in two parallel lists of equal
            // order.
            inviteMembers(data.getStringArrayListExtra("b_k_u_k_list"), data.getStringArrayListExtra("b_k_n_k_list"));
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            return;
        }
        if ((containsFragmentPhotoPreview())) {
            return;
        }
        if ((dismissVideoPreview())) {
            return;
        }
        if (dismissPopupFragment()) {
            return;
        }
        if (chatFragment != null && chatFragment.isEditingMode()) {
            return;
        }
        super.onBackPressed();
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ServerAddress serverInfo = SessionUtil.getServerInfo(this);
        // Host used in the download URL built by downloadMessageFile; it is empty when no server
        // information is stored.
        siteUrl = serverInfo != null ? serverInfo.getHost() : "";
        voicePlayer = new VoicePlayer(this);

        contentFrame = (ViewGroup) findViewById(R.id.frame_chat);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        titleView = (TextView) toolbar.findViewById(R.id.tv_chat_title);
        unreadBadgeView = (TextView) toolbar.findViewById(R.id.tv_badge);
        userCountView = (TextView) toolbar.findViewById(R.id.tv_number_user);
        // The first call always updates the views because roomTitle is still null. With count 0
        // and badge 0, both the member count and the badge are hidden.
        setRoomTitle("", 0, 0);
        keyboardToolbar = (Toolbar) findViewById(R.id.keyboard_tool_bar);


        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.chatlayout);
        bottomSheetContainer = (ViewGroup) coordinatorLayout.findViewById(R.id.bottomsheet);
        coverToolbarView = findViewById(R.id.viewCoverToolbar);
        // This cover view swallows every touch on the toolbar. onPreviewVisibility shows it while
        // a media preview is open.
        coverToolbarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // disable on chat's toolbar
                return true;
            }
        });

        initMenuChatStateListener();
        initChatMenuListener();
        initPopupActionListener();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is used for its listener and navigation hooks, not its hamburger icon: the
        // indicator is disabled below and a back arrow is shown instead.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // SETTLING while the right drawer is not yet open means it is starting to open, so
                // the keyboard menu is hidden first.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        if (chatFragment != null) chatFragment.hideKeyboardMenu();
                    }
                }
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // The invite menu item toggles the right drawer. Returning false lets the
                // activity's onOptionsItemSelected continue to super.
                if (item != null && item.getItemId() == R.id.mnu_invite_contact) {
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                }
                return false;
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackground(R.color.ht_common_status_bar_color_default);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(HangulViewUtils.getThemeColor(this, R.attr.ht_ic_action_back));
        // The back arrow detaches the fragment's keyboard watcher, then runs the full
        // onBackPressed chain.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatFragment != null) {
                    chatFragment.detachKeyboardWatcher();
                }
                onBackPressed();
            }
        });


        // On a fresh start, both fragments are added and the room state and pending content come
        // from the intent. After recreation the FragmentManager has restored the fragments, so
        // they are found by tag and state comes from the bundle.
        if (savedInstanceState == null) {
            invitedListFragment = ChatOptionFragment.newInstance((Bundle) null);
            chatFragment = ChatFragment.newInstance((Bundle) null);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_chat, chatFragment, "fragment_chat_tag").add(R.id.frame_chat_user_active, invitedListFragment, "fragment_chat_invited_list_tag").commit();
            roomInfo = getIntent().getParcelableExtra(BUNDLE_EXTRA_STATE);

            pendingFilePaths = getIntent().getStringArrayListExtra(BUNDLE_EXTRA_FILE_LIST);
            pendingText = getIntent().getStringExtra(BUNDLE_EXTRA_TEXT);
            pendingUserKeys = getIntent().getStringArrayListExtra(BUNDLE_EXTRA_USER_LIST);
        } else {
            chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("fragment_chat_tag");
            invitedListFragment = (ChatOptionFragment) getSupportFragmentManager().findFragmentByTag("fragment_chat_invited_list_tag");
            roomInfo = savedInstanceState.getParcelable(BUNDLE_EXTRA_STATE);
            pendingFilePaths = savedInstanceState.getStringArrayList(BUNDLE_EXTRA_FILE_LIST);
            pendingText = savedInstanceState.getString(BUNDLE_EXTRA_TEXT);
            pendingUserKeys = savedInstanceState.getStringArrayList(BUNDLE_EXTRA_USER_LIST);
        }
        // initLoader reuses loaders that survived recreation. onStart restarts them anyway, once
        // the room id may have changed.
        getSupportLoaderManager().initLoader(MESSAGES_LOADER_ID, null, this);
        getSupportLoaderManager().initLoader(ROOM_DETAIL_LOADER, null, this);

        if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
            // Resets paging for any room with a key, so history paging starts over each time the
            // screen is created.
            roomInfo.setPageInfo(0, -1);
        }
        registerChatReceiver();

        loadInitialData();
    }

    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {
        if (id == MESSAGES_LOADER_ID) {
            if (roomInfo == null) {
                return new MessageLoader<>(this, -1, "", messageLoadMode, 0, 0);
            } else {
                return new MessageLoader<>(this, roomInfo.getRoomId(), roomInfo.getRoomKey(), messageLoadMode, 0, roomInfo.getFirstMessageTime());
            }
        } else if (id == ROOM_DETAIL_LOADER) {
            if (roomInfo == null) {
                return new RoomDetailLoader<>(this, -1);
            } else {
                return new RoomDetailLoader<>(this, roomInfo.getRoomId());
            }
        } else if (id == SEARCH_MESSAGE_LOADER) {
            String searchStr = args.getString(BUNDLE_SEARCH_STR);
            if (roomInfo == null) {
                return new ChatSearchLoader<>(this, null, searchStr);
            } else {
                return new ChatSearchLoader<>(this, contactCache.values(), searchStr);
            }
        }
        return new MessageLoader<>(this, -1, "", messageLoadMode, 0, 0);
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the patient-info request started by requestPatientInfo, matched by the same tag
        // string.
        HttpClientProvider.cancelByTag("TAG_REQUEST_PATIENT_INFORMATION");
        // Clearing the window background drops the wallpaper drawable set by applyTheme.
        getWindow().setBackgroundDrawable(null);
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }

        if (chatFragment != null) {
            chatFragment.releaseResources();
        }
        if (cloudDiskDialog != null) {
            cloudDiskDialog.dismiss();
            cloudDiskDialog = null;
        }
        unregisterChatReceiver();
        voicePlayer.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (chatFragment != null) {
            chatFragment.onKeyEventForwarded(event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contentChangeWatcher != null) {
            contentChangeWatcher.stop();
            contentChangeWatcher = null;
        }

        if (chatFragment != null) {
            chatFragment.onPauseView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission codes map to actions: 1 photo capture, 2 video capture, 4 dialing the pending
        // number, 8 and 9 a room SIP call (9 is video), 5 and 6 a direct call to the pending
        // contact (6 is video). Codes 8, 9, 5 and 6 need every requested permission granted.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Before handing off to the camera, it clears the app-visible flag and the session
                // lock, the same steps onCameraClick takes.
                GlobalMessenger.appVisible = false;
                AuthSession.getInstance(this).setLocked(false);
                AppUtil.captureImage(this, REQUEST_CODE_CAMERA);
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GlobalMessenger.appVisible = false;
                AuthSession.getInstance(this).setLocked(false);
                AppUtil.captureVideo(this, REQUEST_CODE_VIDEO_CAPTURE);
            }
        } else if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !TextUtils.isEmpty(pendingPhoneNumber)) {
                AppUtil.dial(this, pendingPhoneNumber, getString(R.string.intent_phone_call_error));
            }
            // The number is dropped whether or not permission was granted, so a later denial
            // cannot dial a stale number.
            pendingPhoneNumber = null;

        } else if (requestCode == 8 || requestCode == 9) {
            boolean hasPermission = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            if (hasPermission) {
                startSipCall(requestCode == 9);
            }
        } else if (requestCode == 5 || requestCode == 6) {
            boolean hasPermission = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            if (hasPermission && pendingContactAction != null) {
                startDirectCall(pendingContactAction.getEmail(), pendingContactAction.getKey(), pendingContactAction.getTitle(), requestCode == 6);
            }
            // The contact is dropped after every result for codes 5 and 6.
            pendingContactAction = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop cleared the window background, so the theme is applied again each time the screen
        // returns.
        applyTheme();

        if (contentChangeWatcher != null) {
            contentChangeWatcher.stop();
        }
        // Any watcher still running is stopped first, so at most one registration is live.
        // Screenshot events refresh the fragment's board notice.
        contentChangeWatcher = new ScreenshotWatcher.Registration(getContentResolver());
        contentChangeWatcher.start(new ScreenshotWatcher.Registration.Listener() {
            @Override
            public void onScreenshot(ScreenshotWatcher.Screenshot change) {
                if (chatFragment != null) {
                    chatFragment.refreshBoardNotice(change);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These writes pair with the bundle reads in onCreate; pending content not yet sent
        // survives recreation.
        outState.putParcelable(BUNDLE_EXTRA_STATE, roomInfo);

        outState.putString(BUNDLE_EXTRA_TEXT, pendingText);
        outState.putStringArrayList(BUNDLE_EXTRA_FILE_LIST, pendingFilePaths);
        outState.putStringArrayList(BUNDLE_EXTRA_USER_LIST, pendingUserKeys);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Start order: the listeners are registered before resolveRoomOnStart, so a change that
        // lands during the lookup is not missed. The room is marked as current only after the key
        // may have been filled in. The loaders restart last, so they pick up the resolved id.
        registerContentObservers();
        startFileWatching();
        registerFileDownloadReceiver();
        resolveRoomOnStart();
        if (roomInfo.getRoomKey() != null) {
            SessionUtil.setCurrentRoomKey(this, roomInfo.getRoomKey());
        }
        refreshRoomState();
        ContactTimeCardCache.getInstance().onRoomOpened(this, roomInfo.getRoomKey());
        getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, this);
        getSupportLoaderManager().restartLoader(ROOM_DETAIL_LOADER, null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the current-room mark set in onStart, so this room is no longer treated as the
        // open one while the screen is stopped.
        SessionUtil.setCurrentRoomKey(this, "");
        unregisterContentObservers();
        stopFileWatching();
        unregisterFileDownloadReceiver();

        if (chatFragment != null) {
            // The message list is refreshed and detail views are stopped while the screen is not
            // visible, and voice playback is halted.
            chatFragment.refreshMessageList(true);
            chatFragment.onStopViewDetail();
        }
        voicePlayer.stop();
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public ViewGroup getChatContainer() {
        return bottomSheetContainer;
    }

    @Override
    public void requestPatientInfo(String roomKey) {
        if (invitedListFragment != null && invitedListFragment.isAdded()) {
            invitedListFragment.progressHelper.showDefaultLoading();
        }
        PatientUserSettingRequest request = new PatientUserSettingRequest(ChatActivity.this, roomKey);
        request.requestWithCallBack(new ChatSettingCallback(ChatActivity.this, roomKey), "TAG_REQUEST_PATIENT_INFORMATION");
    }

    @Override
    public void renameTag(String roomKey) {
        ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomKey);
        if (room != null) {
            RoomTagDialog dialog = RoomTagDialog.newInstance(room.getRoomId(), roomKey, room.getRoomTag(), ChatDataAccess.getInstance().getAllRoomTags(this));
            dialog.show(getSupportFragmentManager());
        }
    }

    @Override
    public void openMap() {
        if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
            FireMapActivity.start(this, roomInfo.getRoomKey());
        }

    }

    @Override
    public void startCall(boolean isVideo) {
        checkCallPermission(isVideo);
    }

    public void checkCallPermission(boolean isVideo) {
        // The drawer closes without animation before any call. Video needs AV_PERMISSIONS and uses
        // dialog code 9; voice needs REQUIRED_PERMISSIONS and uses code 8. A grant reaches
        // startSipCall through onRequestPermissionsResult.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT, false);
        }
        if (isVideo) {
            if (PermissionUtils.isPermissionGranted(this, PermissionUtils.AV_PERMISSIONS)) {
                startSipCall(isVideo);
            } else {
                PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(this), 9, PermissionUtils.AV_PERMISSIONS).showDialog(getSupportFragmentManager());
            }
        } else {
            if (PermissionUtils.isPermissionGranted(this, PermissionUtils.REQUIRED_PERMISSIONS)) {
                startSipCall(isVideo);
            } else {
                PermissionDialogFragment.newInstance(PermissionUtils.getAudioCallPermissionMessage(this), 8, PermissionUtils.REQUIRED_PERMISSIONS).showDialog(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void hangUpOrEnd(FileTransferItem fileItem) {
        if (fileItem.isDownloadable()) {
            MessengerCenterService.sendStopDownloadNonTcp(this, MessageDetail.formatThumbnailKey(roomInfo.getRoomKey(), fileItem.getFileNumberKey()), !fileItem.isCancelled());
        } else if (fileItem.isThumbnailType()) {
            MessengerCenterService.sendStopDownloadNonTcp(this, fileItem.getTransferKey(), !fileItem.isCancelled());
        } else {
            MessengerCenterService.sendStopDownload(this, fileItem.getTransferKey(), !fileItem.isCancelled());
            if (fileItem.isCancelled() && SessionUtil.hasSupportApi(this, "MFILECANCEL")) {
                if (roomInfo != null) {
                    MessengerCenterService.startFileCancel(this, roomInfo.getRoomKey(), fileItem.getTransferKey());
                }
            }
        }
    }

    @Override
    public void openUserProfile(RosterUser profile) {
        openUserProfile2(profile);
    }

    @Override
    public void openSurveyCategory(int position) {
        // Position 4 opens the SOP category list; every other position opens the survey page for
        // this room at that position.
        if (position == 4) {
            SOPCategory119Activity.start4(this);
        } else {
            SurveyWebViewActivity.start(this, roomInfo.getRoomKey(), position);
        }
    }

    @Override
    public void hidePhotoPreview(String content) {
        // The previewed content is sent as a file path; the source is kept and images are
        // compressed.
        sendFilePath(content, false, true, false);
    }

    public RosterUser getContactInfo(String contactKey) {
        // Cache first, then the contact provider, and only found contacts are stored. A key
        // unknown to the provider is queried again on every call.
        RosterUser contactInfo = contactCache.get(contactKey);
        if (contactInfo == null) {
            contactInfo = ContactProviderHelper.getInstance().queryContactByUserKey(this, contactKey);
            if (contactInfo != null) {
                contactCache.put(contactKey, contactInfo);
            }
        }
        return contactInfo;
    }

    @Override
    public void setPushEnabled(boolean isEnabled) {
        if (!isConnected()) {
            return;
        }

        if (roomInfo != null && roomInfo.getRoomId() >= 0) {
            ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomInfo.getRoomKey());
            if (room == null || room.isPushAlertOn() == isEnabled) {
                return;
            }
            MessengerCenterService.setRoomPushAlert(this, roomInfo.getRoomKey(), !room.isPushAlertOn());
        }
    }

    public boolean isGroupwareItemSelected(String itemKey, String room) {
        // Asks the voice player whether this item in this room is the one playing.
        return voicePlayer.isPlaying(itemKey, room);
    }

    @Override
    public void openUserProfile2(RosterUser profile) {
        if (!visible) {
            return;
        }
        if (profile == null) {
            return;
        }

        if (profile.getUserKeyInfo().hasCodeA() || profile.getUserKeyInfo().hasCodeG()) {
            return;
        }

        if (chatFragment != null) {
            chatFragment.detachKeyboardWatcher();
        }
        ContactInfoFragment fragment = ContactInfoFragment.newInstance(this, new UserParcel(this, profile, false), true);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_contact, fragment, "TAG_FRAGMENT_POPUP").addToBackStack(null).commit();
    }

    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector data) {

        // Messages go to the fragment, and the count is stored as a string; a null list stores
        // "0".
        if (loader instanceof MessageLoader) {
            if (chatFragment != null) {
                FileItemList list = (FileItemList) data;
                chatFragment.updateMessages(list, roomInfo.getRoomKey(), roomInfo.getRoomId());
                SessionUtil.setRoomKeyRoomCount(this, list == null ? "0" : list.size() + "");
            }
        } else if (loader instanceof RoomDetailLoader) {
            // The room-detail vector has a fixed layout: 0 members, 1 contact map, 2 send flag, 3
            // badge number, 4 title, 5 member keys, 6 member count, and an optional 7 patient
            // text. Slots 3 and 6 are parsed from their string form, so a value that is not a
            // number throws here.
            roomInfo.setMembers((ArrayList) data.get(0));
            contactCache = (HashMap<String, RosterUser>) data.get(1);
            boolean isRoomSendable = (Boolean) data.get(2);
            int memberLimit = Integer.parseInt(data.get(3).toString());

            String title = data.get(4).toString();
            roomInfo.setMemberKeys((ArrayList) data.get(5));
            int memberCount = Integer.parseInt(data.get(6).toString());
            String strPatient = data.size() > 7 ? data.get(7).toString() : "";
            // The status bar is re-evaluated only when the send flag actually changes.
            if (this.isRoomSendable != isRoomSendable) {
                this.isRoomSendable = isRoomSendable;
                refreshRoomState();
            }
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.chat_title);
            }

            setRoomTitle(title, memberLimit, memberCount);
            if (chatFragment != null) {
                chatFragment.updateStatusBarColor(false);
            }

            // The drawer gets the same members, title and count, and the options menu is rebuilt
            // so the invite item matches the room.
            if (invitedListFragment != null) {
                invitedListFragment.updateOptions(roomInfo.getMembers(), title, strPatient, memberCount, roomInfo.getRoomKey());
                supportInvalidateOptionsMenu();
            }
        } else if (loader instanceof ChatSearchLoader) {
            // Results of the contact search feed the fragment's mention list.
            chatFragment.updateUserList(data);
        }

    }

    @Override
    public void downloadOrOpen(FileTransferItem fileItem) {
        File filePath = new File(fileItem.getFilePath());
        if (!filePath.exists()) {
            return;
        }
        if (FeatureUtils.isFileDownloadAllowed(this)) {
            if (fileItem.getType() == 2) {
                MirariaPreviewSlidePhotoActivity.launch(this, roomInfo.getRoomKey(), fileItem.getFileNumberKey());
            } else if (fileItem.getType() == 3) {
                MirariaPreviewVideoFileActivity.startWithRoomFile(ChatActivity.this, roomInfo.getRoomKey(), fileItem.getFileNumberKey());
            } else if (fileItem.getType() == 7) {
                if (voicePlayer.isPlaying(fileItem)) {
                    voicePlayer.stop();
                } else {
                    voicePlayer.play(fileItem);
                }
                if (chatFragment != null) {
                    chatFragment.notifyAdapterChanged();
                }

            } else {
                AppUtil.openFile(this, filePath, fileItem.getDisplayFileName(), 100, getString(R.string.application_not_found_error));
            }

        } else {
            if (fileItem.getType() == 3) {
                MirariaSecretPreviewVideoActivity.startWithPath(this, fileItem.getFilePath());
            } else if (fileItem.getType() == 2) {
                MirariaSecretPreviewSlidePhotoActivity.launch(this, roomInfo.getRoomKey(), fileItem.getFileNumberKey());

            } else if (fileItem.getType() == 7) {
                if (voicePlayer.isPlaying(fileItem)) {
                    voicePlayer.stop();
                } else {
                    voicePlayer.play(fileItem);
                }
                if (chatFragment != null) {
                    chatFragment.notifyAdapterChanged();
                }
            }
        }
    }

    @Override
    public void downloadFile(Message2 msg) {
        closeChatMenu();
        if (isConnected()) {
            Account myInfo = AccountStore.getActiveAccount(this);
            if (myInfo != null) {
                ChatDataAccess.getInstance().updateSendStatus(this, msg.getMessageId(), 2);


                MessengerCenterService.sendMessage(this, roomInfo.getRoomKey(), msg.getClientId(), myInfo.getUserKey(), msg.getEmoticon(), msg.getBody());
            }
        }
    }

    @Override
    public void onMessageSelect(Message2 item) {
        checkCallPermission(item.getSipType() == 1);
    }

    private boolean isHistoryFlagOn() {
        // Always true, so every history request it guards runs.
        return true;
    }

    @Override
    public void onMessageSelectDelete(Message2 item) {
        Account myInfo = AccountStore.getActiveAccount(this);
        if (myInfo == null) {
            return;
        }
        ChatDataAccess.getInstance().deleteMessageTextById(this, item.getMessageId());
    }

    @Override
    public KBMenuChat.SheetListener getChatMenuState() {
        return menuChatStateListener;
    }

    @Override
    public void onMessageRetry(Message2 item) {
        String number = item.getUserKey();
        if (TextUtils.isEmpty(number)) {
            if (roomInfo.getMembers().size() > 0) {
                number = roomInfo.getMembers().get(0);
            }
        }
        RosterUser contactInfo = getContactInfo(number);
        if (contactInfo == null) {
            return;
        }
        if (item.getSipType() == 0) {
            if (PermissionUtils.isPermissionGranted(this, PermissionUtils.REQUIRED_PERMISSIONS)) {
                startDirectCall(contactInfo.getDisplayName(this), contactInfo.getUserKey(), contactInfo.getSipPhone(), false);
            } else {
                pendingContactAction = new UserParcel(this, contactInfo, false);
                PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(this), 5, PermissionUtils.REQUIRED_PERMISSIONS).showDialog(getSupportFragmentManager());
            }
        } else {
            if (PermissionUtils.isPermissionGranted(this, PermissionUtils.AV_PERMISSIONS)) {
                startDirectCall(contactInfo.getDisplayName(this), contactInfo.getUserKey(), contactInfo.getSipPhone(), true);
            } else {
                pendingContactAction = new UserParcel(this, contactInfo, false);
                PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(this), 6, PermissionUtils.AV_PERMISSIONS).showDialog(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onFileSendRetry(FileTransferItem fileItem) {
        pendingFileNumberKey = fileItem.getFileNumberKey();
        downloadMessageFile(fileItem, false);
    }

    @Override
    public void onFileRetry(FileTransferItem fileItem) {
        if (isConnected()) {
            if (fileItem.getSendState() != 3 && fileItem.getSendState() != 6 && fileItem.getSendState() != 7) {
                if (fileItem.getSendState() == 5) {
                    FileUtils.deletePath(FileStorage.resolveFilePath(this, fileItem.getTransferKey()));
                    FileUtils.deletePath(ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(this), fileItem.getTransferKey()));
                    if (TextUtils.isEmpty(fileItem.getThumbnailPath())
                            || !SessionUtil.hasSupportApi(this, "SENDFILE_CLIENT_KEY")) {
                        ChatDataAccess.getInstance().deleteMessageFileById(this, fileItem.getMessageId());
                    }
                    sendImageOrFile(fileItem.getFilePath(), true, false, fileItem.getThumbnailPath(), false);
                }
            } else {
                if (fileItem.getSendState() == 7) {
                    FileUtils.deletePath(FileStorage.resolveFilePath(this, fileItem.getTransferKey()));
                    FileUtils.deleteRecursively(new File(fileItem.getLocalPath()));
                    fileItem.setLocalPath("");
                } else {
                    FileUtils.deleteRecursively(new File(fileItem.getLocalPath()));
                }
                onFileSendRetry(fileItem);
            }
            if (chatFragment != null) {
                chatFragment.notifyAdapterChanged();
            }
        }
    }

    private void handleActivityFileResult(int requestCode, int resultCode, Intent data) {
        // Camera: the path comes from the saved output URI, and a cancel deletes that file. Video:
        // the path comes from the returned data URI, with isCamera set. Media: the painter's
        // SaveResult extra. Attach: the "files" list. Cloud disk: the explorer's selected items.
        if (requestCode == REQUEST_CODE_CAMERA) {

            String imagePath = FileUtils.getPathFromUri(ChatActivity.this, AppUtil.getSavedFileUri(ChatActivity.this));
            if (resultCode == Activity.RESULT_CANCELED) {
                FileUtils.deletePath(imagePath);
                return;
            }

            sendFilePath(imagePath, false, true, false);
        } else if (requestCode == REQUEST_CODE_VIDEO_CAPTURE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            sendFilePath(FileUtils.getPathFromUri(this, data.getData()), false, true, true);
        } else if (requestCode == REQUEST_CODE_MEDIA_MESSAGE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            SaveResult saveResult = data.getParcelableExtra("r");
            sendCapturedFile(FileUtils.getPathFromUriString(this, saveResult.getName()));
        } else if (requestCode == REQUEST_CODE_ATTACH_PICKER) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            Bundle bundle = data.getExtras();
            ArrayList<String> files = bundle.getStringArrayList("files");
            if (files != null) {
                for (String file : files) {
                    sendFilePath(FileUtils.getPathFromUriString(this, file), false, true, false);
                }
            }
        } else if (requestCode == REQUEST_CODE_CLOUD_DISK) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            ArrayList<ContactRecord> fileItems = CloudDiskFileExplorer.getResultFiles(data);
            if (fileItems != null) {
                for (ContactRecord fileItem : fileItems) {
                    sendCloudDiskFile(fileItem);
                }
            }
        }
    }

    private void initChatMenuListener() {
        // Builds the input-menu callbacks that ChatFragment gets from getMenuOptions.
        chatMenuListener = new KBMenuChat.ChatListener() {
            @Override
            public void onPreviewVisibility(boolean show) {
                // While a media preview is open, the toolbar is covered and the drawer is locked
                // closed, so neither can be used over the preview.
                if (coverToolbarView != null && drawerLayout != null) {
                    coverToolbarView.setVisibility(show ? View.VISIBLE : View.GONE);
                    drawerLayout.setDrawerLockMode(show ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }

            @Override
            public void onTextQuote(String text) {

                // The quoted value is treated as a URI string and sent as a file, with the source
                // marked for removal.
                String quotePath = FileUtils.getPathFromUriString(ChatActivity.this, text);
                sendFilePath(quotePath, true, true, false);
                if (chatFragment != null) {
                    chatFragment.scrollToLatest();
                }
            }

            @Override
            public void onSend(String senderIds, String content) {
                // The quote text is built from the sender ids and the content, then sent as text
                // with an empty thread.
                sendTextMessage("", FeatureUtils.appendQuote(senderIds, content));
            }

            @Override
            public void onImageSent(Uri imageUri) {
                sendUriFile(imageUri, "");
            }

            public void onCameraAction() {
                // Lets the listener's own onCameraClick run the permission check.
                onCameraClick();
            }

            @Override
            public void onMediaAdded(ArrayList<String> filePaths) {
                // Each picked path is resolved from its URI string and sent in turn, then the list
                // scrolls to the newest message.
                for (String path : filePaths) {
                    String filePath = FileUtils.getPathFromUriString(ChatActivity.this, path);
                    sendFilePath(filePath, false, true, false);
                }
                if (chatFragment != null) {
                    chatFragment.scrollToLatest();
                }
            }

            @Override
            public void onVideosAdded(ArrayList<String> filePaths) {
                for (String path : filePaths) {
                    String filePath = FileUtils.getPathFromUriString(ChatActivity.this, path);
                    sendFilePath(filePath, false, true, false);
                }
                if (chatFragment != null) {
                    chatFragment.scrollToLatest();
                }
            }

            @Override
            public void onSelectionChanged() {
                if (chatFragment != null) {
                    chatFragment.scrollToLatest();
                }
            }

            @Override
            public void onTextChanged(String textFilter) {
                // Typing state follows the text: empty sends 0, and the first non-empty text sends
                // 1 once. Example: typing "a" then "ab" sends 1 once; clearing sends 0. Every
                // change also restarts the contact search with the text.
                if (TextUtils.isEmpty(textFilter)) {
                    setCallType(0);
                } else {
                    if (!isAlarmEnabled) {
                        setCallType(1);
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_SEARCH_STR, textFilter);
                getSupportLoaderManager().restartLoader(SEARCH_MESSAGE_LOADER, bundle, ChatActivity.this);
            }

            public void onCameraClick() {
                // With the camera granted, capture starts at once; otherwise dialog code 1 asks
                // first. The chat menu closes either way.
                if (PermissionUtils.isPermissionGranted(ChatActivity.this, Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(ChatActivity.this).setLocked(false);
                    AppUtil.captureImage(ChatActivity.this, REQUEST_CODE_CAMERA);
                } else {
                    PermissionDialogFragment.newInstance(PermissionUtils.getCameraPermissionMessage(ChatActivity.this), 1, new String[]{Manifest.permission.CAMERA}).showDialog(getSupportFragmentManager());
                }
                if (chatFragment != null) {
                    chatFragment.closeChatMenu();
                }
            }

            @Override
            public void onCameraVideoClick() {
                // Same as the photo path, with dialog code 2 and video capture.
                if (PermissionUtils.isPermissionGranted(ChatActivity.this, Manifest.permission.CAMERA)) {
                    GlobalMessenger.appVisible = false;
                    AuthSession.getInstance(ChatActivity.this).setLocked(false);
                    AppUtil.captureVideo(ChatActivity.this, REQUEST_CODE_VIDEO_CAPTURE);
                } else {
                    PermissionDialogFragment.newInstance(PermissionUtils.getCameraPermissionMessage(ChatActivity.this), 2, new String[]{Manifest.permission.CAMERA}).showDialog(getSupportFragmentManager());
                }

                if (chatFragment != null) {
                    chatFragment.closeChatMenu();
                }
            }

            @Override
            public void onSelectionCleared() {
                if (chatFragment != null) {
                    chatFragment.clearMediaSelection();
                }
            }

            @Override
            public void onPreviewHidden() {
                onPreviewVisibility(false);
            }

            @Override
            public void onPreviewCleared() {
                onPreviewVisibility(false);
                onSelectionCleared();
            }

            @Override
            public void onNoteClick() {
                // The painter result returns under REQUEST_CODE_MEDIA_MESSAGE and is sent through
                // sendCapturedFile.
                AppUtil.openPainter(ChatActivity.this, REQUEST_CODE_MEDIA_MESSAGE, false);
            }

            private void setCallType(int type) {
                // Runs only with an account and a room key. isAlarmEnabled changes only when a
                // typing packet was actually sent, so a call without a room does not change it.
                Account myInfo = AccountStore.getActiveAccount(ChatActivity.this);
                if (myInfo != null && roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
                    if (TextUtils.isEmpty(chatSessionKey)) {
                        chatSessionKey = getRoomDisplayName(myInfo.getUserKey());
                    }

                    MessengerCenterService.sendTyping(ChatActivity.this, roomInfo.getRoomKey(), myInfo.getUserKey(), chatSessionKey, type);

                    if (type == 1) {
                        isAlarmEnabled = true;
                    } else {
                        isAlarmEnabled = false;
                    }
                }

            }

            @Override
            public void onSendWithEmoji(String key1, String key2, IEmoj iEmoj) {
                // An EmoticonItem is sent with its name as the thread and the quoted keys as text;
                // an Emoji is sent as its unicode text. Other IEmoj types are ignored.
                if (iEmoj instanceof EmoticonItem) {
                    EmoticonItem item = (EmoticonItem) iEmoj;
                    sendTextMessage(item.getEmojiName(), FeatureUtils.appendQuote(key1, key2));
                } else if (iEmoj instanceof Emoji) {
                    Emoji emoji = (Emoji) iEmoj;
                    sendTextMessage("", emoji.getUnicode());
                }
            }

            @Override
            public void onAttachClick() {
                AppUtil.pickFiles(ChatActivity.this, REQUEST_CODE_ATTACH_PICKER);
            }

            @Override
            public void onMapClick() {
                MyGoogleMapActivity.start(ChatActivity.this, REQUEST_CODE_MAP);
            }

            @Override
            public void onCloudClick() {
                // Opens the cloud disk with the server host, the account names and the device id;
                // the picked files come back under REQUEST_CODE_CLOUD_DISK.
                Account myInfo = AccountStore.getActiveAccount(ChatActivity.this);
                ServerAddress server = SessionUtil.getServerInfo(ChatActivity.this);
                if (myInfo != null && server != null) {
                    AppUtil.openCloudDisk(ChatActivity.this, REQUEST_CODE_CLOUD_DISK, server.getHost(), myInfo.getDisplayName(), myInfo.getUserName(), SessionUtil.getUniqueDeviceId(ChatActivity.this));
                }
            }
        };
    }

    @Override
    public KBMenuChat.ChatListener getMenuOptions() {
        return this.chatMenuListener;
    }

    @Override
    public String getChatRoomId() {
        return roomInfo != null ? roomInfo.getRoomKey() : "";
    }

    @Override
    public void onRoomLoaded() {
        // the drawer refreshed the room from the server: show its new members and title
        getSupportLoaderManager().restartLoader(ROOM_DETAIL_LOADER, null, this);
    }

    @Override
    public boolean isFireRoom() {
        return isMapEnabled();
    }

    @Override
    protected void onConnecting() {
        super.onConnecting();
        if (chatFragment != null) {
            chatFragment.clearCache();
        }
    }

    /**
     * Shares a local file with a companion app whose package name is fixed, with a second name for
     * one build type. If sharing fails, a dialog offers the store page for that package; the
     * dialog is kept so onDestroy can dismiss it.
     */
    private void sendUriFileToServer(String filePath, String receiver) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        String webDisk = "webdisk.globalgroupware.com.vn.hp";
        if (GlobalMessenger.isMofficeBuild(this)) {
            webDisk = "webdisk.moffice.com.vn.hp";
        }
        if (!AppUtil.shareFileToPackage(this, webDisk, file, receiver, 102, getString(R.string.application_not_found_error))) {
            final String hostName = webDisk;
            String message = getString(R.string.application_clouddisk_not_found_error);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtil.openMarket(ChatActivity.this, hostName);
                }
            });
            cloudDiskDialog = builder.create();
            cloudDiskDialog.show();
        }
    }

    private void startSipCall(boolean isVideo) {
        // current account
        Account myInfo = AccountStore.getActiveAccount(this);
        // The caller's own key is removed from a copy of the member keys. More than one
        // SIP-capable member means a room call (dialer type 3, room key, room display name);
        // otherwise it is a direct call to the first remaining member.
        if (myInfo == null) {
            return;
        }

        if (!isConnected()) {
            Toast.makeText(this, R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
            closeChatMenu();
            return;
        }

        if (roomInfo == null || roomInfo.getMemberKeys() == null || roomInfo.getMemberKeys().size() <= 0) {
            return;
        }

        ArrayList<String> userKeys = new ArrayList<>(roomInfo.getMemberKeys());
        userKeys.remove(myInfo.getUserKey());

        // Example: members [me, A, B] where A and B both have SIP phones makes a room call. If
        // only A has one and A comes first, A is called directly.
        if (containsMultipleRegistered(userKeys)) {

            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT, false);
            }

            String displayName = myInfo.getUserName();
            String sipPassword = myInfo.getSipPassword();
            VoiceIPServer server = SessionUtil.getVoiceIPServer(this);
            String sipServer = server.getSipIP(this);
            int sipPort = server.getSipPort();
            boolean isUdp = server.isUDP();
            // The previous SIP session is cleared before each dialer start; a dialer that is not
            // registered shows a toast.
            SipController.clearSession();

            ChatRoom room = ChatDataAccess.getInstance().getFullRoomByRoomKey(ChatActivity.this, roomInfo.getRoomKey());
            String displayNameContact = room != null ? room.getDisplayName(ChatActivity.this, new ProviderFactory() {
                @Override
                public RosterUser createProvider(String userKey) {
                    return getContactInfo(userKey);
                }
            }) : "";

            if (!MirariaSipActivity.startSipDialerIfRegistered(ChatActivity.this, sipServer, sipPort, "", displayNameContact, isUdp, displayName, sipPassword, "", "", 3, isVideo, roomInfo.getRoomKey())) {
                Toast.makeText(ChatActivity.this, R.string.call_state_null, Toast.LENGTH_SHORT).show();
            }
        } else {
            // A room holding only the caller's key leaves this list empty, and no call is made.
            if (userKeys.isEmpty()) {
                return;
            }
            // Only the first remaining member is checked; no call starts when it has no contact or
            // no SIP phone.
            RosterUser toContact = getContactInfo(userKeys.get(0));
            if (toContact == null) {
                return;
            }
            String displayName = myInfo.getUserName();
            String sipPassword = myInfo.getSipPassword();
            VoiceIPServer server = SessionUtil.getVoiceIPServer(this);
            String sipServer = server.getSipIP(this);
            int sipPort = server.getSipPort();
            boolean isUdp = server.isUDP();
            String to = toContact.getSipPhone();
            String toName = toContact.getUserKey();
            String toDisplayName = toContact.getDisplayName(this);
            if (TextUtils.isEmpty(to)) {
                return;
            }
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT, false);
            }

            SipController.clearSession();
            if (!MirariaSipActivity.startSipDialerIfRegistered(this, sipServer, sipPort, toName, toDisplayName, isUdp, displayName, sipPassword, to, "", 1, isVideo, "")) {
                Toast.makeText(ChatActivity.this, R.string.call_state_null, Toast.LENGTH_SHORT).show();
            }
        }


    }

    private void startDirectCall(String displayName, String userKey, String sipPhone, boolean isVideo) {
        // Needs an account and a connection. Nothing is dialed when sipPhone is empty. Callers
        // pass the arguments in this order: display name, user key, SIP phone.
        Account myInfo = AccountStore.getActiveAccount(this);
        if (myInfo == null) {
            return;
        }

        if (!isConnected()) {
            Toast.makeText(this, R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
            closeChatMenu();
            return;
        }

        String userName = myInfo.getUserName();
        String sipPassword = myInfo.getSipPassword();
        VoiceIPServer server = SessionUtil.getVoiceIPServer(this);
        String sipServer = server.getSipIP(this);
        int sipPort = server.getSipPort();
        boolean isUdp = server.isUDP();
        if (!TextUtils.isEmpty(sipPhone)) {
            SipController.clearSession();
            if (!MirariaSipActivity.startSipDialerIfRegistered(this, sipServer, sipPort, userKey, displayName, isUdp, userName, sipPassword, sipPhone, "", 1, isVideo, "")) {
                Toast.makeText(this, R.string.call_state_null, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean containsMultipleRegistered(ArrayList<String> userKeys) {
        // Counts members that resolve to a contact with a SIP phone and returns as soon as the
        // count reaches 2. Example: [A no phone, B phone, C phone] returns true at C.
        int count = 0;
        for (String key : userKeys) {
            RosterUser contact = getContactInfo(key);
            if (contact != null && !TextUtils.isEmpty(contact.getSipPhone())) {
                count += 1;
            }

            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    private void openLocalFile(String filePath, String mime) {
        // A missing file does nothing; otherwise the file opens externally with the given type.
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        AppUtil.openFile(this, file, mime, 101, getString(R.string.application_not_found_error));
    }

    @Override
    public void onFileDownloadRequested(FileTransferItem fileItem) {

        downloadMessageFile(fileItem, true);
    }

    private void closeChatMenu() {
        // Needs chatFragment set; callers run only after onCreate has created it.
        chatFragment.closeChatMenu();
    }

    public void sendTextMessage(String thread, String text) {
        // Each message gets a fresh UUID. While the service runs, a local sending row is inserted
        // first under that id, with type 2 when SIP is enabled and 1 otherwise, so the list shows
        // it before the server answers. Otherwise only the service request is made. The thread
        // argument carries an emoticon name or "".
        Account info = AccountStore.getActiveAccount(this);
        if (info != null) {
            String threadId = UUID.randomUUID().toString();
            String fromUserKey = info.getUserKey();
            if (MessengerCenterService.isServiceRunning(this)) {
                int type = SessionUtil.getVoiceIPServer(this).isSipEnable() ? 2 : 1;
                ChatDataAccess.getInstance().insertSendingMessage(this, roomInfo.getRoomId(), threadId, info.getUserKey(), thread, text, type);
                closeChatMenu();
                MessengerCenterService.sendMessage(this, roomInfo.getRoomKey(), threadId, fromUserKey, thread, text);
            } else {
                closeChatMenu();
                MessengerCenterService.sendMessage(this, roomInfo.getRoomKey(), threadId, fromUserKey, thread, text);
            }
            if (chatFragment != null) {
                chatFragment.onMessageSent();
            }
        }
    }

    private void logChatError(String info) {
    }

    private void updateLocalLoadedCount(String fileKey, long sentTimestamp) {
        // Sends a file-want request for the given key and time; quick action 3 calls this.
        if (roomInfo != null) {
            MessengerCenterService.startFileWant(this, roomInfo.getRoomKey(), fileKey, sentTimestamp);
        }
    }

    @Override
    public void onFragmentReady() {
    }

    @Override
    public void onFragmentDetached() {
    }

    @Override
    public void onItemChanged(AudioStatusEvent event) {
        if (chatFragment != null) {
            chatFragment.notifyAdapterChanged();
        }
    }

    @Override
    public void onNameConfirmed(long roomId, String key, boolean pinned, String name) {
        if (SessionUtil.hasSupportApi(this, "ROOMNAME")) {
            MessengerCenterService.changeRoomName(this, key, pinned, name);
        } else {
            ChatDataAccess.getInstance().updateRoomName(this, roomId, pinned, name);
        }
    }

    @Override
    public void onDialogResult(int requestCode, String[] permissions) {
        pendingPhoneNumber = null;
        pendingContactAction = null;
    }

    @Override
    public void onResult(boolean isGranted, int requestCode, Object data) {
        if (!isGranted) {
            return;
        }

        if (requestCode == 1) {
            if (chatFragment != null) {
                if (roomInfo != null && roomInfo.getRoomId() >= 0) {
                    Account myInfo = AccountStore.getActiveAccount(this);
                    if (myInfo != null) {
                        MessengerCenterService.stopDownloadFileList(this, ChatDataAccess.getInstance().getFileKeysByRoomId(this, roomInfo.getRoomId()));
                        ChatDataAccess.getInstance().deleteRoomFiles(this, roomInfo.getRoomKey());
                        MessengerCenterService.startRoomOut(this, roomInfo.getRoomKey(), myInfo.getUserKey());
                    }
                }
                finish();
            }
            return;
        }
        // Code 2 is the clear-cache confirmation. It deletes the room's cached files and reloads
        // the drawer, only for a room that exists.
        if (requestCode == 2 && invitedListFragment != null) {
            if (roomInfo != null && roomInfo.getRoomId() >= 0) {
                ChatDataAccess.getInstance().deleteRoomFiles(this, roomInfo.getRoomKey());
                invitedListFragment.loadRoomInfo(roomInfo.getRoomKey());
            }
        }
    }

    @Override
    public void onQuickAction(RoomInfo info, int i) {
        // Quick-action codes: 4 quotes the item into the input with a mention, 2 opens the forward
        // selector, 5 adds a bookmark, 8 deletes one, 6 opens the local file, 7 shares it to the
        // disk app, 3 requests the file, and 9 sends a message-info packet through the bound
        // service.
        if (i == 4) {
            if (chatFragment != null) {
                RosterUser contact = getContactInfo(info.getExtra());
                String content = info.getThumbPath();
                // The thumbnail path is quoted when present, and the title otherwise; the mention
                // is added only when the sender resolves to a contact.
                if (TextUtils.isEmpty(content)) {
                    content = info.getTitle();
                }

                String quoteText = content;
                if (contact != null) {
                    quoteText = FeatureUtils.formatMention(contact.getDisplayName(this), content);
                }
                chatFragment.setQuoteText(quoteText);
            }
        } else if (i == 2) {
            Bundle b = new Bundle();
            b.putBoolean("b_k_u_k_force_show_all", false);
            b.putParcelable("b_k_n_k_tag4", info);
            ContactRoomSelectorActivity.start(this, b);
        } else if (i == 5) {
            MessengerCenterService.addBookmark(this, roomInfo.getRoomKey(), info.getTimestamp(), info.getMimeType(), info.getOwnerName());
        } else if (i == 8) {
            MessengerCenterService.sendBookmarkDelete(this, roomInfo.getRoomKey(), info.getMimeType(), info.getPreviewText());
        } else if (i == 6) {
            String filePath = info.getFilePath();
            String mime = info.getMimeType();
            openLocalFile(filePath, mime);
        } else if (i == 7) {
            sendUriFileToServer(info.getFilePath(), info.getMimeType());
        } else if (i == 3) {
            updateLocalLoadedCount(info.getMimeType(), info.getTimestamp());
        } else if (i == 9) {
            MessengerCenterService service = getService();
            if (service != null) {
                service.sendMessageInfoPacketIfReady(roomInfo.getRoomKey(), info);
            }
        }
    }

    @Override
    public Toolbar getToolbar() {
        return keyboardToolbar;
    }


    public String getRoomDisplayName(String userKey) {
        // Looks in the cache first, then the room's contact name, then the account's own name when
        // the key is the caller's. Only non-empty results are cached.
        String displayName = displayNameCache.get(userKey);
        if (TextUtils.isEmpty(displayName)) {
            displayName = ChatDataAccess.getInstance().getContactName(this, roomInfo.getRoomId(), userKey);
            if (TextUtils.isEmpty(displayName)) {
                Account myInfo = AccountStore.getActiveAccount(this);
                if (myInfo != null && myInfo.getUserKey().equals(userKey)) {
                    displayName = myInfo.getDisplayName();
                }
            }
            if (!TextUtils.isEmpty(displayName)) {
                displayNameCache.put(userKey, displayName);
            }
        }
        return displayName;
    }

    @Override
    public void onContactAction(int i, UserParcel info) {
        if (info == null) {
            return;
        }
        if (i == 1) {
            if (info.isMuted()) {
                if (info.getType() == 1) {
                    return;
                }
            }

            MessengerCenterService.addOrRemoveFavourite(this, info.getKey(), info.isMuted(), true);
        } else if (i == 2) {
            if (info.isMuted()) {
                if (info.getType() == 1) {
                    return;
                }
            }

            MessengerCenterService.addOrRemoveFavourite(this, info.getKey(), info.isMuted(), false);
        } else if (i == 7) {
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                AppUtil.dial(this, info.getName(), getString(R.string.intent_phone_call_error));
            } else {
                pendingPhoneNumber = info.getName();
                PermissionDialogFragment.newInstance(PermissionUtils.getCallPhonePermissionMessage(this), 4, new String[]{Manifest.permission.CALL_PHONE}).showDialog(getSupportFragmentManager());
            }
        } else if (i == 6) {
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                AppUtil.dial(this, info.getAvatarUrl(), getString(R.string.intent_phone_call_error));
            } else {
                pendingPhoneNumber = info.getAvatarUrl();
                PermissionDialogFragment.newInstance(PermissionUtils.getCallPhonePermissionMessage(this), 4, new String[]{Manifest.permission.CALL_PHONE}).showDialog(getSupportFragmentManager());
            }
        } else if (i == 5) {
            AppUtil.openLink(this, info.getDescription());
        } else if (i == 8) {
            if (PermissionUtils.isPermissionGranted(this, PermissionUtils.REQUIRED_PERMISSIONS)) {
                startDirectCall(info.getEmail(), info.getKey(), info.getTitle(), false);
            } else {
                pendingContactAction = info;
                PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(this), 5, PermissionUtils.REQUIRED_PERMISSIONS).showDialog(getSupportFragmentManager());
            }

        } else if (i == 9) {
            if (PermissionUtils.isPermissionGranted(this, PermissionUtils.AV_PERMISSIONS)) {
                startDirectCall(info.getEmail(), info.getKey(), info.getTitle(), true);
            } else {
                pendingContactAction = info;
                PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(this), 6, PermissionUtils.AV_PERMISSIONS).showDialog(getSupportFragmentManager());
            }
        } else if (i == 12) {
            shareContactCard(info);
        }

    }

    public void shareContactCard(UserParcel profile) {
        // Passes the profile's fields to the system add-contact flow.
        AppUtil.addContact(this, profile.getEmail(), profile.getSubtitle(), profile.getName(), profile.getAvatarUrl());
    }


    private void setRoomTitle(String title, int badge, int memberCount) {
        // Views update only when the title, badge or count changed. The member count shows only
        // above 2, as " 5 " plus the members label for five members. A badge above 0 shows as "
        // (n)".
        if (title.equals(roomTitle) && unreadBadgeCount == badge && this.memberCount == memberCount) {
            return;
        }

        this.roomTitle = title;
        this.unreadBadgeCount = badge;
        this.memberCount = memberCount;
        titleView.setText(title);
        if (memberCount > 2) {
            userCountView.setVisibility(View.VISIBLE);
            String count = String.format(Locale.ENGLISH, " %d %s", memberCount, getString(R.string.org_contact_information_members));
            userCountView.setText(count);
        } else {
            userCountView.setVisibility(View.GONE);
        }
        if (badge > 0) {
            unreadBadgeView.setVisibility(View.VISIBLE);
            String unreads = String.format(Locale.ENGLISH, " (%d)", badge);
            unreadBadgeView.setText(unreads);
        } else {
            unreadBadgeView.setVisibility(View.GONE);
        }
    }

    private void sendCloudDiskFile(ContactRecord fileItem) {
        // Sends the cloud-disk file to every member except the caller, with its category taken
        // from the file name.
        Account myInfo = AccountStore.getActiveAccount(this);
        if (myInfo != null) {
            ArrayList<String> members = new ArrayList<>(roomInfo.getMemberKeys());
            members.remove(myInfo.getUserKey());

            MessengerCenterService.sendFileClouddisk(this, roomInfo.getRoomKey(), fileItem.getTimestamp(), fileItem.getName(), fileItem.getAddress(), FileTypeUtil.getFileCategory(fileItem.getName()), fileItem.getPhone(), myInfo.getUserKey(), members);
        }
    }

    private void sendFilePath(String filePath, boolean removeOldFile, boolean makeThumbnail, boolean isCamera) {
        // An empty thumbnail path makes the upload use a fresh UUID in its place.
        sendImageOrFile(filePath, removeOldFile, makeThumbnail, "", isCamera);
    }

    private void sendImageOrFile(String filePath, final boolean removeOldFile, boolean makeThumbnail, final String thumbnailPath, final boolean isCamera) {
        // Images are compressed asynchronously when asked, into the temp directory under the same
        // file name, and the callback drops an empty result. Other files, or images without
        // compression, are sent from their original path.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);
        final File fileToUpload = new File(FileStorage.getTempsDir(this), file.getName());
        final String type = FileTypeUtil.getFileCategory(fileToUpload.getName());
        // images are resized into the cache directory before upload
        if (makeThumbnail && "IMAGE".equals(type)) {
            FileTypeUtil.compressImageAsync(this, filePath, fileToUpload.getAbsolutePath(), new FileTypeUtil.ResultCallback() {
                @Override
                public void onResult(String path) {
                    if (TextUtils.isEmpty(path)) return;
                    File resizedFile = new File(path);
                    sendFileToRoom(resizedFile, type, removeOldFile, thumbnailPath, isCamera);
                }
            });
        } else {
            sendFileToRoom(file, type, removeOldFile, thumbnailPath, isCamera);
        }
    }

    /**
     * Rejects missing files, rooms without a key, and empty files. In offline mode the limit is
     * 20971520 bytes, which is 20 × 1024 × 1024. Otherwise the server maximum applies and is
     * reported in whole megabytes; 104857600 shows as 100. Files marked for removal are deleted
     * when rejected.
     */
    private void sendFileToRoom(final File fileToUpload, final String type, final boolean removeOldFile, final String thumbnailPath, final boolean isCamera) {

        if (!fileToUpload.exists()) {
            return;
        }

        if (!fileToUpload.exists()) {
            return;
        }
        if (roomInfo == null || TextUtils.isEmpty(roomInfo.getRoomKey())) {
            return;
        }
        long fileSize = fileToUpload.length();
        if (fileSize == 0) {
            if (removeOldFile)
                FileUtils.deleteRecursively(fileToUpload);
            return;
        }

        if (SessionUtil.isOfflineMode(this)) {
            if (fileSize > 20971520L) {
                Toast.makeText(this, getString(R.string.file_error_msg), Toast.LENGTH_SHORT).show();
                if (removeOldFile)
                    FileUtils.deleteRecursively(fileToUpload);
                return;
            }
        } else {
            long maxFileSize = SessionUtil.getMaxFileSize(ChatActivity.this);
            if (fileSize > maxFileSize) {
                long fileSizeMb = (maxFileSize / 1024) / 1024;
                Toast.makeText(ChatActivity.this, String.format(Locale.ENGLISH, getString(R.string.file_error_msg_100), fileSizeMb), Toast.LENGTH_SHORT).show();
                if (removeOldFile)
                    FileUtils.deleteRecursively(fileToUpload);
                return;
            }
        }


        Account myInfo = AccountStore.getActiveAccount(ChatActivity.this);
        if (myInfo != null) {
            ArrayList<String> members = new ArrayList<>(roomInfo.getMemberKeys());
            members.remove(myInfo.getUserKey());

            // Connected active members use the fast upload, with a fresh UUID or the thumbnail
            // path in the same argument; everyone else uses the plain HTTP upload.
            if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, roomInfo.getRoomKey())) {
                if (TextUtils.isEmpty(thumbnailPath)) {
                    MessengerCenterService.sendFileFastHttp(this, roomInfo.getRoomKey(), fileToUpload.getAbsolutePath(), fileToUpload.getName(), type, members, fileSize, UUID.randomUUID().toString(), isCamera);
                } else {
                    MessengerCenterService.sendFileFastHttp(this, roomInfo.getRoomKey(), fileToUpload.getAbsolutePath(), fileToUpload.getName(), type, members, fileSize, thumbnailPath, isCamera);
                }
            } else {
                MessengerCenterService.sendFileHttp(this, roomInfo.getRoomKey(), fileToUpload.getAbsolutePath(), fileToUpload.getName(), type, members, fileSize, false);
            }

        }

    }

    /**
     * Reads the name and size through the URI, with the same empty and maximum-size checks. It has
     * no offline branch and sends only through the fast upload, so nothing goes out when not
     * connected or not an active member; format takes the place of the UUID when given.
     */
    private void sendUriFile(Uri fileUri, String format) {
        FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(this, fileUri);
        final String type = FileTypeUtil.getFileCategory(fileInfo.getName());
        if (roomInfo == null || TextUtils.isEmpty(roomInfo.getRoomKey())) {
            return;
        }

        long fileSize = fileInfo.getSize();
        if (fileSize == 0) {
            return;
        }

        long maxFileSize = SessionUtil.getMaxFileSize(ChatActivity.this);
        if (fileSize > maxFileSize) {
            long fileSizeMb = (maxFileSize / 1024) / 1024;
            Toast.makeText(ChatActivity.this, String.format(Locale.ENGLISH, getString(R.string.file_error_msg_100), fileSizeMb), Toast.LENGTH_SHORT).show();
            return;
        }

        Account myInfo = AccountStore.getActiveAccount(ChatActivity.this);
        if (myInfo != null) {
            ArrayList<String> members = new ArrayList<>(roomInfo.getMemberKeys());
            members.remove(myInfo.getUserKey());

            if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, roomInfo.getRoomKey())) {
                if (TextUtils.isEmpty(format)) {
                    MessengerCenterService.sendFileFastHttp(this, roomInfo.getRoomKey(), fileUri.toString(), fileInfo.getName(), type, members, fileSize, UUID.randomUUID().toString(), false);
                } else {
                    MessengerCenterService.sendFileFastHttp(this, roomInfo.getRoomKey(), fileUri.toString(), fileInfo.getName(), type, members, fileSize, format, false);
                }
            }
        }

    }

    @Override
    public void onTagsConfirmed(long mRoomId, ArrayList<String> users, String excludedUserKey) {
        MessengerCenterService.updateRoomTagByRoomKey(this, users, excludedUserKey);
    }

    /**
     * Observes roster changes (see registerContentObservers) and reloads only room details, which
     * carry the names and contact map.
     */
    private class ChatMessageObserver extends ContentObserver {

        public ChatMessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (chatFragment != null) {
                getSupportLoaderManager().restartLoader(ROOM_DETAIL_LOADER, null, ChatActivity.this);
            }
        }
    }

    private void startFileWatching() {
        // Loads the time-card cache and watches its file. Each change reloads it on the main
        // thread before refreshing the drawer's list.
        ContactTimeCardCache.getInstance(this).load(this);
        directoryWatcher = new DirectoryWatcher(ContactTimeCardCache.getCacheFilePath(this));
        directoryWatcher.setListener(new DirectoryWatcher.Listener() {
            @Override
            public void onChange(final String dataPath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactTimeCardCache.getInstance(ChatActivity.this).load(ChatActivity.this);
                        if (invitedListFragment != null) {
                            invitedListFragment.refreshAdapter();
                        }
                    }
                });
            }
        });
        directoryWatcher.startWatching();
    }

    private void stopFileWatching() {
        // The listener is removed before stopping, so a late event cannot reload after onStop.
        if (directoryWatcher != null) {
            directoryWatcher.setListener(null);
            directoryWatcher.stopWatching();
        }
    }

     /**
      * Most actions act only when the broadcast's room key equals this room's key. The
      * authentication, room-out and room-list-finished actions apply regardless.
      */
     private BroadcastReceiver chatBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miraria.globalmessenger.action.broadcast.chat.board.alarm.msg".equals(action)) {
                if (chatFragment != null) {
                    String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                    if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
                        if (roomInfo.getRoomKey().equals(roomKey)) {
                            chatFragment.closeChatMenuIfShown();
                        }
                    }
                }
            } else if ("com.miraria.globalmessenger.action.broadcast.typing.msg".equals(action)) {
                if (chatFragment != null) {
                    String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                    String nickname = intent.getStringExtra("com.miraria.globalmessenger.extra.user.nickname");
                    String userKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.user.key");
                    int status = intent.getIntExtra("com.miraria.globalmessenger.extra.user.status", 0);
                    if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
                        if (roomInfo.getRoomKey().equals(roomKey)) {
                            chatFragment.setTypingUser(userKey, nickname, status == 1);
                        }
                    }
                }
            } else if ("com.miraria.globalmessenger.action.GET.TALK.COMPLETED".equals(action)) {
                // A completed fetch with messages stores the new page start, mapping time 0 to -1,
                // which makes the next history request start at 0. The list refreshes and the
                // message loader restarts whatever the count.
                int count = intent.getIntExtra("com.miraria.globalmessenger.extra.talk.count", 0);
                if (count > 0) {
                    long firstMessageTime = intent.getLongExtra("com.miraria.globalmessenger.extra.talk.first.message_time", 0L);
                    if (firstMessageTime == 0) {
                        firstMessageTime = -1;
                    }
                    String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                    if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
                        if (roomInfo.getRoomKey().equals(roomKey)) {
                            roomInfo.setPageInfo(firstMessageTime, count);
                        }
                    }
                }
                if (chatFragment != null) {
                    chatFragment.refreshMessageList(count > 0);
                }
                getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, ChatActivity.this);
            } else if ("com.miraria.globalmessenger.action.ROOM.LIST.COMPLETED".equals(action)) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
                    if (roomInfo.getRoomKey().equals(roomKey)) {
                        getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, ChatActivity.this);
                    }
                }
            } else if ("com.miraria.globalmessenger.action.AUTHENTICATED".equals(action)) {
                // Paging resets only when the server reports a version above 100.
                if (SessionUtil.getServerVersion(ChatActivity.this) > 100) {
                    roomInfo.setPageInfo(0, -1);
                }
            } else if ("com.miraria.globalmessenger.action.WINDOWS_OUT_ROOM".equals(action)) {
                refreshRoomState();
            } else if ("com.miraria.globalmessenger.action.ALL.ROOM.LIST.FINISHED".equals(action)) {
                refreshRoomState();
            } else if ("com.miraria.globalmessenger.action.GET.THUMBNAIL.COMPLETED".equals(action)) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.room.roomkey");
                if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRoomKey())) {
                    if (roomInfo.getRoomKey().equals(roomKey)) {
                        if (chatFragment != null) {
                            chatFragment.notifyAdapterChanged();
                        }
                    }
                }
            } else if ("com.miraria.globalmessenger.action.broadcast.chat.reload.chat.please".equals(action)) {
                if (chatFragment != null) {
                    chatFragment.notifyAdapterChanged();
                }
            }
        }
    };
    /**
     * Reacts only to the download that onFileSendRetry recorded in pendingFileNumberKey. The
     * private action uses the restricted photo preview; the public action uses the normal preview
     * and opens other images externally when downloads are allowed. Types 3 and 7 are handled
     * alike by both.
     */
    BroadcastReceiver fileDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumberKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");
                String filePath = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_path");

                // The key is cleared after handling, whether or not the file opened, so each retry
                // opens at most once.
                if (fileNumberKey.equals(pendingFileNumberKey)) {
                    Message2 msg = ChatDataAccess.getInstance().getFileMessageByNumberKey(ChatActivity.this, roomKey, fileNumberKey);
                    if (msg != null && msg.getFile() != null && new File(filePath).exists()) {
                        if (msg.getType() == 3) {
                            if (chatFragment != null) {
                                chatFragment.onFileDownloaded(msg);
                            }
                        } else if (msg.getType() == 2) {
                            MirariaSecretPreviewSlidePhotoActivity.launch(ChatActivity.this, roomKey, fileNumberKey);
                        } else if (msg.getType() == 7) {
                            DownloadRecord fileItem = new DownloadRecord(msg.getNumber(), 1, msg.getFile().getFilePath());
                            if (voicePlayer.isPlaying(fileItem)) {
                                voicePlayer.stop();
                            } else {
                                voicePlayer.play(fileItem);
                            }
                            if (chatFragment != null) {
                                chatFragment.notifyAdapterChanged();
                            }

                        }
                    }
                    pendingFileNumberKey = null;
                }
            } else if ("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER".equals(intent.getAction())) {
                String roomKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.room_key");
                String fileNumberKey = intent.getStringExtra("com.miraria.globalmessenger.extra.msg.file_number_key");

                if (fileNumberKey.equals(pendingFileNumberKey)) {
                    Message2 msg = ChatDataAccess.getInstance().getFileMessageByNumberKey(ChatActivity.this, roomKey, fileNumberKey);
                    if (msg != null && msg.getFile() != null) {

                        File file = new File(msg.getFile().getFilePath());
                        if (file.exists()) {
                            if (msg.getType() == 2) {
                                MirariaPreviewSlidePhotoActivity.launch(ChatActivity.this, roomKey, fileNumberKey);
                            } else if (msg.getType() == 3) {
                                if (chatFragment != null) {
                                    chatFragment.onFileDownloaded(msg);
                                }
                            } else if (msg.getType() == 7) {
                                DownloadRecord fileItem = new DownloadRecord(msg.getNumber(), 1, msg.getFile().getFilePath());
                                if (voicePlayer.isPlaying(fileItem)) {
                                    voicePlayer.stop();
                                } else {
                                    voicePlayer.play(fileItem);
                                }
                                if (chatFragment != null) {
                                    chatFragment.notifyAdapterChanged();
                                }

                            } else if ("IMAGE".equals(FileTypeUtil.getFileCategory(file.getName())) && FeatureUtils.isFileDownloadAllowed(ChatActivity.this)) {
                                AppUtil.openFile(ChatActivity.this, file, file.getName(), 100, getString(R.string.application_not_found_error));
                            }
                        }
                    }
                    pendingFileNumberKey = null;
                }
            }
        }
    };

    public static void start(Context context, Bundle bundle) {
        // Extras from the bundle are copied to the intent; onCreate reads BUNDLE_EXTRA_STATE and
        // the pending lists from them.
        Intent intent = new Intent(context, ChatActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    private void downloadMessageFile(FileTransferItem fileItem, boolean isImmediate) {
        // Three kinds of file. Downloadable files use the key built from the room and file number
        // key. Thumbnail-type files need the server path and name, and only download for connected
        // active members. Others use a transfer key or, lacking one, a file-want request.
        // isImmediate calls the bound service and does nothing without one; otherwise the request
        // goes through a static service call and the list refreshes.
        if (isConnected()) {
            if (fileItem.isDownloadable()) {
                String fileName = fileItem.getFileName();
                String fileKey = MessageDetail.formatThumbnailKey(this.roomInfo.getRoomKey(), fileItem.getFileNumberKey());
                String filePath = FileStorage.resolveFilePath(this, fileKey);
                long fileSize = fileItem.getFileSize();

                if (isImmediate) {
                    MessengerCenterService service = getService();
                    if (service != null) {
                        MessengerCenterService.startDownloadFileNonTcp(service, roomInfo.getRoomKey(), fileItem.getFileNumberKey(), fileKey, fileName, filePath, fileSize, false, -1L);
                    }
                } else {
                    MessengerCenterService.startDownloadFileNonTcp(this, roomInfo.getRoomKey(), fileItem.getFileNumberKey(), fileKey, fileName, filePath, fileSize, false, -1L);
                }
            } else if (fileItem.isThumbnailType()) {
                if (FeatureUtils.isConnected(this) && FeatureUtils.isActiveMember(this, roomInfo.getRoomKey())) {

                    String fileKey = fileItem.getTransferKey();
                    if (!TextUtils.isEmpty(fileKey)) {
                        String filePath = FileStorage.resolveFilePath(this, fileKey);
                        long fileSize = fileItem.getFileSize();
                        String userKey = fileItem.getUserKey();
                        String fileNumberKey = fileItem.getFileNumberKey();
                        String displayFileName = fileItem.getDisplayFileName();
                        String originalName = fileItem.getFileName();
                        String serverFilePath = fileItem.getServerFilePath();
                        String serverFileName = fileItem.getServerFileName();
                        long serverFileSize = fileItem.getFileSize();

                        if (TextUtils.isEmpty(serverFilePath) || TextUtils.isEmpty(serverFileName)) {
                            logChatError("serverFilePath empty or serverFileName empty");
                            return;
                        }

                        // When no thumbnail exists under the file key, a name joining the room key
                        // and the file number key is used, with the room key standing in for an
                        // empty number key.
                        String thumbPath = FileStorage.resolveFilesSubPath(this, "thumb", fileKey);
                        if (!new File(thumbPath).exists()) {
                            if (TextUtils.isEmpty(fileNumberKey)) {
                                fileNumberKey = roomInfo.getRoomKey();
                            }
                            thumbPath = FileStorage.resolveFilesSubPath(this, "thumb", String.format(Locale.ENGLISH, "%s_%s", roomInfo.getRoomKey(), fileNumberKey));
                        }
                        String fileFormat = Message2.typeToString(fileItem.getType());
                        long sipDuration = fileItem.getSipDuration();
                        if (isImmediate) {
                            MessengerCenterService service = getService();
                            if (service != null) {
                                service.startFileDownloadTask(roomInfo.getRoomKey(), fileNumberKey, fileKey, String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_file.php", "https://", siteUrl), filePath, fileSize, true, true, userKey, fileFormat, filePath, displayFileName, originalName, "", serverFilePath, serverFileName, thumbPath, serverFileSize, fileItem.getSubRoomNames(), sipDuration);
                            }
                        } else {
                            MessengerCenterService.startFastDownloadFileNonTcp(this, roomInfo.getRoomKey(), fileItem.getFileNumberKey(), fileKey, filePath, fileSize, userKey, fileFormat, displayFileName, originalName, "", serverFilePath, serverFileName, thumbPath, serverFileSize, fileItem.getSubRoomNames(), sipDuration);
                        }
                    }
                } else {
                    if (!isImmediate) {
                        logChatError("room not support download");
                    }
                }
            } else {
                String fileKey = fileItem.getTransferKey();
                if (!TextUtils.isEmpty(fileKey)) {
                    String fileName = fileItem.getFileName();
                    int status = fileItem.getSendState();
                    String filePath = FileStorage.resolveFilePath(this, fileKey);
                    long fileSize = fileItem.getFileSize();
                    if (isImmediate) {
                        MessengerCenterService service = getService();
                        if (service != null) {
                            MessengerCenterService.startDownloadFile(service, roomInfo.getRoomKey(), fileItem.getFileNumberKey(), fileItem.getAddress(), fileItem.getPort(), fileKey, filePath, fileSize);
                        }
                    } else {
                        MessengerCenterService.startDownloadFile(this, roomInfo.getRoomKey(), fileItem.getFileNumberKey(), fileItem.getAddress(), fileItem.getPort(), fileKey, filePath, fileSize);
                    }
                } else {
                    if (!isImmediate) {
                        MessengerCenterService.startFileWant(this, roomInfo.getRoomKey(), fileItem.getFileNumberKey(), fileItem.getFileSize());
                    }
                }
            }
            if (!isImmediate) {
                if (chatFragment != null) {
                    chatFragment.notifyAdapterChanged();
                }
            }
        } else {
            if (!isImmediate) {
                logChatError("mIsXMPPConnected false");
            }
        }
    }

    private void inviteMembers(ArrayList<String> userKeys, ArrayList<String> displayNames) {
        int maxContacts = SessionUtil.getMaxNumberContact(this);
        // Example: a maximum of 10, 2 cached contacts and 3 invitees gives 5, which passes. More
        // than 2 cached contacts invites into the current room; otherwise a new member set is
        // built from the invitees plus every cached contact.
        if (contactCache.size() + userKeys.size() > maxContacts) {
            Toast.makeText(this, String.format(Locale.ENGLISH, getString(R.string.chat_max_contact_room_error), maxContacts), Toast.LENGTH_SHORT).show();
            return;
        }
        if (contactCache.size() > 2) {
            if (this.roomInfo == null || TextUtils.isEmpty(this.roomInfo.getRoomKey())) {
                return;
            }

            MessengerCenterService.inviteToRoom(this, this.roomInfo.getRoomKey(), userKeys, displayNames);
        } else {
            ArrayList<String> memberUserKeys = new ArrayList<>(userKeys);
            ArrayList<String> memberDisplayNames = new ArrayList<>(displayNames);
            for (RosterUser contact : contactCache.values()) {
                memberUserKeys.add(contact.getUserKey());
                memberDisplayNames.add(contact.getDisplayName(this));
            }

            ChatRoom room = null;
            if (MessengerCenterService.isServiceRunning(this)) {
                room = ChatDataAccess.getInstance().findRoomForUsers(ChatActivity.this, memberUserKeys);
            }

            // With no matching room and create privilege, a new room is registered under a fresh
            // UUID key and the local id is set to -1, so RoomChangeObserver adopts the room once
            // it appears. A matching room is moved out of history and opened in place, with
            // loaders restarted.
            if (room == null) {
                if (MessengerConfig.checkCreatePrivilege(this)) {
                    String roomKey = UUID.randomUUID().toString();
                    MessengerCenterService.registerRoom(this, memberUserKeys, memberDisplayNames, roomKey);
                    roomInfo.clearMembers();
                    roomInfo.setRoomId(-1);
                    roomInfo.setRoomKey(roomKey);
                }
            } else {
                Account myInfo = AccountStore.getActiveAccount(this);
                if (myInfo != null) {
                    ChatDataAccess.getInstance().moveRoomToHistory(this, room.getRoomId());
                    MessengerCenterService.sendRoomOne(this, room.getRoomKey());
                }
                roomInfo.clearMembers();
                roomInfo.setRoomId(room.getRoomId());
                roomInfo.setRoomDetails(room.getRoomKey(), room.isFireRoom());

                if (isHistoryFlagOn()) {
                    isRoomMembersLoadable();
                }
                SessionUtil.setCurrentRoomKey(ChatActivity.this, room.getRoomKey());
                getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, this);
                getSupportLoaderManager().restartLoader(ROOM_DETAIL_LOADER, null, this);
                refreshRoomState();
                requestRoomUsers();
            }
        }

    }

    @Override
    public void onBucketSelected(MessageGroup bucket) {
        if (chatFragment != null) {
            chatFragment.onBucketSelected(bucket);
        }
    }

    /**
     * Server host read in onCreate for building download URLs.
     */
    private  String siteUrl;
}
