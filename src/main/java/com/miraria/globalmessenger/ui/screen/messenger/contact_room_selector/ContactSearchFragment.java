/*
 * Runs a combined contact and chat-room search screen: a toolbar search box, a result list and an
 * information line. Each text change restarts loader 1, and onCreateLoader reads the current text,
 * the search parameter and the online-only setting to build a ContactListLoader2. onLoadFinished
 * unpacks the returned Vector and passes its list to showResults only when the text it was built
 * for still matches the box. ResultAdapter draws a mixed list of contacts, chat rooms and IntCode
 * markers, and sends clicks back through ItemListener to the host activity's SearchListener.
 */
package com.miraria.globalmessenger.ui.screen.messenger.contact_room_selector;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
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
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.ContactListLoader2;
import app.messenger.ContactProviderHelper;
import app.messenger.IntCode;
import app.messenger.PhotoLoader;
import app.messenger.ProviderFactory;
import app.messenger.WarningOverlayBase;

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
import com.miraria.globalmessenger.ui.component.EditTextClearView;
import com.miraria.globalmessenger.ui.component.GlobalMessengerCombineImageView;
import com.miraria.globalmessenger.ui.component.SquareTextView;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The host activity must implement SearchListener, because onAttach casts it directly; attaching
 * to any other activity throws ClassCastException.
 */
public class ContactSearchFragment extends WarningOverlayBase implements LoaderManager.LoaderCallbacks<Vector> {


    private EditTextClearView searchView;
    private RecyclerView recyclerView;
    private TextView infoText;
    private ResultAdapter adapter;
    private Toolbar toolbar;
    private SearchListener listener;
    private ImageView backButton;


    /**
     * Callbacks into the host activity: contact lookup by user key, the two selection events, the
     * add-group menu item and the load-more requests that switch the search type.
     */
    public interface SearchListener {
        RosterUser findContact(String userKey);

        void onRoomSelected(ChatRoom room);

        void onContactSelected(RosterUser item);

        void onAddGroupClicked();

        void onSearchChanged(int searchType, String searchText);
    }

    /**
     * Returns an empty string until onCreateView has found the search box, so the loader and the
     * info-text logic can run before the view exists.
     */
    private String getSearchText() {
        if (searchView != null) {
            return searchView.getSearchText();
        }
        return "";
    }

    /**
     * Needs the view to exist, because searchView is only assigned in onCreateView.
     */
    public void clearSearch() {
        searchView.clearSearchText();
    }

    /**
     * Reads the arguments set by newInstance, so the fragment must be created through newInstance;
     * a value of 0 selects the recent-room mode with the toolbar menu.
     */
    public int getSearchParam() {
        return getArguments().getInt("BUNDLE_SEARCH_PARAM", 0);
    }

    public boolean isForceShowAll() {
        return getArguments().getBoolean("b_k_u_k_force_show_all", false);
    }

    /**
     * One holder type serves every row layout, so each field is null unless the inflated layout
     * holds that view id; code that touches these fields must only do so for the matching view
     * type.
     */
    private static class ContactViewHolder extends RecyclerView.ViewHolder {
        public ContactViewHolder(View itemView) {
            super(itemView);

            containerLayout = itemView.findViewById(R.id.vg_container);
            //Contact
            photoView = itemView.findViewById(R.id.rounded_image_photo_contact);
            nameText = itemView.findViewById(R.id.tv_name);
            emailText = itemView.findViewById(R.id.tv_email);
            //Contact header
            headerText = itemView.findViewById(R.id.tv_name_header);
            //Load more
            countView = itemView.findViewById(R.id.square_count);
            //Room
            guestLayout = itemView.findViewById(R.id.vg_guest);
            roomLayout = itemView.findViewById(R.id.vg_room_normal);
            roomNameText = itemView.findViewById(R.id.tv_room_name);
            // The title colors are captured once at creation so each chat-room bind can restore
            // them before the fire-room branch may override them.
            roomNameDefaultColors = roomNameText != null ? roomNameText.getTextColors() : null;
            combinePhoto = itemView.findViewById(R.id.combine_photo);
            ImageView imvGuestPhoto = itemView.findViewById(R.id.imv_guest_photo);
            senderNameText = itemView.findViewById(R.id.tv_sender_name);
            lastMessageText = itemView.findViewById(R.id.tv_last_msg);
            lastTimeText = itemView.findViewById(R.id.tv_time_last_msg);
            if (combinePhoto != null) {
                combinePhoto.setOval(true);
            }
        }

