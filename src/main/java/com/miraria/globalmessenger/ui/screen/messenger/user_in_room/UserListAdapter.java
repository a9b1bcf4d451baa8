/*
 * Binds a list of RosterUser rows into a RecyclerView, where each row shows the display name, a
 * department line derived from the user's note key, and a photo loaded by PhotoLoader through the
 * given Glide RequestManager. Department lookups go through ContactProviderHelper and are memoized
 * per key in two maps, so rows that share a note key do not requery the provider. A tap passes the
 * user to the AdapterUserListener, and a long press copies the name and email to the clipboard. No
 * rows appear until setUsers supplies a list, because getItemCount reports zero while the list is
 * null.
 */
package com.miraria.globalmessenger.ui.screen.messenger.user_in_room;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.FileTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.messenger.ContactProviderHelper;
import app.messenger.PhotoLoader;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private List<RosterUser> items;
    private PhotoLoader imageLoader;
    private RequestManager requestManager;
    /**
     * Per-key memo for the single-group lookup used on API 19 and below; only non-null results are
     * stored.
     */
    private HashMap<String, KeywordGroup> userCache = new HashMap<>();
    /**
     * Per-key memo of built department paths; only non-empty paths are stored, so a key with no
     * groups is queried again on every bind.
     */
    private HashMap<String, Spannable> spannableCache = new HashMap<>();
    private AdapterUserListener listener;

    UserListAdapter(Context context, RequestManager requestManager, AdapterUserListener listener) {
        this.listener = listener;
        this.context = context;
        this.requestManager = requestManager;
        imageLoader = new PhotoLoader(context);
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds a breadcrumb from the groups returned by queryRelatedGroups, walking from the last
     * element to the first. Every element except index 0 is followed by '>', and index 0 is
     * appended last in bold. For example, groups [Sales, Korea, Company] give
     * "Company>Korea>Sales" with "Sales" bold. A null list yields an empty Spannable.
     */
    private Spannable getDepartmentPath(String departmentKey) {
        Spannable value = spannableCache.get(departmentKey);
        // A missing entry and an empty cached value both fall through to a fresh query.
        if (TextUtils.isEmpty(value)) {
            ArrayList<KeywordGroup> groups = ContactProviderHelper.getInstance().queryRelatedGroups(context, departmentKey);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (groups != null) {
                for (int i = groups.size() - 1; i >= 0; i--) {
                    KeywordGroup group = groups.get(i);
                    if (i == 0) {
                        Spannable itemDep = new SpannableString(group.getLocalizedName());
                        itemDep.setSpan(new StyleSpan(Typeface.BOLD), 0, itemDep.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(itemDep);
                    } else {
                        builder.append(group.getLocalizedName()).append(">");
                    }
                }
            }
            if (!TextUtils.isEmpty(builder)) {
                spannableCache.put(departmentKey, builder);
            }
            value = builder;
        }
        return value;
    }

    @Override
    public int getItemCount() {

        return items == null ? 0 : items.size();
    }

    private KeywordGroup getDepartment(String dKey) {
        KeywordGroup department = userCache.get(dKey);
        if (department == null) {
            department = ContactProviderHelper.getInstance().queryKeywordGroupByKey(context, dKey);
            if (department != null) {
                userCache.put(dKey, department);
            }
        }
        return department;
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder viewHolder, int i) {
        RosterUser user = items.get(i);
        viewHolder.nameView.setText(user.getDisplayName(context));

        // Above API level 19 the row shows the full path. Otherwise it shows only the one group
        // matching the note key, or clears the text so a recycled row does not keep the previous
        // user's department.
        if (Build.VERSION.SDK_INT > 19) {
            viewHolder.emailView.setText(getDepartmentPath(user.getNote()));
        } else {
            KeywordGroup department = getDepartment(user.getNote());
            if (department != null) {
                viewHolder.emailView.setText(department.getLocalizedName());
            } else {
                viewHolder.emailView.setText("");
            }
        }

        imageLoader.load(context, requestManager, user.getUserKey(),
                user.getPhotoTime(),
                user.isFemale(), viewHolder.photo,
                false);
        // Listeners are reattached on every bind, so the captured user always matches the row's
        // current data.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserSelected(user);
                }
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                FileTypeUtil.copyToClipboard(context,
                        user.getName(context) + "\n" + user.getEmail());
                return true;
            }
        });
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.cell_org_search_contact_transparent, viewGroup, false);
        return new UserViewHolder(view);
    }

    /**
     * Stores the caller's list reference as is and redraws every row; later binds read that same
     * list.
     */
    public void setUsers(List<RosterUser> users) {
        this.items = users;
        notifyDataSetChanged();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView photo;
        TextView nameView;
        TextView emailView;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.rounded_image_photo_contact);
            nameView = itemView.findViewById(R.id.tv_name);
            emailView = itemView.findViewById(R.id.tv_email);
        }
    }

    interface AdapterUserListener {
        void onUserSelected(RosterUser user);
    }
}
