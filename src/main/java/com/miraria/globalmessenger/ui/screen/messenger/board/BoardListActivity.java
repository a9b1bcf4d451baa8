/*
 * Shows one chat room's board as four pager tabs (all posts, notices, photos, files), each built
 * for the room key taken from the ChatRoomState extra. Tab fragments call back into the activity
 * to open, edit, forward or delete posts. Write and edit screens start with request code 1 and the
 * detail screen with request code 2, and a RESULT_OK from either reloads every tab. Deletes go
 * through a confirm dialog whose result is sent to the selected tab, and tapping a user opens a
 * contact popup whose actions run in onContactAction.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.client.groupware.board.model.BoardComment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.ContactInfoFragment;
import com.miraria.globalmessenger.util.AppUtil;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;

import java.util.List;
import java.util.Vector;

import app.messenger.BoardCommentMenuDialog;
import app.messenger.ChatDataAccess;
import app.messenger.ChatRoomState;
import app.messenger.ConfirmDialogFragment;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactProviderHelper;
import app.messenger.ProviderFactory;
import app.messenger.UserParcel;

public class BoardListActivity extends ConnectionAwareActivity implements BoardCommentMenuDialog.MenuListener,
        ConfirmDialogFragment.ConfirmListener, BoardInfoCallback, ContactInfoFragment.ContactInfoListener {

    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Read from the "extra_chat_state" intent extra in onCreate; its room key keys every tab and
     * every launched screen.
     */
    private ChatRoomState chatState;

    /**
     * An attached fragment reloads at once; one not yet attached gets a flag so it reloads when it
     * next resumes, so no tab keeps stale data after a change.
     */
    private void refreshTabFragments() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);
            // The notice tab (BoardListFragment) extends BoardListAllFragment, so this reloads it
            // once too.
            if (fragment instanceof BoardListAllFragment) {
                BoardListAllFragment BoardListAllFragment = (BoardListAllFragment) fragment;
                if (BoardListAllFragment.isAdded()) {
                    BoardListAllFragment.reload();
                } else {
                    BoardListAllFragment.setReloadOnResume(true);
                }
            }
            if (fragment instanceof BoardListPhotosFragment) {
                BoardListPhotosFragment BoardListPhotosFragment = (BoardListPhotosFragment) fragment;
                if (BoardListPhotosFragment.isAdded()) {
                    BoardListPhotosFragment.reload();
                } else {
                    BoardListPhotosFragment.setPendingReload(true);
                }
            }
            if (fragment instanceof BoardListFilesFragment) {
                BoardListFilesFragment BoardListFilesFragment = (BoardListFilesFragment) fragment;
                if (BoardListFilesFragment.isAdded()) {
                    BoardListFilesFragment.reload();
                } else {
                    BoardListFilesFragment.setPendingReload(true);
                }
            }
        }
    }

    /**
     * The popup replaces the content of frame_popup_contact and is put on the back stack, so Back
     * closes it before it closes the activity.
     */
    private void showUserPopup(RosterUser user) {
        if (user == null) {
            return;
        }

        ChatUtils.hideKeyboard(this);

        // The favourite flag is looked up by user key here so the popup opens with the current
        // state.
        UserParcel userParcel = new UserParcel(this, user, ContactProviderHelper.getInstance().isContactFavourite(this, user.getUserKey()));
        ContactInfoFragment contactInfo = ContactInfoFragment.newInstance(this,
                userParcel, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_contact, contactInfo, "TAG_POPUP_USER")
                .addToBackStack(null).commit();
    }


    @Override
    public void onBoardItemEdit(BoardItem boardItem) {
        // If no room matches the key, the edit screen is not opened.
        String roomKey = getChatRoomKey();
        ChatRoom chatRoom = ChatDataAccess.getInstance().getFullRoomByRoomKey(this, roomKey);
        if (chatRoom != null) {
            // The room's display name becomes the edit screen title, with each member's contact
            // looked up by user key.
            String title = chatRoom.getDisplayName(this, new ProviderFactory() {
                @Override
                public RosterUser createProvider(String userKey) {
                    return ContactProviderHelper.getInstance().queryContactByUserKey(BoardListActivity.this, userKey);
                }
            });
            // Request code 1 makes onActivityResult refresh all tabs after a successful edit.
            BoardWriteActivity.startBoardWriteNamed(BoardListActivity.this, title, getChatRoomKey(),
                    boardItem, 1);
        }
    }

    @Override
    public void onBoardItemDelete(BoardItem boardItem) {
        // Request code 1000 and the post's BoardInfo travel with the dialog and come back in
        // onResult, which performs the delete.
        ConfirmDialogFragment.newInstanceWithHolder(R.string.alert_confirm_title, R.string.dlg_board_delete_msg,
                1000, boardItem.getBoardInfo())
                .show(getSupportFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onResult(boolean positive, int request, Object holder) {
        // A cancelled dialog deletes nothing.
        if (!positive) return;
        if (request == 1000) {
            //deleteBoard
            Fragment fragment = pagerAdapter.getItem(tabLayout.getSelectedTabPosition());
            if (fragment instanceof BoardListAllFragment) {
                BoardListAllFragment boardListAllFragment = (BoardListAllFragment) fragment;
                if (holder != null) {
                    boardListAllFragment.deleteBoard((BoardInfo) holder);
                }
            }
        }
    }

    @Override
    public void forwardBoardItem(BoardItem boardItem) {
        String roomKey = getChatRoomKey();
        // With no room key, such as when chatState is null, nothing is sent.
        if (!TextUtils.isEmpty(roomKey)) {
            // A clone of the post's info is sent to this same room, not the original object.
            BoardInfo boardInfo = boardItem.getBoardInfo().cloneBoardWithoutTime();
            MessengerCenterService.sendBoardInfo(this, roomKey, boardInfo);
        }
    }

    @Override
    public void onCommentEdit(BoardComment comment) {
    }

    @Override
    public void onCommentDelete(BoardComment comment) {

    }

    @Override
    public void onUserSelected(RosterUser model) {
        showUserPopup(model);
    }

    public String getChatRoomKey() {
        // Callers test the empty string with TextUtils.isEmpty to tell that no room is known.
        return chatState != null ? chatState.getRoomKey() : "";
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes back from the write and edit screens and code 2 from the detail screen; any
        // result other than RESULT_OK leaves the tabs as they are.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                refreshTabFragments();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                refreshTabFragments();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_list);
        setTitle(getString(R.string.chat_option_board));
        // The code below reads the room key from this object directly.
        chatState = getIntent().getParcelableExtra("extra_chat_state");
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

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Then we will populate viewPager with fragments

        List<Fragment> fragments = new Vector<>();
        // The order fixes the tab positions: 0 all, 1 notices, 2 photos, 3 files;
        // onOptionsItemSelected relies on 1 being the notice tab.
        fragments.add(BoardListAllFragment.newInstance(chatState.getRoomKey()));
        fragments.add(BoardListFragment.newInstance(chatState.getRoomKey()));
        fragments.add(BoardListPhotosFragment.newInstance(chatState.getRoomKey()));
        fragments.add(BoardListFilesFragment.newInstance(chatState.getRoomKey()));
        // After a recreate the pager shows the tabs the fragment manager restored, so the list
        // holds those, and deletes and refreshes reach the tabs on screen.
        for (int i = 0; i < fragments.size(); i++) {
            // The tag is made from the pager's view id and the position, matching the default item
            // id that FragmentPagerAdapter uses to tag the fragments it adds.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (restored != null) fragments.set(i, restored);
        }

        // The titles are indexed the same way as the fragments, one per tab.
        List<String> titles = new Vector<>();
        titles.add(getString(R.string.board_list_all));
        titles.add(getString(R.string.board_tab_notify));
        titles.add(getString(R.string.file_list_photo_tab_title));
        titles.add(getString(R.string.file_list_file_tab_title));
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs are built from the adapter's page titles and stay in sync with swipes on the
        // pager.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            // This also removes the page-change listener that setupWithViewPager added for the
            // tabs.
            viewPager.clearOnPageChangeListeners();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_board_write) {
            String roomKey = getChatRoomKey();
            ChatRoom chatRoom = ChatDataAccess.getInstance().getFullRoomByRoomKey(this, roomKey);
            if (chatRoom != null) {
                BoardItem tempItem = new BoardItem();
                // A post written from the notice tab gets kind "1" and one written from any other
                // tab gets "0"; request code 1 refreshes the tabs once it is saved.
                tempItem.getBoardInfo().setKind(viewPager.getCurrentItem() == 1 ? "1" : "0");
                String title = chatRoom.getDisplayName(this, new ProviderFactory() {
                    @Override
                    public RosterUser createProvider(String userKey) {
                        return ContactProviderHelper.getInstance().queryContactByUserKey(BoardListActivity.this, userKey);
                    }
                });
                BoardWriteActivity.startBoardWriteNamed(this, title, chatState.getRoomKey(), tempItem, 1);
            }
        }
        // Every item, the write item included, is still passed to the superclass.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Packs chatState under the same key that onCreate reads back.
     */
    public static void start(Context context, ChatRoomState chatState) {
        Intent intent = new Intent(context, BoardListActivity.class);
        Bundle extra = new Bundle();
        extra.putParcelable("extra_chat_state", chatState);
        intent.putExtras(extra);
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onFragmentDetached() {
    }

    @Override
    public void onFragmentReady() {

    }

    @Override
    public void onRefresh() {
        // Called by the tab fragments to reload every tab at once.
        refreshTabFragments();
    }

    @Override
    public void onBoardInfoSelected(BoardInfo boardInfo, boolean needReload) {
        String roomKey = getChatRoomKey();
        ChatRoom chatRoom = ChatDataAccess.getInstance().getFullRoomByRoomKey(this, roomKey);
        if (chatRoom != null) {
            String title = chatRoom.getDisplayName(this, new ProviderFactory() {
                @Override
                public RosterUser createProvider(String userKey) {
                    return ContactProviderHelper.getInstance().queryContactByUserKey(BoardListActivity.this, userKey);
                }
            });
            // Request code 2 makes a RESULT_OK from the detail screen reload all tabs; needReload
            // is passed through unchanged.
            BoardDetailActivity.startBoardDetail(this, title, true, boardInfo, needReload,
                    roomKey, 2);
        }
    }

    /**
     * Returns the fragment instances handed to it instead of creating new ones, so the references
     * the activity holds are the ones reloaded and deleted from. FragmentPagerAdapter calls
     * getItem only for a position that has no fragment under its tag yet.
     */
    private static class FragmentTabAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        private List<String> titles;

        FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

    @Override
    public void onContactAction(int action, UserParcel user) {
        if (user == null) {
            return;
        }
        // Actions 1 and 2 add or remove a favourite, differing only in the last flag; a pinned
        // user whose count is exactly 1 is left alone.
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
            // Actions 7 and 6 dial the nickname or the name when CALL_PHONE is granted; otherwise
            // they show a permission dialog with request code 4.
            if (PermissionUtils.isPermissionGranted(BoardListActivity.this, Manifest.permission.CALL_PHONE)) {
                AppUtil.dial(this, user.getNickname(), getString(R.string.intent_phone_call_error));
            } else {
                user.getNickname();
                PermissionDialogFragment.newInstance(PermissionUtils.getCallPhonePermissionMessage(this),
                        4, new String[]{Manifest.permission.CALL_PHONE}).showDialog(getSupportFragmentManager());
            }
        } else if (action == 6) {
            if (PermissionUtils.isPermissionGranted(BoardListActivity.this, Manifest.permission.CALL_PHONE)) {
                AppUtil.dial(this, user.getName(), getString(R.string.intent_phone_call_error));
            } else {
                user.getName();
                PermissionDialogFragment.newInstance(PermissionUtils.getCallPhonePermissionMessage(this),
                        4, new String[]{Manifest.permission.CALL_PHONE}).showDialog(getSupportFragmentManager());
            }
        } else if (action == 5) {
            // Action 5 starts an email with the user's getAvatarUrl() value.
            AppUtil.composeEmail(this, user.getAvatarUrl(), getString(R.string.application_not_found_error));
        } else if (action == 12) {
            // Action 12 saves the user to the device contacts.
            showContactInfo(user);
        }
    }

    public void showContactInfo(UserParcel user) {
        // The email, name, nickname and avatar URL are handed to AppUtil.addContact in this order.
        AppUtil.addContact(this, user.getEmail(), user.getName(), user.getNickname(), user.getAvatarUrl());
    }
}