        ViewGroup containerLayout;

        RoundedImageView photoView;  //contact photo
        TextView headerText;
        TextView nameText;
        TextView emailText;  //group path of the contact
        SquareTextView countView;

        //Room
        GlobalMessengerCombineImageView combinePhoto;
        TextView roomNameText;
        ColorStateList roomNameDefaultColors;
        TextView lastMessageText;
        TextView lastTimeText;
        TextView senderNameText;
        ViewGroup guestLayout;
        ViewGroup roomLayout;
    }

    /**
     * Keeps the mixed result list with per-adapter caches, and acts as the ProviderFactory that
     * ChatRoom.getDisplayName uses to resolve members back to roster users.
     */
    private static class ResultAdapter extends RecyclerView.Adapter<ContactViewHolder> implements ProviderFactory {
        /**
         * Holds the caller's list by reference; setData replaces it, and a null list yields zero
         * rows.
         */
        private List items;
        public interface ItemListener {
            void onItemClick(int position, int type);

            RosterUser findItem(String userKey);
        }

        private ItemListener listener;
        /**
         * The three caches live as long as the adapter and nothing in this class evicts or clears
         * them; each stores only non-empty results, so misses are re-queried on later binds.
         */
        private HashMap<String, KeywordGroup> profileCache = new HashMap<>();
        private HashMap<String, Spannable> spannableCache = new HashMap<>();
        private HashMap<String, String> nameCache = new HashMap<>();

        private RequestManager glide;
        private PhotoLoader styleHelper;
        private LayoutInflater inflater;
        private Context context;
        /**
         * firstCount backs the contact load-more badge and secondCount the chat-room badge; both
         * come from the loader result.
         */
        private int firstCount, secondCount;

