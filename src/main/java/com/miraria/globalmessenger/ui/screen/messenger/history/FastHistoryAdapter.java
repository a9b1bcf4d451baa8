/*
 * Lists conversation search hits in a ListView, one row per FastHistoryItem, showing a room title,
 * the matched message text, a short relative time and a combined photo of up to four members.
 * setItems appends a page or replaces the list. getView inflates or reuses a row and styles it by
 * whether the item is a guest/live user, a fire room or a normal room. Member names and photos
 * come from the hosting FastHistoryActivity's user cache. Placeholders for users missing from that
 * cache are kept in userCache, so each key keeps one placeholder object across binds.
 */
package com.miraria.globalmessenger.ui.screen.messenger.history;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryItem;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.GlobalMessengerCombineImageView;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import app.messenger.PhotoLoader;

public class FastHistoryAdapter extends BaseAdapter {

    private List<FastHistoryItem> items;
    private Context context;
    private RequestManager requestManager;
    /**
     * Placeholders for member keys the activity cache lacks. Entries are never removed, so the map
     * grows with every distinct unknown key bound.
     */
    private HashMap<String, RosterUser> userCache = new HashMap<>();
    private PhotoLoader photoLoader;
    private LayoutInflater inflater;
    /**
     * Theme colour read once in the constructor and used for the message and time text on normal
     * and guest/live rows.
     */
    private @ColorInt
    int borderColor;

    public FastHistoryAdapter(Context context, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        photoLoader = new PhotoLoader(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        borderColor = HangulViewUtils.getThemeColor(context, R.attr.ht_color_common_border_line);
    }

    /**
     * With loadMore the page is appended, or the given list is adopted when none exists yet.
     * Otherwise the list is replaced, and a null list makes getCount return zero.
     */
    public void setItems(List<FastHistoryItem> items, boolean loadMore) {
        if (loadMore) {
            if (this.items != null) {
                if (items != null)
                    this.items.addAll(items);
            } else
                this.items = items;
        } else {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FastHistoryViewHolder h = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_fast_history_list, parent, false);
            h = new FastHistoryViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (FastHistoryViewHolder) convertView.getTag();
        }

        FastHistoryItem item = items.get(position);
        // Every branch sets visibility, background and all three text colours, so a row reused
        // from a differently styled item is fully restyled. Guest/live rows show the fixed guest
        // photo instead of member photos.
        if (item.isGuestLiveUser()) {
            h.guestPhoto.setVisibility(View.VISIBLE);
            h.photoView.setVisibility(View.GONE);
            h.container.setBackgroundResource(R.drawable.list_view_selector_style1_2);
            h.nameView.setTextColor(Color.BLACK);

            h.lastMessageView.setTextColor(borderColor);
            h.timeView.setTextColor(borderColor);
        } else if ((item.isFireRoom())) {
            h.guestPhoto.setVisibility(View.GONE);
            h.photoView.setVisibility(View.VISIBLE);
            h.container.setBackgroundResource(R.drawable.list_view_selector_style11);
            loadMemberPhotos(item, h.photoView);
            h.nameView.setTextColor(0xFFFFF85D);
            h.lastMessageView.setTextColor(Color.WHITE);
            h.timeView.setTextColor(Color.WHITE);
        } else {
            h.guestPhoto.setVisibility(View.GONE);
            h.photoView.setVisibility(View.VISIBLE);
            h.container.setBackgroundResource(R.drawable.list_view_selector_style1);
            loadMemberPhotos(item, h.photoView);
            h.nameView.setTextColor(Color.BLACK);
            h.lastMessageView.setTextColor(borderColor);
            h.timeView.setTextColor(borderColor);
        }

        h.lastMessageView.setText(item.getSEARCH_MESSAGE());
        // A non-empty alias wins; otherwise the title is built from member names.
        if (TextUtils.isEmpty(item.getALIAS()))
            h.nameView.setText(buildRoomTitle(item));
        else
            h.nameView.setText(item.getALIAS());


        h.timeView.setText(TimeUtils.formatRelativeTimeShort(context, item.getSEARCH_MESSAGE_TIME()));
        loadMemberPhotos(item, h.photoView);
        return convertView;
    }

    static class FastHistoryViewHolder {
        ViewGroup container;
        ImageView guestPhoto;
        TextView nameView;
        GlobalMessengerCombineImageView photoView;
        TextView lastMessageView;
        TextView timeView;

