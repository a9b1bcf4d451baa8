/*
 * Fills RecyclerView rows from a list of roster users, showing each contact's name, nickname and
 * photo. Each row looks its user up again by key through the hosting HomeActivity. Rows whose key
 * no longer finds a contact are hidden, and a click on a row reports the contact found for it to
 * an optional listener. setItems replaces the whole list and redraws it, and photos load through a
 * PhotoLoader using the Glide RequestManager given at construction.
 */
package app.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class CallerHelperAdapter extends RecyclerView.Adapter<CallerHelperAdapter.CallerHelperViewHolder> {
    private Context context;
    private List<RosterUser> items;
    private RequestManager requestManager;
    private PhotoLoader photoLoader;

    public interface OnItemClickListener {
        void onItemClick(RosterUser contact);
    }

    private OnItemClickListener listener;

    /**
     * The context passed to the constructor must be a HomeActivity; any other context makes this
     * cast throw ClassCastException on the first bind.
     */
    private RosterUser findRosterUser(String userKey) {
        return ((HomeActivity) context).findContact(userKey);
    }

    /**
     * The list starts empty, so getItemCount returns 0 until setItems supplies users.
     */
    public CallerHelperAdapter(Context context, RequestManager manager) {
        this.context = context;
        this.requestManager = manager;

        ImageHelper.createRequestOptions();

        items = new ArrayList<RosterUser>();
        photoLoader = new PhotoLoader(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CallerHelperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_caller_helper, parent, false);
        CallerHelperViewHolder holder = new CallerHelperViewHolder(view);
        return holder;
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the list is kept by reference,
     * so later changes made to it by the caller appear only after another notify call.
     */
    public void setItems(List<RosterUser> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CallerHelperViewHolder holder, int position) {
        RosterUser item = items.get(position);
        // The row's own entry supplies only the key; the name, nickname, photo and clicked object
        // all come from the contact the activity returns for that key.
        RosterUser user = findRosterUser(item.getUserKey());
        if (user != null) {
            // A recycled holder may have been hidden by an earlier binding
            holder.itemView.setVisibility(View.VISIBLE);

            holder.nameView.setText(user.getDisplayName(context).trim());
            holder.descriptionView.setText(user.getNickName());

            photoLoader.load(context, requestManager, user.getUserKey(), user.getPhotoTime(), user.isFemale(), holder.photoView);

            // The listener captures the user found in this bind and checks for a listener only at
            // click time, so a listener set after binding still receives clicks.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!= null) {
                        listener.onItemClick(user);
                    }
                }
            });

        } else {
            // Keys that find no contact still count in getItemCount, but their row is hidden
            // instead of showing stale data.
            holder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Holds the three views that onBindViewHolder writes to, found once for each inflated row.
     */
    static class CallerHelperViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView descriptionView;
        RoundedImageView photoView;

        public CallerHelperViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_name);
            descriptionView = view.findViewById(R.id.tv_description);

            ViewGroup containerGroup = (ViewGroup) view.findViewById(R.id.vg_container);
            photoView = (RoundedImageView) view.findViewById(R.id.rounded_image_photo_contact);

            ImageView statusView = (ImageView) view.findViewById(R.id.imv_contact_status);
            ImageView statusDualView = (ImageView) view.findViewById(R.id.imv_contact_status_dual);

            ImageView holidayView = (ImageView) view.findViewById(R.id.imv_holiday);
            ImageView birthdayView = (ImageView) view.findViewById(R.id.imv_birthday);
            ViewGroup rootContainer = (ViewGroup) view.findViewById(R.id.vg_root_container);
            view.findViewById(R.id.v_highlight);
        }
    }
}
