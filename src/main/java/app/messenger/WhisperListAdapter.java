/*
 * ListView adapter for whisper items: setItems replaces or appends the backing list and notifies
 * the view, and getView fills a recycled cell through a ViewHolder with an unread badge, the memo,
 * a display name, the formatted time and an avatar. The current user's key is read once in the
 * constructor and used for every read check. The avatar comes from the roster contact held by the
 * hosting HomeActivity when one is found.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperItem;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.SquareTextView;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.List;

public class WhisperListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private com.bumptech.glide.RequestManager requestManager;
    private List<WhisperItem> items;
    /**
     * Null when AccountStore has no active account at construction; it is not refreshed later.
     */
    private java.lang.String currentUserKey;

    private PhotoLoader avatarLoader;

    public WhisperListAdapter(Context context,
                              com.bumptech.glide.RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        avatarLoader = new PhotoLoader(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Account account = AccountStore.findActive(context);
        if(account != null){
            currentUserKey = account.getUserKey();
        }
    }

    /**
     * Appending adds into the list already held, so that list object changes; a null addition is
     * ignored, and with no current list the given one is adopted. Without append the list is
     * replaced outright, even by null, which makes getCount return 0.
     */
    public void setItems(List<WhisperItem> items, boolean append){
        if (append) {
            if (this.items != null) {
                if (items != null) {
                    this.items.addAll(items);
                }
            } else {
                this.items = items;
            }
        } else {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        WhisperItem val = null;
        // Positions at or past the end, or a null list, give null.
        if (items != null && position < items.size()) {
            val = items.get(position);
        }
        return val;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // New cells get a ViewHolder stored as their tag and recycled cells reuse it, so the
        // lookups by id happen once per cell.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_whisper_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
       // Reads the list directly, so position must be within it.
       final WhisperItem item = items.get(position);

        //update Readed status
        if (item.isReaded(currentUserKey)) {
            viewHolder.statusView.setVisibility(View.GONE);
        } else {
            viewHolder.statusView.setVisibility(View.VISIBLE);
            // Badge text: a count of 5 shows as 5, 100 shows as 99+, and a zero or negative count
            // leaves the badge visible but empty.
            if (item.getUnread_count() > 0) {
                String unReadCount = item.getUnread_count() <= 99 ? "" + item.getUnread_count() : "99+";
                viewHolder.statusView.setText(unReadCount);
            } else {
                viewHolder.statusView.setText("");
            }
        }

        //update Message
        viewHolder.messageView.setText(item.getMemo());

        //update Title
        viewHolder.titleView.setText(getDisplayName(item));

        //update sending time
        viewHolder.timeView.setText(TimeUtils.formatTime(context, item.getDate_timestamp()));

         /*update Photo*/
        String userKey = item.getUserKey(context);
        RosterUser user = findUser(userKey);
        // Without a roster contact, the avatar loads by the item's user key with a fixed -999L
        // photo time and the female flag set to false.
        if (user != null) {
            avatarLoader.load(context,
                              requestManager,
                              user.getUserKey(),
                              user.getPhotoTime(),
                              user.isFemale(),
                              viewHolder.photoView,
                              false);
        } else {
            avatarLoader.load(context,
                              requestManager,
                              userKey,
                              -999L,
                              false,
                              viewHolder.photoView,
                              false);
        }

        return convertView;
    }

    /**
     * The display name falls back from name1 to name and finally to an empty string, so it is
     * never null.
     */
    private java.lang.String getDisplayName(WhisperItem item) {
        java.lang.String retValue = item.getName1();
        if (TextUtils.isEmpty(retValue)) {
            retValue = item.getName();
            if (TextUtils.isEmpty(retValue)) {
                retValue = "";
            }
        }

        return retValue;
    }

    /**
     * The constructor's context must be a HomeActivity, or this cast throws ClassCastException.
     */
    private RosterUser findUser(String userKey) {
        return ((HomeActivity) context).findContact(userKey);
    }

    /**
     * Caches the child views of one cell so that getView only sets their contents.
     */
    static class ViewHolder {
        TextView messageView;
        TextView titleView;
        RoundedImageView photoView;
        TextView timeView;
        SquareTextView statusView;

        ViewHolder(View view) {
            ViewGroup container = (ViewGroup) view.findViewById(R.id.container);
            messageView = (TextView) view.findViewById(R.id.tv_message);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            photoView = (RoundedImageView) view.findViewById(R.id.rounded_image_photo_contact);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            statusView = (SquareTextView) view.findViewById(R.id.imv_whisper_status);
        }
    }
}