        FastHistoryViewHolder(View v) {
            container = (ViewGroup) v.findViewById(R.id.vg_container);
            guestPhoto = (ImageView) v.findViewById(R.id.imv_guest_photo);
            nameView = (TextView) v.findViewById(R.id.tv_name);
            lastMessageView = (TextView) v.findViewById(R.id.tv_last_msg);
            timeView = (TextView) v.findViewById(R.id.tv_time_last_msg);
            photoView = (GlobalMessengerCombineImageView) v.findViewById(R.id.combine_photo);
            // Every row's combined member photo is drawn oval.
            photoView.setOval(true);
        }
    }

    /**
     * With one member, the title is that member's name or the unknown-user label, even if that
     * member is the current user. With several members, the current user is skipped, uncached
     * users become the unknown label, and at most 20 names are added. Each name is followed by ",
     * ": users [self, A, uncached] give "A, U, " before trimming, where U is the unknown label.
     */
    private String buildRoomTitle(FastHistoryItem item) {
        String unknownUserName = context.getString(R.string.chat_unknown_user);
        StringBuilder nameBuffer = new StringBuilder();

        int c = 0;
        if (item.getUSERS() != null) {
            if (item.getUSERS().size() == 1) {
                RosterUser user = findUser((String) item.getUSERS().get(0));
                if (user != null) {
                    nameBuffer.append(user.getName(context));
                    nameBuffer.append(", ");
                } else {
                    nameBuffer.append(unknownUserName);
                    nameBuffer.append(", ");
                }
            } else {
                for (int i = 0; i < item.getUSERS().size(); i++) {
                    String key = (String) item.getUSERS().get(i);
                    RosterUser user = findUser(key);
                    if (user != null) {
                        if (!user.isCurrentUser(context)) {
                            nameBuffer.append(user.getName(context));
                            nameBuffer.append(", ");
                            c++;
                        }
                    } else {
                        if (!RosterUser.isLoggedInUser(context, key)) {
                            nameBuffer.append(unknownUserName);
                            nameBuffer.append(", ");
                            c++;
                        }
                    }

                    if (c >= 20)
                        break;
                }
            }
        }


        // Deletes the comma of the final separator at index length minus 2, so "A, B, " becomes
        // "A, B " with the trailing space kept.
        if (nameBuffer.length() > 1) {
            nameBuffer.deleteCharAt(nameBuffer.length() - 2);
        }

        // An empty user list, or several members that are all the current user, leaves the buffer
        // empty, so the owner-room label is used.
        if (nameBuffer.length() <= 0) {
            nameBuffer.append(context.getString(R.string.chat_list_owner_room));
        }
        return nameBuffer.toString();
    }

    /**
     * Collects up to four other members for the combined photo. Keys missing from the activity
     * cache get cached placeholders with photo time -999L. The current user is shown alone only
     * when no one else qualifies. The local borderColor is the gray photo border, separate from
     * the text-colour field.
     */
    private void loadMemberPhotos(FastHistoryItem data, GlobalMessengerCombineImageView imageView) {
        int borderColor = ContextCompat.getColor(context, R.color.color_chat_contact_photo_border_gray);
        Vector<RosterUser> list = new Vector<RosterUser>();
        RosterUser loggedInUser = null;
        for (int i = 0; i < data.getUSERS().size(); i++) {
            String key = (String) data.getUSERS().get(i);
            RosterUser user = findUser(key);
            if (user != null) {
                if (!user.isCurrentUser(context)) {
                    list.add(user);
                } else {
                    loggedInUser = user;
                }
            } else {
                if (!RosterUser.isLoggedInUser(context, key)) {
                    RosterUser cache = userCache.get(key);
                    if (cache == null) {
                        RosterUser unknownUser = new RosterUser();
                        unknownUser.setPhotoTime(-999L);
                        unknownUser.setUserKey(key);
                        list.add(unknownUser);
                        userCache.put(key, unknownUser);
                    } else {
                        list.add(cache);
                    }
                }
            }
            // The check runs after each key, so the loop stops as soon as the fourth member is
            // collected.
            if (list.size() >= 4)
                break;
        }

        if (list.size() == 0 && loggedInUser != null)
            list.add(loggedInUser);

        imageView.setMembers(context, requestManager, photoLoader, list, borderColor);
    }

    private RosterUser findUser(String key) {
        // Precondition: the context must be a FastHistoryActivity, or this cast throws
        // ClassCastException.
        return ((FastHistoryActivity) context).getCachedItem(key);
    }


}
