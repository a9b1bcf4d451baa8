/*
 * Shows a single scrolling search result list that mixes contacts and chat rooms, with header,
 * load-more and empty rows marked by IntCode items in the same list. The host activity must
 * implement OnSearchActionListener. It receives the starting keyword, tab switches and item
 * clicks, and it pushes results back through showResults. The lifecycle sets things up in order:
 * onAttach stores the listener, onCreateView finds the views, and onActivityCreated builds the
 * adapter and wires it to the RecyclerView. The nested adapter maps each item to a view type,
 * binds it, and reports clicks with that type. The fragment turns those clicks into listener
 * calls.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.GlobalMessengerCombineImageView;
import com.miraria.globalmessenger.ui.component.SquareTextView;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactProviderHelper;
import app.messenger.ContactTimeCardCache;
import app.messenger.IntCode;
import app.messenger.PhotoLoader;
import app.messenger.ProviderFactory;
import app.messenger.WarningOverlayBase;

public class SearchListFragment extends WarningOverlayBase {

    /**
     * Set in onAttach and cleared in onDetach, so every use checks for null; callbacks that arrive
     * while detached are dropped.
     */
    private OnSearchActionListener listener;
    /**
     * Stays null until onActivityCreated, so showResults calls made before then are ignored.
     */
    private SearchAdapter adapter;
    private RecyclerView recyclerView;
    private TextView infoView;


    public SearchListFragment() {
    }

    /**
     * The keyword comes from the host activity's getTrackingName when it is a
     * ConnectionAwareActivity; any other host gives the empty string, which showResults treats as
     * "no keyword entered".
     */
    private String getSearchKeyword() {
        if (getActivity() instanceof ConnectionAwareActivity) {
            return ((ConnectionAwareActivity) getActivity()).getTrackingName();
        }
        return "";
    }

    /**
     * newInstance is what puts this key in the arguments; when the key is missing the value reads
     * as 0, which showResults treats as the recent-search mode.
     */
    public int getSearchParam() {
        return getArguments().getInt("BUNDLE_SEARCH_PARAM", 0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so recyclerView is already set when the adapter is attached
        // below.
        super.onActivityCreated(savedInstanceState);
        adapter = new SearchAdapter(getActivity(), getActivity(),
                GlideHelper.getGlideRequests(this));
        adapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, int type) {
                // onListChanged fires for every click, before the type-specific callback.
                if (listener != null) {
                    listener.onListChanged();
                }
                // The two load-more rows switch tabs: the contact row asks for tab 1 and the room
                // row asks for tab 2.
                if (type == SearchAdapter.IVIEWTYPE_SHOW_CONTACT) {
                    if (listener != null) {
                        listener.onTabSelected(1);
                    }
                } else if (type == SearchAdapter.IVIEWTYPE_SHOW_ROOM) {
                    if (listener != null) {
                        listener.onTabSelected(2);
                    }
                } else if (type == SearchAdapter.IVIEWTYPE_CONTACT) {
                    // getItem returns null for an out-of-range position, which can happen if the
                    // list changed between the click and this lookup; the null check skips the
                    // callback in that case.
                    RosterUser contact = (RosterUser) adapter.getItem(position);
                    if (contact != null && listener != null) {
                        listener.onContactClick(getActivity(), contact);
                    }
                } else if (type == SearchAdapter.IVIEWTYPE_ROOM) {
                    ChatRoom chatRoom = (ChatRoom) adapter.getItem(position);
                    if (chatRoom != null && listener != null) {
                        listener.onChatRoomClick(getActivity(), chatRoom);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Reports the activity's current keyword once the list is ready, so the host can run its
        // first search.
        if (listener != null) {
            listener.onInitialKeyword(getSearchKeyword());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to implement OnSearchActionListener; otherwise
        // attaching throws ClassCastException.
        listener = (OnSearchActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would never call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_organization, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list_view_org_room);
        // The info view shows the "enter keyword", "no result" and "no recent" messages chosen in
        // showResults.
        infoView = (TextView) view.findViewById(R.id.tv_information);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public static SearchListFragment newInstance(int searchParam) {
        Bundle args = new Bundle();
        args.putInt("BUNDLE_SEARCH_PARAM", searchParam);
        SearchListFragment fragment = new SearchListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hands the list and the two totals to the adapter, then sets the info text from the mode, the
     * item count and whether a keyword is present. In search mode (param not 0): with items, the
     * text is hidden; with no items and a keyword, it shows "no result"; with no items and no
     * keyword, it shows "enter keyword". In recent mode (param 0), more than one item or a
     * non-empty keyword hides it. For example, exactly one item with an empty keyword still shows
     * "no recent".
     */
    public void showResults(List items, int contactCount, int roomCount) {
        if (adapter != null) {
            adapter.setData(items, contactCount, roomCount);

            if (getSearchParam() != 0) {
                if (items != null && items.size() > 0
                        || !TextUtils.isEmpty(getSearchKeyword())) {
                    // Reaching this line means items exist or a keyword is present; this second
                    // test splits out the case of an empty list with a keyword, which gets the
                    // no-result message.
                    if (items != null && items.size() > 0
                            || TextUtils.isEmpty(getSearchKeyword())) {
                        infoView.setVisibility(View.GONE);
                    } else {
                        infoView.setVisibility(View.VISIBLE);
                        infoView.setText(R.string.common_search_no_result);
                    }
                } else {
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(R.string.common_search_enter_keyword);
                }
            } else if (getSearchParam() == 0) {
                if ((items != null && items.size() > 1) || !TextUtils.isEmpty(getSearchKeyword())) {
                    infoView.setVisibility(View.GONE);
                } else {
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(R.string.common_search_no_recent);
                }
            } else {
                infoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the host activity. The Context passed to the click callbacks is the
     * fragment's activity.
     */
    public interface OnSearchActionListener {

        void onInitialKeyword(String keyword);

        void onChatRoomClick(Context context, ChatRoom chatRoom);

        void onContactClick(Context context, RosterUser contact);

        void onTabSelected(int index);

        void onListChanged();
    }

    /**
     * Holds a mixed, untyped list. RosterUser items become contact rows, ChatRoom items become
     * room rows, and IntCode items become headers, load-more rows or the no-result row. It also
     * implements ProviderFactory so room names and avatars can look up contacts.
     */
    private static class SearchAdapter extends RecyclerView.Adapter<ItemViewHolder>
            implements ProviderFactory {

        /**
         * View type ids returned by getItemViewType and passed back through OnItemClickListener;
         * the fragment compares against them to choose the action.
         */
        public final static int IVIEWTYPE_CONTACT = 0;
        public final static int IVIEWTYPE_ROOM = 1;
        public final static int IVIEWTYPE_SHOW_CONTACT = 2;
        public final static int IVIEWTYPE_SHOW_ROOM = 3;
        public final static int IVIEWTYPE_HEADER_CONTACT = 4;
        public final static int IVIEWTYPE_HEADER_ROOM = 5;
        public final static int IVIEWTYPE_NO_RESULT = 6;
        public final static int TYPE_RECENT_SEARCH = 7;
        private Activity activity;
        private Context context;
        private RequestManager glideManager;
        // contacts, chat rooms and IntCode markers for headers and load-more rows
        private List items;
        private OnItemClickListener itemClickListener;
        private PhotoLoader avatarLoader;
        private LayoutInflater inflater;
        /**
         * These three caches live as long as the adapter and are never cleared; the first two are
         * keyed by a contact's note, the last by user key.
         */
        private HashMap<String, KeywordGroup> departmentCache = new HashMap<>();
        private HashMap<String, Spannable> nameSpanCache = new HashMap<>();
        private HashMap<String, String> nameCache = new HashMap<>();
        private int contactCount; // shown on the contact load-more row
        private int roomCount; // shown on the room load-more row

        public SearchAdapter(Context context, Activity activity, RequestManager glideManager) {
            this.activity = activity;
            this.context = context;
            this.glideManager = glideManager;
            this.avatarLoader = new PhotoLoader(context);
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Looks up the group once per note and caches it; a null result is not cached, so a
         * missing group is queried again on every bind.
         */
        private KeywordGroup getCachedDepartment(String note) {
            KeywordGroup group = departmentCache.get(note);
            if (group == null) {
                group = ContactProviderHelper.getInstance().queryKeywordGroupByKey(context, note);
                if (group != null) {
                    departmentCache.put(note, group);
                }
            }
            return group;
        }

        /**
         * Same caching pattern as getCachedDepartment, but any empty or null span counts as a miss
         * and is rebuilt on the next call.
         */
        private Spannable getNameSpan(String note) {
            Spannable group = nameSpanCache.get(note);
            if (android.text.TextUtils.isEmpty(group)) {
                group = ContactProviderHelper.getInstance().buildRelatedGroupPath(context, note);
                if (!android.text.TextUtils.isEmpty(group)) {
                    nameSpanCache.put(note, group);
                }
            }
            return group;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Checks the item's class first, then the IntCode value. STATE_FOUR and STATE_ONE are the
         * contact and room headers. STATE_TWO and STATE_THREE are the contact and room load-more
         * rows. STATE_FIVE is no-result and STATE_SIX is the recent-search header. Any other code
         * falls back to the contact type.
         */
        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof RosterUser) {
                return IVIEWTYPE_CONTACT;
            } else if (items.get(position) instanceof IntCode) {

                IntCode stateModel = (IntCode) items.get(position);
                if (stateModel.getCode() == IntCode.STATE_FOUR) {
                    return IVIEWTYPE_HEADER_CONTACT;
                } else if (stateModel.getCode() == IntCode.STATE_TWO) {
                    return IVIEWTYPE_SHOW_CONTACT;
                } else if (stateModel.getCode() == IntCode.STATE_ONE) {
                    return IVIEWTYPE_HEADER_ROOM;
                } else
                    if (stateModel.getCode() == IntCode.STATE_THREE) {
                        return IVIEWTYPE_SHOW_ROOM;
                    } else if (stateModel.getCode() == IntCode.STATE_FIVE) {

                    return IVIEWTYPE_NO_RESULT;
                } else
                    if (stateModel.getCode() == IntCode.STATE_SIX) {
                        return TYPE_RECENT_SEARCH;
                    } else {
                        return IVIEWTYPE_CONTACT;
                    }
            } else
                if (items.get(position) instanceof ChatRoom) {
                    return IVIEWTYPE_ROOM;
                }

            // Items of any other class fall through to RecyclerView's default type of 0, the same
            // value as IVIEWTYPE_CONTACT.
            return super.getItemViewType(position);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * Header-style types share one layout, and both load-more types share another. The text
         * that tells them apart is set in onBindViewHolder.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == IVIEWTYPE_CONTACT) {
                view = inflater.inflate(R.layout.cell_org_search_contact,
                        parent, false);
            } else if (viewType == IVIEWTYPE_HEADER_CONTACT ||
                    viewType == IVIEWTYPE_HEADER_ROOM ||
                    viewType == TYPE_RECENT_SEARCH) {
                view = inflater.inflate(R.layout.cell_search_header,
                        parent, false);
            } else if (viewType == IVIEWTYPE_SHOW_CONTACT ||
                    viewType == IVIEWTYPE_SHOW_ROOM) {
                view = inflater.inflate(R.layout.cell_search_load_more,
                        parent, false);
            } else if (viewType == IVIEWTYPE_ROOM) {
                view = inflater.inflate(R.layout.cell_chat_search_list,
                        parent, false);
            } else if (viewType == IVIEWTYPE_NO_RESULT) {
                view = inflater.inflate(R.layout.cell_search_no_result,
                        parent, false);
            }
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            return viewHolder;
        }

        /**
         * Binds by the type from getItemViewType. The no-result row needs no binding. Click
         * listeners read getAdapterPosition when the click happens rather than using the captured
         * position, so a row that has moved still reports where it is now.
         */
        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            final int viewType = getItemViewType(position);
            if (viewType == IVIEWTYPE_CONTACT) {
                RosterUser contact = (RosterUser) items.get(position);
                String name = contact.getDisplayName(context);
                holder.nameView.setText(name);
                // Above KitKat the second line shows the built group path span; on older versions
                // it shows only the department's localized name, or blank when none is found.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    holder.emailView.setText(getNameSpan(contact.getNote()));
                } else {
                    KeywordGroup org = getCachedDepartment(contact.getNote());
                    holder.emailView.setText(org != null ? org.getLocalizedName() : "");
                }

                ContactTimeCardCache.CardEntry entry = ContactTimeCardCache.getInstance(context)
                        .getEntry(contact.getUserKey());
                // Both icons default to hidden, and the time card entry can turn them on. A
                // holiday takes precedence over the status-nine state, and each has its own
                // drawable.
                int showImvHoliday = View.GONE;
                int showImvBirthday = View.GONE;
                if (entry != null) {
                    showImvBirthday = entry.getCount() > 0 ? View.VISIBLE : View.GONE;
                    if (entry.isHoliday()) {
                        showImvHoliday = View.VISIBLE;
                        // holidayIcon and birthdayIcon come from findViewById and may be absent
                        // from the inflated layout, hence the null checks.
                        if (holder.holidayIcon != null) {
                            holder.holidayIcon.setImageResource(R.drawable
                                    .ic_contact_state_holiday_default);
                        }
                    } else if (entry.isStatusNine()) {
                        showImvHoliday = View.VISIBLE;
                        if (holder.holidayIcon != null) {
                            holder.holidayIcon.setImageResource(R.drawable
                                    .ic_contact_state_working_119);
                        }
                    }
                }

                if (holder.holidayIcon != null) {
                    holder.holidayIcon.setVisibility(showImvHoliday);
                }
                if (holder.birthdayIcon != null) {
                    holder.birthdayIcon.setVisibility(showImvBirthday);
                }
                avatarLoader.load(context, glideManager, contact.getUserKey(),
                        contact.getPhotoTime(), contact.isFemale(), holder.photoView, false);
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.getAdapterPosition(), IVIEWTYPE_CONTACT);
                        }
                    }
                });
            } else if (viewType == IVIEWTYPE_HEADER_CONTACT) {
                holder.headerView.setText(R.string.contact_tab_contacts);
            } else if (viewType == IVIEWTYPE_HEADER_ROOM) {
                holder.headerView.setText(R.string.chat_list_title);
            } else if (viewType == TYPE_RECENT_SEARCH) {
                holder.headerView.setText(R.string.common_search_recent);
            } else if (viewType == IVIEWTYPE_SHOW_CONTACT) {
                // Caps the label at two digits: a total of 42 shows "42", while 150 shows "99+".
                String number = contactCount <= 99 ? contactCount + "" : "99+";
                holder.countView.setText(number);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.getAdapterPosition(),
                                    IVIEWTYPE_SHOW_CONTACT);
                        }
                    }
                });
            } else if (viewType == IVIEWTYPE_SHOW_ROOM) {
                String number = roomCount <= 99 ? roomCount + "" : "99+";
                holder.countView.setText(number);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.getAdapterPosition(),
                                    IVIEWTYPE_SHOW_ROOM);
                        }
                    }
                });
            } else if (viewType == IVIEWTYPE_ROOM) {
                ChatRoom room = (ChatRoom) items.get(position);
                // Room types 1 and 2 show the guest container. All other types show the normal
                // container, and fire rooms also get their own background and a fixed name colour.
                if (room.getRoomType() != 2 && room.getRoomType() != 1) {
                    if (room.isFireRoom()) {
                        holder.guestContainer.setVisibility(View.GONE);
                        holder.normalRoomContainer.setVisibility(View.VISIBLE);
                        holder.containerView.setBackgroundResource(R.drawable
                                .list_view_selector_style11);
                        holder.roomNameView.setTextColor(-1955);
                    } else {
                        holder.guestContainer.setVisibility(View.GONE);
                        holder.normalRoomContainer.setVisibility(View.VISIBLE);
                        holder.containerView.setBackgroundResource(R.drawable
                                .list_view_selector_style1);
                    }
                } else {
                    holder.guestContainer.setVisibility(View.VISIBLE);
                    holder.normalRoomContainer.setVisibility(View.GONE);
                    holder.containerView.setBackgroundResource(R.drawable
                            .list_view_selector_style1);
                }
                // Passes this adapter as the ProviderFactory so the display name can resolve
                // members through createProvider.
                final String roomName = room.getDisplayName(context, this);
                holder.roomNameView.setText(roomName);

                if (TextUtils.isEmpty(room.getServerLastSenderUserKey())) {
                    holder.senderNameView.setText("");
                } else {
                    holder.senderNameView.setText(getSenderLabel(room));
                }
                String lastMsg = room.getLastServerMsgBody();
                // A deleted last message is replaced with the cancelled-message text and drawn in
                // italic. An empty body that has an emoticon shows the emoticon label instead.
                if (room.isLastMsgDeleted()) {
                    lastMsg = context.getString(R.string.dlg_msg_cancelled_message);
                } else if (TextUtils.isEmpty(lastMsg) && !TextUtils.isEmpty(room
                        .getLastServerMsgEmoticon())) {
                    lastMsg = context.getString(R.string.emoticon_text);
                }
                holder.lastMessageView.setTypeface(null, room.isLastMsgDeleted() ? Typeface.ITALIC :
                        Typeface.NORMAL);
                holder.lastMessageView.setText(lastMsg);
                holder.lastMessageTimeView.setText(TimeUtils.formatRelativeTime(context, room
                        .getLastServerMsgTime()));
                // The tag row is hidden when the room has no tag; the text is set either way.
                holder.tagContainer.setVisibility(TextUtils.isEmpty(room.getRoomTag()) ? View.GONE :
                        View.VISIBLE);
                holder.tagNameView.setText(room.getRoomTag());
                bindParticipantImages(room, holder.combinePhotoView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.getAdapterPosition(), IVIEWTYPE_ROOM);
                        }
                    }
                });
            }
        }

        /**
         * Starts from getContactName. When that is empty, the user key is checked with CodeFlags
         * for a guest label, then a live label; otherwise the result stays empty or null.
         */
        private String resolveContactName(long roomId, String userKey) {
            String name = getContactName(roomId, userKey);
            if (TextUtils.isEmpty(name)) {
                if (CodeFlags.containsCodeG(userKey)) {
                    name = context.getString(R.string.guest_name_label);
                } else if (CodeFlags.containsCodeA(userKey)) {
                    name = context.getString(R.string.live_name_label);
                }
            }
            return name;
        }

        @Override
        public void onViewRecycled(@NonNull ItemViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder.photoView != null) {
                glideManager.clear(holder.photoView);
            }

            if (holder.combinePhotoView != null) {
                holder.combinePhotoView.clearImages(glideManager);
            }
        }

        /**
         * Returns null for positions outside the list instead of throwing, and the click handler
         * relies on this null.
         */
        public Object getItem(int position) {
            if (position >= 0 && position < items.size())
                return items.get(position);
            return null;
        }

        /**
         * Replaces the list by reference and redraws every row; the two totals feed the load-more
         * labels.
         */
        public void setData(List items, int contactCount, int roomCount) {
            this.contactCount = contactCount;
            this.roomCount = roomCount;
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RosterUser createProvider(String userKey) {
            if (activity instanceof HomeActivity) {
                return ((HomeActivity) activity).findContact(userKey);
            }
            return null;
        }

        /**
         * Returns "Name :" built from the contact's plain name, or from resolveContactName when
         * the sender is not a known contact. It returns the empty string when no name is found,
         * including when a known contact has an empty plain name.
         */
        private String getSenderLabel(ChatRoom room) {
            RosterUser contact = createProvider(room.getServerLastSenderUserKey());
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getPlainName(context))) {
                    return String.format(Locale.ENGLISH, "%s :", contact.getPlainName(context));
                }
            } else {
                String name = resolveContactName(room.getRoomId(), room.getServerLastSenderUserKey
                        ());
                if (!TextUtils.isEmpty(name)) {
                    return String.format(Locale.ENGLISH, "%s :", name);
                }
            }
            return "";
        }

        /**
         * The cache is keyed by user key alone, so the first name found in any room is reused for
         * that user in every room. If the room lookup finds nothing, the signed-in account's own
         * name is used when the key matches. Only non-empty names are cached.
         */
        public String getContactName(long roomId, String userKey) {
            String name = nameCache.get(userKey);
            if (TextUtils.isEmpty(name)) {
                name = ChatDataAccess.getInstance().getContactNameInRoom(context, roomId, userKey);
                if (TextUtils.isEmpty(name)) {
                    Account account = AccountStore.getAccount(context);
                    if (account != null && account.getUserKey().equals(userKey)) {
                        name = account.getUserName();
                    }
                }
                if (!TextUtils.isEmpty(name)) {
                    nameCache.put(userKey, name);
                }
            }
            return name;
        }

        /**
         * Collects up to four other members with status 1 for the combined avatar and skips the
         * current user. Members whose contact cannot be resolved are also recorded in the self
         * variable, so a later unresolved member can replace it with null. When no one qualifies,
         * the current user is shown alone if found.
         */
        private void bindParticipantImages(ChatRoom room, final GlobalMessengerCombineImageView
                combineImageView) {
            Vector<RosterUser> members = new Vector<>();
            RosterUser self = null;
            for (int i = 0; i < room.getMembers().size(); i++) {
                RoomDetail d = (RoomDetail) room.getMembers().get(i);
                RosterUser contact = createProvider(d.getUserKey());
                if (contact == null || contact.isCurrentUser(context)) {
                    // self not display
                    self = contact;
                } else {
                    if (d.getStatus() == 1) {
                        members.add(contact);
                    }
                }
                // The check runs after each member, so the loop stops as soon as four avatars are
                // collected.
                if (members.size() >= 4) {
                    break;
                }
            }
            if (members.size() == 0 && self != null) {
                // if there's no one inside the room, just show myself
                members.add(self);
            }
            combineImageView.setMembers(context, glideManager, avatarLoader, members, -1);
        }

        public interface OnItemClickListener {

            void onItemClick(int position, int viewType);
        }
    }

    /**
     * One holder type serves every layout. findViewById leaves a field null when its id is absent
     * from the inflated layout, so each view type fills only its own subset of fields.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView photoView;
        TextView nameView;
        TextView emailView;
        TextView headerView;
        ViewGroup containerView;
        SquareTextView countView;
        TextView roomNameView;
        GlobalMessengerCombineImageView combinePhotoView;
        ViewGroup guestContainer;
        ViewGroup normalRoomContainer;
        TextView senderNameView;
        TextView lastMessageView;
        TextView lastMessageTimeView;
        ViewGroup tagContainer;
        TextView tagNameView;
        ImageView holidayIcon;
        ImageView birthdayIcon;

        public ItemViewHolder(View view) {
            super(view);
            containerView = (ViewGroup) view.findViewById(R.id.vg_container);
            guestContainer = (ViewGroup) view.findViewById(R.id.vg_guest);
            normalRoomContainer = (ViewGroup) view.findViewById(R.id.vg_room_normal);
            photoView = (RoundedImageView) view.findViewById(R.id.rounded_image_photo_contact);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            emailView = (TextView) view.findViewById(R.id.tv_email);
            headerView = (TextView) view.findViewById(R.id.tv_name_header);
            countView = (SquareTextView) view.findViewById(R.id.square_count);
            roomNameView = (TextView) view.findViewById(R.id.tv_room_name);
            combinePhotoView = (GlobalMessengerCombineImageView) view.findViewById(R.id
                    .combine_photo);
            ImageView guestView = (ImageView) view.findViewById(R.id.imv_guest_photo);
            senderNameView = (TextView) view.findViewById(R.id.tv_sender_name);
            lastMessageView = (TextView) view.findViewById(R.id.tv_last_msg);
            lastMessageTimeView = (TextView) view.findViewById(R.id.tv_time_last_msg);
            tagContainer = (ViewGroup) view.findViewById(R.id.vg_tag_name);
            tagNameView = (TextView) view.findViewById(R.id.tv_tag_name);

            // Room rows draw their combined member avatar as an oval; other layouts have no
            // combine view, so the call is skipped.
            if (combinePhotoView != null) {
                combinePhotoView.setOval(true);
            }
            holidayIcon = (ImageView) view.findViewById(R.id.imv_holiday);
            birthdayIcon = (ImageView) view.findViewById(R.id.imv_birthday);

        }
    }
}