        ResultAdapter(Context context, RequestManager glide) {
            this.context = context;
            this.glide = glide;
            styleHelper = new PhotoLoader(context);
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Maps each item to a view type: RosterUser is 0 and ChatRoom is 1. IntCode markers become
         * 4 contact header, 2 contact load-more, 5 room header, 3 room load-more, 6 no-result and
         * 7 recent header, and onCreateViewHolder and onBindViewHolder branch on these same
         * numbers.
         */
        @Override
        public int getItemViewType(int position) {

            if (items.get(position) instanceof RosterUser)
                return 0;
            else if (items.get(position) instanceof IntCode) {

                if (((IntCode)items.get(position)).getCode() == IntCode.STATE_FOUR) {
                    return 4; //contact_header
                }
                else if (((IntCode)items.get(position)).getCode() == IntCode.STATE_TWO) {
                    return 2; //Load more contact
                }
                else if (((IntCode)items.get(position)).getCode() == IntCode.STATE_ONE) {
                    return 5; //room_header
                }
                else if (((IntCode)items.get(position)).getCode() == IntCode.STATE_THREE) {
                    return 3; //Load more chatroom
                }
                else if (((IntCode)items.get(position)).getCode() == IntCode.STATE_FIVE) {
                    return 6; //no result message
                }
                else if (((IntCode)items.get(position)).getCode() == IntCode.STATE_SIX) {
                    return 7; //recent header
                }

                // An IntCode with a code outside the six handled states falls back to type 0.
                return 0;
            }
            else if (items.get(position) instanceof ChatRoom) {

                return 1; //ChatRoom
            }

            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Builds the group path shown under a contact from the groups related to parentKey,
         * appending them from the last list entry to the first. Every entry except index 0 is
         * followed by ">", and index 0 is appended last in bold; for a list [A, B, C] the text is
         * "C>B>A" with A bold.
         */
        private Spannable buildNameSpan(String parentKey) {
            Spannable text = spannableCache.get(parentKey);

            // TextUtils.isEmpty covers both a cache miss and a null value, so either case triggers
            // a fresh query.
            if (TextUtils.isEmpty(text)) {

                ArrayList<KeywordGroup> list = ContactProviderHelper.getInstance().queryRelatedGroups(context, parentKey);
                SpannableStringBuilder result = new SpannableStringBuilder();
                if (list != null) {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        KeywordGroup g = list.get(i);
                        if (i == 0) {
                            Spannable s = new SpannableString(g.getLocalizedName());
                            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            result.append(s);
                        }else {
                            result.append(g.getLocalizedName()).append(">");
                        }
                    }
                }
                // An empty path is not cached, so contacts with no related groups run the query
                // again on every bind.
                if (!TextUtils.isEmpty(result))
                    spannableCache.put(parentKey,result);

                text = result;
            }

            return text;
        }

        /**
         * Returns the single keyword group for a key, caching only non-null results; used on API
         * 19 and below instead of the styled path.
         */
        private KeywordGroup getKeywordGroup(String userKey) {
            KeywordGroup parent = profileCache.get(userKey);
            if (parent == null) {
                parent = ContactProviderHelper.getInstance().queryKeywordGroupByKey(context, userKey);
                if (parent != null) {
                    profileCache.put(userKey, parent);
                }
            }
            return parent;
        }

        /**
         * Resolves a user key through the fragment's ItemListener, which forwards to
         * SearchListener.findContact; it returns null while no listener is set.
         */
        @Override
        public RosterUser createProvider(String userKey) {
            if (listener != null)
                return  listener.findItem(userKey);
            return null;
        }

        /**
         * Picks the layout by view type; the three header types share one layout and the two
         * load-more types share another, with the text set in onBindViewHolder.
         */
        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View obj = null;
            if (viewType == 0) { //Contact
                obj = inflater.inflate(R.layout.cell_org_search_contact, parent, false);
            }
            else if (viewType == 4 || viewType == 5 || viewType == 7) { //Header

                obj = inflater.inflate(R.layout.cell_search_header, parent, false);
            }
            else if (viewType == 2 || viewType == 3) { //Load more

                obj = inflater.inflate(R.layout.cell_search_load_more, parent, false);
            }
            else if (viewType == 1) { //ChatRoom

                obj = inflater.inflate(R.layout.cell_chat_search_list, parent, false);
            }
            else if (viewType == 6) { //No result message

                obj = inflater.inflate(R.layout.cell_search_no_result, parent, false);
            }

            return new ContactViewHolder(obj);
        }

        public void setListener(ItemListener listener) {
            this.listener = listener;
        }

        /**
         * Tries resolveName first; if it finds nothing, it uses the guest or live label according
         * to CodeFlags on the key, and otherwise returns the empty or null result unchanged.
         */
        private String resolveSenderName(long roomId, String userKey) {
            String s = resolveName(roomId, userKey);
            if (TextUtils.isEmpty(s)) {
                if (CodeFlags.containsCodeG(userKey))
                    s = context.getString(R.string.guest_name_label);
                else if (CodeFlags.containsCodeL(userKey))
                    s = context.getString(R.string.live_name_label);
            }
            return s;
        }

        /**
         * Rebinds every view the type uses, including listeners, text colors and typefaces,
         * because holders are reused across positions and would otherwise keep the previous row's
         * state.
         */
        @Override
        public void onBindViewHolder(final ContactViewHolder holder, int position) {
            int type = getItemViewType(position);

            if (type == 0) {

                final RosterUser contact = (RosterUser) items.get(position);

                holder.nameText.setText(contact.getDisplayName(context));

                // Above API 19 the full styled group path is shown; on older versions only the
                // localized name of the contact's own group, or an empty string when none is
                // found.
                if (Build.VERSION.SDK_INT > 19)
                    holder.emailText.setText(buildNameSpan(contact.getNote()));
                else {

                    KeywordGroup group = getKeywordGroup(contact.getNote());
                    if (group != null)
                        holder.emailText.setText(group.getLocalizedName());
                    else
                        holder.emailText.setText("");
                }

                styleHelper.load(context, glide, contact.getUserKey(), contact.getPhotoTime(), contact.isFemale(), holder.photoView, false);

                // Click handlers pass getAdapterPosition at click time rather than the bound
                // position, so they report the row's current place; getItem returns null for the
                // -1 of a row being removed.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onItemClick(holder.getAdapterPosition(), 0);
                    }
                });

