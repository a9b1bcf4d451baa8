/*
 * Drives a chat room's option panel: a list of feature rows followed by the room's members, with
 * each choice forwarded to the host activity. The fragment builds one OptionAdapter in
 * onActivityCreated, passing it the fire-room flag, the host ChatActivity's room key and the
 * listener cast from the activity in onAttach. The adapter's rows start with a menu-id list that
 * is built once and fixed, then list the contacts, with the current user before the invited users.
 * Clicks on rows are turned into listener calls by menu id, and updateOptions pushes member data
 * into the adapter. onAttach must run before onActivityCreated, and onCreate before onCreateView,
 * because each later step uses what the earlier one set.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.andexert.library.RippleView;
import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.PresenceStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.PhotoLoader;
import app.messenger.WarningOverlayBase;


/**
 * The host activity must implement ChatOptionListener, or the cast in onAttach throws, and must be
 * a ChatActivity, because room and contact lookups cast getActivity() and the adapter's context to
 * it.
 */
public class ChatOptionFragment extends WarningOverlayBase implements RippleView.OnRippleCompleteListener {

    /**
     * Compared by identity in onComplete so that only a completed ripple on this view triggers
     * back navigation.
     */
    private RippleView backButton;

    /**
     * Root container that gets the fire-room background and the status bar padding in
     * onActivityCreated.
     */
    private ViewGroup mainLayout;

    private ListView listView;
    /**
     * Null until onActivityCreated, so onRoomChanged and updateOptions, which use it without a
     * null check, must only be called after that point.
     */
    OptionAdapter optionAdapter;
    /**
     * The attached activity, set in onAttach and cleared in onDetach; the click paths check it for
     * null before calling.
     */
    ChatOptionListener listener;

    /**
     * Created in onCreate and bound to the loading bar view in onCreateView, so it is usable only
     * after both have run.
     */
    protected LoadingWidget progressHelper;

    /**
     * Sends the room request off the main thread and holds the fragment weakly, so a finished or
     * destroyed fragment is skipped instead of touched; the returned string is always empty.
     */
    private static class RoomLoadTask extends AsyncTask<Void, Long, String> {

        private WeakReference<ChatOptionFragment> fragmentRef;
        private String roomId;

        RoomLoadTask(ChatOptionFragment fragment, String roomId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.roomId = roomId;
        }

        @Override
        protected String doInBackground(Void... v) {
            // If the fragment has already been collected, no request is sent and the task still
            // completes normally.
            ChatOptionFragment fragment = fragmentRef.get();
            if (fragment != null) {
                MessengerCenterService.sendRoomOne(fragment.getContext(), roomId);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after the request; it hides the loading that loadRoomInfo
            // showed and then tells the listener that loading finished.
            ChatOptionFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.progressHelper.hide();
                if (fragment.listener != null) {
                    fragment.listener.onRoomLoaded();
                }
            }
        }
    }


    /**
     * Looks up a contact by user key through the host ChatActivity, so it is only valid while
     * attached to that activity.
     */
    private RosterUser getRoomInfo(String otherChatUserKey) {
        return ((ChatActivity)getActivity()).getContactInfo(otherChatUserKey);
    }

    /**
     * Reads the host's current room key on each call, so click handlers always act on the room the
     * activity holds at click time.
     */
    private String getRoomId() {
        return ((ChatActivity)getActivity()).getRoomKey();
    }

    /**
     * Shows loading before starting the task; RoomLoadTask.onPostExecute is the only place that
     * hides it.
     */
    void loadRoomInfo(String roomId) {
        progressHelper.showDefaultLoading();
        new RoomLoadTask(this, roomId).execute();
    }