                // Hands the contact name and email, joined by a newline, to
                // FileTypeUtil.copyToClipboard, and returns true so the long press is consumed.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        FileTypeUtil.copyToClipboard(context, contact.getName(context) + "\n" + contact.getEmail());
                        return true;
                    }
                });
            }
            else if (type == 4) { //Contact header

                holder.headerText.setText(R.string.contact_tab_contacts);
            }
            else if (type == 5) { //ChatRoom header

                holder.headerText.setText(R.string.chat_list_title);
            }
            else if (type == 7) { //Recent

                holder.headerText.setText(R.string.common_search_recent);
            }
            else if (type == 2) { //Load more contact

                // The badge is capped for display: a count of 150 shows "99+" while 42 shows "42".
                String text = firstCount > 99 ? "99+" : firstCount + "";
                holder.countView.setText(text);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onItemClick(holder.getAdapterPosition(), 2);
                    }
                });
            }
            else if (type == 3) { //Load more chat room

                // Same cap as the contact badge, applied to the chat-room count.
                String text = secondCount > 99 ? "99+" : secondCount + "";
                holder.countView.setText(text);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onItemClick(holder.getAdapterPosition(), 3);
                    }
                });
            }
            else if (type == 1) { //ChatRoom

                final ChatRoom room = (ChatRoom) items.get(position);
                holder.roomNameText.setTextColor(holder.roomNameDefaultColors);

                //Layout 표시
                if (room.getRoomType() == 2 || room.getRoomType() == 1) {  // guest layout show

                    // Room types 1 and 2 use the guest layout; every other room type uses the
                    // normal room layout, with fire rooms getting their own background.
                    holder.guestLayout.setVisibility(View.VISIBLE);
                    holder.roomLayout.setVisibility(View.GONE);
                    holder.containerLayout.setBackgroundResource(R.drawable.list_view_selector_style1);
                }
                else {
                    if (room.isFireRoom()) {
                        holder.guestLayout.setVisibility(View.GONE);
                        holder.roomLayout.setVisibility(View.VISIBLE);
                        holder.containerLayout.setBackgroundResource(R.drawable.list_view_selector_style11);
                        // Fire rooms get a highlighted title color. Every chat room bind first
                        // restores the layout's default title color.
                        holder.roomNameText.setTextColor(0xfffff85d);
                    } else {
                        holder.guestLayout.setVisibility(View.GONE);
                        holder.roomLayout.setVisibility(View.VISIBLE);
                        holder.containerLayout.setBackgroundResource(R.drawable.list_view_selector_style1);
                    }
                }

                //room name 표시
                String roomName = room.getDisplayName(context,this);
                holder.roomNameText.setText(roomName);

                // sender name
                if (TextUtils.isEmpty(room.getServerLastSenderUserKey())) {
                    holder.senderNameText.setText("");
                }
                else {
                    // Produces "name :" or an empty string; the sender column is blank when the
                    // room has no last sender key.
                    String name = getSenderLabel(room);
                    holder.senderNameText.setText(name);
                }

                //message 표시
                String message = room.getLastServerMsgBody();
                // A deleted last message shows the cancelled-message text, and an empty body that
                // carries an emoticon shows the emoticon label instead of blank text.
                if (room.isLastMsgDeleted()) {
                    message = context.getString(R.string.dlg_msg_cancelled_message);
                } else if (TextUtils.isEmpty(message) && !TextUtils.isEmpty(room.getLastServerMsgEmoticon())) {
                    message = context.getString(R.string.emoticon_text);
                }

                // The typeface is set on every bind, so a recycled row that showed a deleted
                // message in italic returns to normal.
                holder.lastMessageText.setTypeface(null, room.isLastMsgDeleted() ? Typeface.ITALIC : Typeface.NORMAL);
                holder.lastMessageText.setText(message);

                //time 표시
                String strTime = TimeUtils.formatRelativeTime(context, room.getLastServerMsgTime());
                holder.lastTimeText.setText(strTime);

                // Fills the combined avatar from the room members; see bindPhotos for which
                // members are chosen.
                bindPhotos(room, holder.combinePhoto);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onItemClick(holder.getAdapterPosition(), 1);
                    }
                });
            }
        }

        /**
         * Clears pending Glide loads on recycled rows so an old request cannot land in a reused
         * image view; both checks are needed because only some layouts contain each view.
         */
        @Override
        public void onViewRecycled(@NonNull ContactViewHolder holder) {
            super.onViewRecycled(holder);
            if(holder.photoView != null) {
                glide.clear(holder.photoView);
            }

            if(holder.combinePhoto != null) {
                holder.combinePhoto.clearImages(glide);
            }
        }

        /**
         * Bounds-checked so a stale or -1 position from a click handler yields null rather than an
         * exception.
         */
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        /**
         * The counts are stored before notifyDataSetChanged so rebound load-more rows see the new
         * values.
         */
        public void setData(List data, int firstCount, int secondCount) {

            this.firstCount = firstCount;
            this.secondCount = secondCount;

            this.items = data;
            notifyDataSetChanged();
        }

        /**
         * A roster user found with an empty name gives "" without falling back to room data; only
         * an unknown sender goes through resolveSenderName. A resolved name X becomes "X :".
         */
        private String getSenderLabel(ChatRoom room) {
            String name;

            RosterUser rosterUser = createProvider(room.getServerLastSenderUserKey());
            if (rosterUser != null) {

                if(!TextUtils.isEmpty(rosterUser.getName(context))) {
                    name = String.format(Locale.ENGLISH, "%s :", rosterUser.getName(context));
                } else {
                    return "";
                }
            } else {
                name = resolveSenderName(room.getRoomId(), room.getServerLastSenderUserKey());
                if (!TextUtils.isEmpty(name)) {
                    name = String.format(Locale.ENGLISH, "%s :", name);
                } else {
                    return "";
                }
            }

            return name;
        }

        /**
         * Looks up a display name in order: the name cache, the contact's name recorded for that
         * room, then the current account's own name when the key is the signed-in user. Only
         * non-empty names are cached, and the cache key is the user key alone, so one name is
         * reused for that key in every room.
         */
        public String resolveName(long roomId, String userKey) {
            String name = nameCache.get(userKey);
            if (TextUtils.isEmpty(name)) {
                name = ChatDataAccess.getInstance().getContactNameInRoom(context, roomId, userKey);
                if (TextUtils.isEmpty(name)) {
                    Account currentAccount = AccountStore.getCurrentAccount(context);
                    if (currentAccount != null && currentAccount.getUserKey().equals(userKey))
                        name = currentAccount.getUserName();
                }

                if (!TextUtils.isEmpty(name))
                    nameCache.put(userKey, name);
            }
            return name;
        }

        /**
         * Collects up to four members whose roster entry exists, is not hidden and has status 1,
         * in member order. firstUser holds the lookup result of the latest member that was missing
         * or hidden, which may be null, and is used only when no member qualified.
         */
        private void bindPhotos(ChatRoom room, GlobalMessengerCombineImageView view) {
            final int maxPhotos = 4;
            Vector<RosterUser> members = new Vector<RosterUser>();
            RosterUser firstUser = null;

            int i = 0;
            while (i < room.getMembers().size()) {

                RoomDetail member = (RoomDetail) room.getMembers().get(i);

                RosterUser c = null;

                if(listener != null) {
                    c = listener.findItem(member.getUserKey());
                }

                if (c != null && !c.isHidden()) {
                    if (member.getStatus() == 1) {
                        members.add(c);
                    }
                } else {
                    firstUser = c;
                }
                // Stops as soon as four avatars are collected, so the remaining members are never
                // looked up.
                if (members.size() >= maxPhotos) break;
                i++;
            }

            // With no qualifying member, a single fallback entry is shown if one was recorded;
            // otherwise the view gets an empty list.
            if (members.size() == 0 && firstUser != null) {
                members.add(firstUser);
            }

            view.setMembers(context, glide, styleHelper, members, -1);
        }
    }

    /**
     * Packs every option into the arguments Bundle so it survives fragment re-creation; the
     * getters and onActivityCreated read these same keys back.
     */
    public static ContactSearchFragment newInstance(int searchParam, boolean unique, boolean forceShowAll, CodeFlags permission, String tag1, String tag2, String tag3, Parcelable tag4, String initSearchText) {
        Bundle args = new Bundle();
        //search param = 0 , recent room
        args.putInt("BUNDLE_SEARCH_PARAM", searchParam);
        args.putString("b_k_u_k_init_search_text", initSearchText);
        args.putBoolean("b_k_u_k_mode", unique);
        args.putBoolean("b_k_u_k_force_show_all", forceShowAll);
        args.putParcelable("b_k_u_k_permission", permission);
        args.putString("b_k_n_k_tag1", tag1);
        args.putString("b_k_n_k_tag2", tag2);
        args.putString("b_k_n_k_tag3", tag3);
        args.putParcelable("b_k_n_k_tag4", tag4);
        ContactSearchFragment fragment = new ContactSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the adapter as the member provider, so it returns "" until onActivityCreated has
     * created the adapter.
     */
    public String getRoomDisplayName(ChatRoom room) {
        if(adapter != null) {
            return room.getDisplayName(getActivity(),adapter);
        }

        return "";
    }

    /**
     * Does nothing before the adapter exists. Otherwise it replaces the list and chooses the
     * information line from the search mode, the list size and whether the search box is empty.
     */
    public void showResults(List list, int firstCount, int secondCount) {

        if (adapter != null) {
            adapter.setData(list, firstCount, secondCount);

            // For non-zero search modes an empty list means either no keyword entered yet or no
            // match, depending on the search text.
            if (getSearchParam() != 0) {

                if ((list == null || list.size() <= 0) && TextUtils.isEmpty(getSearchText())) {

                    this.infoText.setVisibility(View.VISIBLE);
                    this.infoText.setText(R.string.common_search_enter_keyword);
                }
                else if ((list == null || list.size() <= 0) && !TextUtils.isEmpty(getSearchText())) {

                    this.infoText.setVisibility(View.VISIBLE);
                    this.infoText.setText(R.string.common_search_no_result);
                }
                else
                    this.infoText.setVisibility(View.GONE);

            }
            else {

                // In mode 0 a list of at most one item with no search text counts as having no
                // recent entries.
                if (getSearchParam() == 0) {

                    if ((list == null || list.size() <= 1) && TextUtils.isEmpty(getSearchText())) { //if there is no recent and has no search text

                        this.infoText.setVisibility(View.VISIBLE);
                        this.infoText.setText(R.string.common_search_no_recent);
                    }
                    else {

                        this.infoText.setVisibility(View.GONE);
                    }
                }
                else {

                    this.infoText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes this activity the SearchListener for all later callbacks; onDetach clears
        // it so callbacks after detachment are dropped by the null checks.
        listener = (SearchListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_single_contact_room_search, container, false);
        recyclerView = v.findViewById(R.id.list_view_org_room);
        infoText = v.findViewById(R.id.tv_information);

        toolbar = v.findViewById(R.id.toolbar_single_search);
        // The add-group toolbar menu is only offered in mode 0.
        if (getSearchParam() == 0){

            toolbar.inflateMenu(R.menu.menu_single_contact_room_selector);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    if (menuItem.getItemId() == R.id.mnu_add_my_group) {

                        if (listener != null)
                            listener.onAddGroupClicked();

                    }
                    // Returns true for any toolbar item, so every click is treated as handled
                    // here.
                    return true;
                }
            });
        }
        backButton = toolbar.findViewById(R.id.bt_back);
        searchView = toolbar.findViewById(R.id.edit_clear_view);
        searchView.setHintText(getString(R.string.common_search_contact_room_hint));

        // Each text change restarts loader 1, so onCreateLoader builds a new query from the
        // current text; results from older queries are filtered out in onLoadFinished.
        searchView.setDelegate(new EditTextClearView.EditTextClearDelegate() {
            @Override
            public void onTextChanged(String text) {

                getActivity().getSupportLoaderManager().restartLoader(1, null, ContactSearchFragment.this);
            }

            @Override
            public void onTextCleared(String preText) {

            }
        });
        // Clears the search text before asking the activity to go back.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearSearch();
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    /**
     * The adapter, the list and the loader are set up here rather than in onCreateView, so
     * showResults does nothing until this has run.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ResultAdapter(getActivity(), GlideHelper.getGlideRequests(this));
        adapter.setListener(new ResultAdapter.ItemListener() {
            @Override
            public void onItemClick(int position, int code) {

                // The item codes match the types that onBindViewHolder passes: 2 and 3 are the
                // load-more rows and switch the search to type 1 or 2 with the current text, 0
                // selects a contact and 1 a room.
                if (code == 2) {

                    if (listener != null) {
                        listener.onSearchChanged(1, getSearchText());
                    }
                }
                else if (code == 3) {

                    if (listener != null) {
                        listener.onSearchChanged(2, getSearchText());
                    }
                }
                else if (code == 0) {

                    // getItem may return null for a stale position, so selection is skipped in
                    // that case.
                    RosterUser item = (RosterUser) adapter.getItem(position);
                    if (item != null && listener != null) {

                        listener.onContactSelected(item);
                    }
                }
                else if (code == 1) {

                    ChatRoom room = (ChatRoom) adapter.getItem(position);
                    if (room != null && listener != null) {

                        listener.onRoomSelected(room);
                    }
                }
            }

            @Override
            public RosterUser findItem(String userKey) {
                if(listener != null) {
                    return listener.findContact(userKey);
                }
                return null;
            }
        });
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The initial text is set before initLoader so the first query built in onCreateLoader
        // already uses it.
        searchView.setSearchText(getArguments().getString("b_k_u_k_init_search_text"));

        //set Loader
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * The loader lives in the activity's LoaderManager under id 1, so it is destroyed here
     * explicitly when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().getSupportLoaderManager().destroyLoader(1);
    }
    /**
     * Only id 1 is handled; online-only filtering applies unless the force-show-all argument is
     * set and the session setting asks for online users only.
     */
    @Override
    public Loader<Vector> onCreateLoader(int i, Bundle bundle) {

        if (i == 1) {

            String search_text = getSearchText();

            boolean isOnlineUserOnly = !isForceShowAll() && SessionUtil.isShowOnlineUserOnly(getActivity());
            int searchParam = getSearchParam();

            return new ContactListLoader2<>(getActivity(), search_text, searchParam, isOnlineUserOnly, null, null, true);
        }

        return null;
    }

    /**
     * Expects a Vector laid out as index 0 the result list, 1 the contact count, 2 the chat-room
     * count and 3 the search text the query used.
     */
    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector data) {

        if (loader instanceof ContactListLoader2 && data != null) {

            int firstCount = 0, secondCount = 0;
            String text = "";

            // With three or fewer entries the counts stay 0 and the text stays empty, so such a
            // result is shown only while the search box is empty.
            if (data.size() > 3) {

                firstCount = (int) data.get(1);
                secondCount = (int) data.get(2);

                text = data.get(3).toString();
            }

            // Drops results from a query whose text no longer matches the box, so a slow older
            // query cannot overwrite newer results.
            if (text.equals(getSearchText())) {

                List list = (Vector) data.get(0);
                showResults(list, firstCount, secondCount);
            }
        }
    }

    /**
     * Leaves the adapter's current list in place when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    /**
     * Adds this menu to the host's options menu, which setHasOptionsMenu in onCreate enables.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_organization, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

}