    /**
     * Null-safe redraw, usable before onActivityCreated has created the adapter.
     */
    public void refreshAdapter() {
        if (optionAdapter != null) {
            optionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks the host activity implements; the fragment and adapter only forward user choices
     * and never change room state themselves.
     */
    public interface ChatOptionListener {

        /**
         * Read once in onActivityCreated; it decides the background colour and, through the
         * adapter, whether menu id 10 is offered.
         */
        boolean isFireRoom();

        void changeRoomName(String roomKey);

        void renameTag(String roomKey);

        void toggleFavorite();

        void openBoardList();

        void openChatSetting();
        void openFastHistory();
        void openInviteContacts();
        void requestPatientInfo(String roomId);

        void openUserProfile(RosterUser contactData);

        /**
         * Called when the back ripple finishes its animation.
         */
        void onBackPressed2();

        void openImportantMessages();

        void openFileList();

        void leaveRoom();

        /**
         * Receives the opposite of the room's push state at the time the row was bound; for
         * example, push on gives false.
         */
        void setPushEnabled(boolean enabled);

        /**
         * Called by RoomLoadTask after the background request returns.
         */
        void onRoomLoaded();

        void confirmClearCache();
    }

    /**
     * Needs the views from onCreateView and the listener from onAttach; without a listener the
     * room is treated as not a fire room and clicks are ignored.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean isFire = false;
        if (listener != null && listener.isFireRoom()) {
            isFire = true;
        }

        if (isFire) {
            mainLayout.setBackgroundResource(R.color.fire_room_bg_color);
        }

        HangulViewUtils.applyStatusBarPadding(getActivity(), mainLayout);

        // The fire flag becomes the adapter's group flag, which changes both which menu ids exist
        // and who may rename the room.
        optionAdapter = new OptionAdapter(getActivity(), isFire, GlideHelper.getGlideRequests(this), getRoomId(), listener);
        listView.setAdapter(optionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks after onDetach are dropped because the listener has been cleared.
                if (listener == null) {
                    return;
                }

                // Positions below the menu size are feature rows, and the id at that position
                // picks the callback. For example, with menu [12,9,1,2,6,11,13,7,8], position 4
                // holds id 6 and calls changeRoomName with the current room key. Id 12 has no
                // branch here, because its row wires its own buttons in getOptionView.
                if (optionAdapter != null && position < optionAdapter.getMenuItems(getActivity()).size()) {
                    int menuId = optionAdapter.getMenuItems(getActivity()).get(position);
                    if (menuId == 9) {
                        listener.openBoardList();
                    } else if(menuId == 1) {
                        listener.openFileList();
                    } else if(menuId == 2) {
                        listener.openImportantMessages();
                    } else if(menuId == 3) {
                        listener.openChatSetting();
                    } else if(menuId == 4) {
                        listener.toggleFavorite();
                    } else if(menuId == 6) {
                        listener.changeRoomName(getRoomId());
                    } else if(menuId == 11) {
                        listener.renameTag(getRoomId());
                    } else if (menuId == 7) {
                        listener.leaveRoom();
                    } else if(menuId == 8) {
                        listener.openInviteContacts();
                    } else if(menuId == 10) {
                        listener.requestPatientInfo(getRoomId());
                    } else if (menuId == 13) {
                        listener.confirmClearCache();
                    }
                } else {
                    // Later positions are contact rows; getItem returns the user key there, with
                    // the current user first when known, and the looked-up contact is passed on
                    // without a null check.
                    if(optionAdapter != null && optionAdapter.getItem(position) != null) {
                        String otherChatUserKey = optionAdapter.getItem(position).toString();
                        RosterUser contactData = getRoomInfo(otherChatUserKey);
                        listener.openUserProfile(contactData);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the listener, which
        // makes that requirement fail early.
        listener = (ChatOptionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView binds it to the inflated loading bar.
        progressHelper = new LoadingWidget();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_invited_list, container, false);
        progressHelper.bindViews(v, R.id.loading_bar);
        mainLayout = (ViewGroup) v.findViewById(R.id.vg_main_parent);
        // Returning true consumes every touch that reaches the root, so touches on empty panel
        // space stop here instead of reaching views underneath.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        backButton = (RippleView) v.findViewById(R.id.ripple_back);
        // The fragment itself handles ripple completion and tells views apart in onComplete.
        backButton.setOnRippleCompleteListener(this);
        listView = (ListView) v.findViewById(R.id.list_view_user_invited);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks see null and do nothing; the adapter's weak reference may still resolve
        // until the activity is collected.
        this.listener = null;
    }

    /**
     * A null bundle leaves the fragment without arguments instead of setting a null bundle.
     */
    public static ChatOptionFragment newInstance(Bundle data) {
        ChatOptionFragment fragment = new ChatOptionFragment();
        if (null != data) {
            fragment.setArguments(data);
        }
        return fragment;
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Ripples that finish after detach are ignored.
        if (listener == null) return;
        if(rippleView == backButton) {
            listener.onBackPressed2();
        }
    }

    /**
     * Only redraws the list; feature rows re-query the room from ChatDataAccess using the
     * adapter's stored room id each time they bind.
     */
    public void onRoomChanged(Context context, String roomId) {
        optionAdapter.notifyDataSetChanged();
    }

    /**
     * length becomes the member count shown in the member row, and roomKey replaces the room id
     * the adapter queries.
     */
    public void updateOptions(ArrayList<String> invitedContactKeys,
                              String headerText, String roomTag, int length, String roomKey) {
        optionAdapter.setData(invitedContactKeys, headerText, roomTag,
                length, roomKey);
    }

    /**
     * Serves mixed rows: first one row per menu id in getMenuItems order, then one row per
     * contact. It caches keyword groups and group-path text by key so that scrolling does not
     * query the provider again for known keys.
     */
    private static class OptionAdapter extends BaseAdapter {

        /**
         * Built lazily once and never rebuilt, so support flags and admin state read at first use
         * stay fixed for the adapter's lifetime.
         */
        private ArrayList<Integer> menuItems;
        /**
         * Only non-null lookups are stored, so a key with no group is queried again on each bind.
         */
        private HashMap<String, KeywordGroup> roomCache = new HashMap<>();
        private HashMap<String, Spannable> spannableCache = new HashMap<>();

        /**
         * Null until setData; while null, getCount returns only the menu rows and even the current
         * user is not listed.
         */
        private ArrayList<String> invitedUsers;
        private String headerText;
        private String roomTag;
        private Context context;
        private boolean isGroupRoom;
        private RequestManager requestManager;
        /**
         * Shown in the member row; set only by setData and zero before that.
         */
        private int memberCount;
        private PhotoLoader photoLoader;

        /**
         * Starts as the host's room key and is replaced by setData, so room state follows whatever
         * key updateOptions last passed.
         */
        private String roomId;
        /**
         * Null when there is no active account; when it is non-empty it takes the first contact
         * slot and adds one to the count.
         */
        private String myUserId;

        OptionAdapter(Context context, boolean isFireRoom, RequestManager requestManager, String roomId, ChatOptionListener listener) {
            this.context = context;
            this.roomId = roomId;
            this.requestManager = requestManager;
            this.photoLoader = new PhotoLoader(context);
            this.isGroupRoom = isFireRoom;
            // Builds the menu list now, with this context, so the flags read here fix the row
            // layout.
            getMenuItems(context);
            Account activeAccount = AccountStore.getActiveAccount(context);
            if (activeAccount != null) {
                myUserId = activeAccount.getUserKey();
            }
            // Row buttons resolve the listener through this reference at click time and skip the
            // call if it has been cleared.
            this.listenerRef = new WeakReference<>(listener);
        }

        /**
         * Binds the id 12 row. The favourite and push buttons appear only when the server supports
         * them and a stored room exists; search and settings are always wired.
         */
        private View getOptionView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            OptionViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.cell_chat_option_general_feature, parent, false);
                holder = new OptionViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (OptionViewHolder) convertView.getTag();
            }


            if (SessionUtil.hasSupportApi(context, "FAVORITEROOM")) {
                holder.favoriteLayout.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteLayout.setVisibility(View.GONE);
            }

            if (SessionUtil.hasSupportApi(context, "ALERTROOM")) {
                holder.notifyLayout.setVisibility(View.VISIBLE);
            } else {
                holder.notifyLayout.setVisibility(View.GONE);
            }


            // Re-queried on every bind so the labels match the stored room; a missing room hides
            // both buttons whatever the support flags say.
            final ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(context, roomId);
            if (room != null) {
                if (room.isFavourite()) {
                    holder.favoriteText.setText(R.string.chat_option_room_del_favorite);
                    holder.favoriteIcon.setImageResource(R.drawable.ic_right_menu_add_room_favorite);
                } else {
                    holder.favoriteText.setText(R.string.chat_option_room_add_favorite);
                    holder.favoriteIcon.setImageResource(R.drawable.ic_right_menu_delete_room_favorite);
                }
                if (room.isPushAlertOn()) {
                    holder.notifyIcon.setImageResource(R.drawable.ic_right_room_push_enable);
                    holder.notifyText.setText(R.string.room_chat_turn_off_notification);
                } else {
                    holder.notifyIcon.setImageResource(R.drawable.ic_right_room_push_disable);
                    holder.notifyText.setText(R.string.room_chat_turn_on_notification);
                }


                // The handler captures this bind's room object, so the value sent is the inverse
                // of the push state seen at bind time, not at click time.
                holder.notifyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatOptionListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.setPushEnabled(!room.isPushAlertOn());
                        }
                    }
                });

                holder.favoriteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatOptionListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.toggleFavorite();
                        }
                    }
                });

            } else {
                holder.favoriteLayout.setVisibility(View.GONE);
                holder.notifyLayout.setVisibility(View.GONE);
            }

            // Set outside the room check so search and settings work even when the room lookup
            // fails.
            holder.searchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatOptionListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.openFastHistory();
                    }

                }
            });

            holder.settingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatOptionListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.openChatSetting();
                    }

                }
            });

            return convertView;
        }

        WeakReference<ChatOptionListener> listenerRef;
        /**
         * Caches the row-12 subviews; the notify and favourite layouts are also the click targets.
         */
        static class OptionViewHolder {
            private TextView favoriteText;
            private ImageView favoriteIcon;
            private ViewGroup notifyLayout;
            private ImageView notifyIcon;
            private TextView notifyText;
            private ViewGroup favoriteLayout;
            private ViewGroup searchLayout;
            private ViewGroup settingLayout;
            OptionViewHolder(View view) {
                this.searchLayout = (ViewGroup) view.findViewById(R.id.option_search_chat);
                this.settingLayout = (ViewGroup) view.findViewById(R.id.option_setting_chat);
                this.notifyLayout = (ViewGroup) view.findViewById(R.id.option_notify_chat);
                this.favoriteLayout = (ViewGroup) view.findViewById(R.id.option_favorite_chat);

                this.favoriteText = (TextView) view.findViewById(R.id.tv_option_favorite_chat);
                this.favoriteIcon = (ImageView) view.findViewById(R.id.imv_option_favorite_chat);


                this.notifyIcon = (ImageView) view.findViewById(R.id.imv_option_notify_chat);
                this.notifyText = (TextView) view.findViewById(R.id.tv_option_notify_chat);



            }
        }

        /**
         * Binds type 0 rows, which cover every menu id except 12, 8, 6 and 11. Titles and icons
         * come from the id tables, and a result of -1 clears the view so a recycled row does not
         * keep old text or images.
         */
        private View getTitleIconView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TitleIconViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.cell_chat_option_title_icon, parent, false);
                holder = new TitleIconViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TitleIconViewHolder) convertView.getTag();
            }

            // Only called for positions inside the menu range, so this index is valid.
            int menuItemId = getMenuItems(context).get(position);
            // Id 4 takes its label and icon from the room's favourite state and shows no arrow;
            // with no stored room both are cleared.
            if (menuItemId == 4) {
                holder.moreView.setVisibility(View.GONE);
                ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(context, roomId);
                if (room != null) {
                    if (room.isFavourite()) {
                        holder.titleView.setText(R.string.chat_option_room_del_favorite);
                        holder.iconView.setImageResource(R.drawable.ic_right_menu_delete_room_favorite);
                    } else {
                        holder.titleView.setText(R.string.chat_option_room_add_favorite);
                        holder.iconView.setImageResource(R.drawable.ic_right_menu_add_room_favorite);
                    }
                } else {
                    holder.titleView.setText("");
                    holder.iconView.setImageBitmap(null);
                }
            } else {
                int resId = getTitleRes(menuItemId);
                if (resId < 0) {
                    holder.titleView.setText("");
                } else {
                    holder.titleView.setText(resId);
                }

                resId = getIconRes(menuItemId);
                if (resId < 0) {
                    holder.iconView.setImageBitmap(null);
                } else {
                    holder.iconView.setImageResource(resId);
                }

                // Leave room (id 7) has no arrow and uses the control colour; every other id
                // resets to black, because recycled rows may have had either.
                if (menuItemId == 7) {
                    holder.moreView.setVisibility(View.GONE);
                } else {
                    holder.moreView.setVisibility(View.VISIBLE);
                }
                if (menuItemId == 7) {
                    holder.titleView.setTextColor(
                            ContextCompat.getColor(context, R.color.ht_common_control_color_default));
                } else {
                    holder.titleView.setTextColor(Color.BLACK);
                }
            }


            return convertView;
        }

        /**
         * Binds the id 8 row. Every menu id is positive, so the label gets the member count, for
         * example "<label> (5)" when memberCount is 5; Locale.ENGLISH keeps the digits Western.
         */
        private View getMemberView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            MemberViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.cell_chat_option_member, parent, false);
                holder = new MemberViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MemberViewHolder) convertView.getTag();
            }

            int menuItemId = getMenuItems(context).get(position);
            if (menuItemId > 0) {
                holder.memberText.setText(String.format(Locale.ENGLISH, "%s (%d)",
                        context.getString(R.string.chat_option_room_member_in_group), memberCount));
            } else {
                holder.memberText.setText(R.string.chat_option_room_member_in_group);
            }

            return convertView;
        }

        /**
         * Binds ids 6 and 11: id 6 shows headerText under the title, and id 11 shows roomTag,
         * hiding the line when the tag is null or empty.
         */
        private View getTitleDescView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TitleDescViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.cell_chat_option_title_icon_desc, parent, false);
                holder = new TitleDescViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TitleDescViewHolder) convertView.getTag();
            }

            int memuItemId = getMenuItems(context).get(position);
            int resId = getTitleRes(memuItemId);

            if (resId < 0) {
                holder.titleView.setText("");
            } else {
                holder.titleView.setText(resId);
            }

            resId = getIconRes(memuItemId);
            if (resId < 0) {
                holder.iconView.setImageBitmap(null);
            } else {
                holder.iconView.setImageResource(resId);
            }

            if (memuItemId == 6) {
                holder.moreView.setVisibility(View.GONE);
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(headerText);
            } else if (memuItemId == 11) {
                holder.moreView.setVisibility(View.GONE);
                holder.descView.setVisibility(TextUtils.isEmpty(roomTag) ? View.GONE : View.VISIBLE);
                holder.descView.setText(roomTag);
            } else {
                holder.descView.setVisibility(View.VISIBLE);
                holder.moreView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * For example, 9 menu ids, 3 invited users and a known current user give 9 + 3 + 1 = 13
         * rows.
         */
        @Override
        public int getCount() {
            if (invitedUsers == null) {
                return getMenuItems(context).size();
            }
            return invitedUsers.size() + getMenuItems(context).size() + (TextUtils.isEmpty(myUserId) ? 0 : 1);
        }

        /**
         * Menu positions return the Integer id; after that, with a known current user, the first
         * contact position returns myUserId and later ones are shifted back by one. With 9 menu
         * ids, position 9 returns myUserId and position 10 returns invitedUsers[0].
         */
        @Override
        public Object getItem(int position) {
            if (position < getMenuItems(context).size()) {
                return getMenuItems(context).get(position);
            }
            if (invitedUsers == null) {
                return null;
            }
            if (TextUtils.isEmpty(myUserId)) {
                return invitedUsers.get(position - getMenuItems(context).size());
            } else {
                if (position - getMenuItems(context).size() == 0) {
                    return myUserId;
                }
                return invitedUsers.get(position - getMenuItems(context).size() - 1);
            }

        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so the ids are not stable across data changes.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must exceed the largest type returned by getItemViewType, which is 5; types 0, 2, 3,
            // 4 and 5 are in use.
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position past the menu is a contact row of type 3; menu ids without a special
            // layout fall to type 0.
            if (position < getMenuItems(context).size()) {
                int itemId = getMenuItems(context).get(position);
                // 12: search/setting/notify/favorite row, 8: member count, 6 and 11: title with description
                if (itemId == 12) {
                    return 5;
                } else if (itemId == 8) {
                    return 2;
                } else if (itemId == 6
                        || itemId == 11) {
                    return 4;
                }
                return 0;
            }
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The type decides both the layout and which holder class is stored in the tag, so a
            // recycled view always matches the cast in its binder.
            int itemType = getItemViewType(position);
            switch (itemType) {
                case 5:
                    return getOptionView(position, convertView, parent);
                case 0:
                    return getTitleIconView(position, convertView, parent);
                case 4:
                    return getTitleDescView(position, convertView, parent);
                case 2:
                    return getMemberView(position, convertView, parent);
                case 3:
                    // Passes an index relative to the contact section; for example, with 9 menu
                    // ids, position 10 becomes 1, which getContactView maps to invitedUsers[0]
                    // when the current user takes slot 0.
                    return getContactView(position - getMenuItems(context).size(), convertView, parent);
                default:
                    return null;
            }
        }

        static class TitleDescViewHolder {
            private ImageView iconView;
            private TextView titleView;
            private TextView descView;
            private ImageView moreView;

            TitleDescViewHolder(View view) {
                this.iconView = (ImageView) view.findViewById(R.id.imv_icon);
                this.titleView = (TextView) view.findViewById(R.id.tv_title);
                this.descView = (TextView) view.findViewById(R.id.tv_desc);
                this.moreView = (ImageView) view.findViewById(R.id.imv_more);
            }
        }

        static class TitleIconViewHolder {
            private ImageView iconView;
            private TextView titleView;
            private ImageView moreView;

            TitleIconViewHolder(View view) {
                this.iconView = (ImageView) view.findViewById(R.id.imv_icon);
                this.titleView = (TextView) view.findViewById(R.id.tv_title);
                this.moreView = (ImageView) view.findViewById(R.id.imv_more);
            }
        }

        static class MemberViewHolder {
            private TextView memberText;
            MemberViewHolder(View view) {
                memberText = (TextView) view.findViewById(R.id.tv_member_in_group);
            }
        }

        /**
         * The order is fixed: 12 first, then 10 for fire rooms, 9, 1, 2, 6 and 11 when supported,
         * and 13, 7 and 8 always at the end. With no optional features the list is [12,13,7,8].
         * Row positions, click handling and view types all index into this list, and the context
         * argument matters only on the first call.
         */
        private ArrayList<Integer> getMenuItems(Context context) {
            if (menuItems == null) {
                menuItems = new ArrayList<>();
                menuItems.add(12);
                if (isGroupRoom) {
                    menuItems.add(10);
                }

                if (SessionUtil.isChatBoardSupported(context)) {
                    menuItems.add(9);
                }

                if (SessionUtil.hasSupportApi(context, "GETFILES")) {
                    menuItems.add(1);
                }

                if (SessionUtil.hasSupportApi(context, "BOOKMARK")) {
                    menuItems.add(2);
                }
                if (SessionUtil.hasSupportApi(context, "ROOMNAME")) {
                    // In a fire room only a room admin gets the rename row; in any other room it
                    // is offered whenever ROOMNAME is supported.
                    if (isGroupRoom) {
                        if (SessionUtil.isRoomAdmin(context)) {
                            menuItems.add(6);
                        }
                    } else {
                        menuItems.add(6);
                    }
                }

                if (SessionUtil.hasSupportApi(context, "ROOMTAG2")) {
                    menuItems.add(11);
                }
                menuItems.add(13);
                menuItems.add(7);
                menuItems.add(8);
            }
            return menuItems;
        }

        /**
         * Checks the cache first and queries the provider only on a miss; a null result is
         * returned without caching.
         */
        private KeywordGroup findRoom(String roomId) {
            KeywordGroup room = roomCache.get(roomId);
            if (room == null) {
                room = ContactProviderHelper.getInstance().queryKeywordGroupByKey(context, roomId);
                if (room != null) {
                    roomCache.put(roomId, room);
                }
            }
            return room;
        }

        /**
         * Fallback label for a user with no contact record: the host's display name, or, when that
         * is empty, a guest or live label chosen by code flags; otherwise the empty name is
         * returned as is.
         */
        private String resolveName(String userId) {
            String name = getRoomDisplayName(userId);
            if (TextUtils.isEmpty(name)) {
                if (CodeFlags.containsCodeG(userId)) {
                    return context.getString(R.string.guest_name_label);
                }

                if (CodeFlags.containsCodeL(userId)) {
                    return context.getString(R.string.live_name_label);
                }
            }

            return name;
        }

        /**
         * Binds a member row; position is already relative to the contact section.
         */
        private View getContactView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ContactViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.cell_org_invited_contact, parent, false);
                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            // The current user, when known, is listed before the invited users
            String userId;
            if (!TextUtils.isEmpty(myUserId)) {
                if (position == 0) {
                    userId = myUserId;
                } else {
                    userId = invitedUsers.get(position - 1);
                }
            } else {
                userId = invitedUsers.get(position);
            }
            // Resolved through the host ChatActivity, so the adapter's context must be that
            // activity.
            final RosterUser user = getContactInfo(userId);
            if (user != null) {
                holder.nameView.setText(user.getDisplayName(context));
                // Above KitKat the second line is a styled group path built from the user's note
                // and cached; on KitKat and below it falls back to the plain localized group name.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    holder.emailView.setText(getSpannableName(user.getNote()));
                } else {
                    KeywordGroup group = findRoom(user.getNote());
                    if (group != null) {
                        holder.emailView.setText(group.getLocalizedName());
                    } else {
                        holder.emailView.setText("");
                    }
                }
                photoLoader.load(context, requestManager, user.getUserKey(), user.getPhotoTime(), user.isFemale(), holder.photoView, false);
                // 상태 이미지
                if (user.isOnline()) {
                    if (user.isLoginTypeFive()) {
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.dualStatusView.setVisibility(View.VISIBLE);
                        int resId = PresenceStatus.fromOrdinal(user.getStatus()).getIconRes();
                        holder.statusView.setImageResource(resId);
                        holder.dualStatusView.setImageResource(R.drawable.ic_online_mobile);
                    } else if (user.isStandardLoginType()) {
                        int resId = PresenceStatus.fromOrdinal(user.getStatus()).getIconRes();
                        holder.statusView.setVisibility(View.GONE);
                        holder.dualStatusView.setVisibility(View.VISIBLE);
                        holder.dualStatusView.setImageResource(resId);
                    } else {
                        holder.statusView.setVisibility(View.GONE);
                        holder.dualStatusView.setVisibility(View.VISIBLE);
                        holder.dualStatusView.setImageResource(R.drawable.ic_online_mobile);
                    }

                } else {
                    holder.statusView.setVisibility(View.GONE);
                    holder.dualStatusView.setVisibility(View.GONE);
                }
            } else {
                // Without a contact record the row uses resolveName and requests the photo by the
                // raw user key.
                holder.nameView.setText(resolveName(userId));
                holder.emailView.setText("");
                photoLoader.load(context, requestManager, userId, -999L, false, holder.photoView, false);
            }

            return convertView;
        }

        /**
         * Empty or missing cache entries are rebuilt; an empty result is returned but not cached,
         * so it is rebuilt on the next bind.
         */
        private Spannable getSpannableName(String roomKey) {
            Spannable spannable = spannableCache.get(roomKey);
            if (TextUtils.isEmpty(spannable)) {
                spannable = ContactProviderHelper.getInstance().buildRelatedGroupPath(context, roomKey);
                if (!TextUtils.isEmpty(spannable)) {
                    spannableCache.put(roomKey, spannable);
                }
            }
            return spannable;
        }

        /**
         * Both status icons start hidden; getContactView shows them only for online contacts.
         */
        static class ContactViewHolder {
            TextView nameView;
            TextView emailView;
            RoundedImageView photoView;
            ImageView statusView;
            ImageView dualStatusView;

            ContactViewHolder(View view) {
                this.nameView = (TextView) view.findViewById(R.id.tv_name);
                this.emailView = (TextView) view.findViewById(R.id.tv_email);
                this.photoView = (RoundedImageView) view.findViewById(R.id.rounded_image_photo_contact);
                this.dualStatusView = (ImageView) view.findViewById(R.id.imv_contact_status_dual);
                this.statusView = (ImageView) view.findViewById(R.id.imv_contact_status);
                dualStatusView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }

        }

        private RosterUser getContactInfo(String userKey) {
            return ((ChatActivity)context).getContactInfo(userKey);
        }

        /**
         * Replaces every member field and the room id at once, then redraws, so counts and rows
         * change together.
         */
        void setData(ArrayList<String> invitedUsers,
                     String headerText, String roomTag, int length, String roomKey) {
            this.roomTag = roomTag;
            this.headerText = headerText;
            this.invitedUsers = invitedUsers;
            this.memberCount = length;
            this.roomId = roomKey;
            notifyDataSetChanged();
        }

        /**
         * Resolves through the host ChatActivity; resolveName calls it with a user key.
         */
        private String getRoomDisplayName(String roomKey) {
            return ((ChatActivity)context).getRoomDisplayName(roomKey);
        }

        /**
         * Returns -1 for ids with no title, such as 12; callers check for a negative value before
         * calling setText.
         */
        private int getTitleRes(int menuId) {
            switch (menuId) {
                case 1:
                    return R.string.chat_option_file_list;
                case 2:
                    return R.string.chat_option_important_message;
                case 3:
                    return R.string.chat_option_chat_setting;
                case 5:
                    return R.string.chat_option_room_push;
                case 6:
                    return R.string.chat_option_room_change_room_name;
                case 7:
                    return R.string.chat_option_leave_room;
                case 8:
                    return R.string.chat_option_room_member_in_group;
                case 9:
                    return R.string.chat_option_board;
                case 10:
                    return R.string.fireman_transfer_patient_information;
                case 11:
                    return R.string.dlg_room_menu_rename_tag;
                case 13:
                    return R.string.chat_option_clear_cache;
                default:
                    return -1;
            }
        }

        /**
         * Id 8 has a title but no icon here, so it falls to -1 like any unknown id.
         */
        private int getIconRes(int menuId) {
            switch (menuId) {
                case 1:
                    return R.drawable.ic_right_menu_file_list;
                case 2:
                    return R.drawable.ic_right_menu_important_message;
                case 3:
                    return R.drawable.ic_right_menu_chat_setting;
                case 5:
                    return R.drawable.ic_right_menu_room_push;
                case 6:
                    return R.drawable.ic_right_menu_change_room_name;
                case 7:
                    return R.drawable.ic_right_menu_leave_room;
                case 9:
                    return R.drawable.ic_right_menu_board;
                case 10:
                    return R.drawable.ic_fireman_patient_information;
                case 11:
                    return R.drawable.ic_right_menu_change_room_tag;
                case 13:
                    return R.drawable.ic_right_menu_clear_cache;
                default:
                    return -1;
            }
        }
    }

}
