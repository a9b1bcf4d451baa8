/*
 * RecyclerView adapter that shows the chosen recipients as round photos, each item being a key
 * resolved through WhisperWriteActivity.getProvider. On bind, the photo is loaded through
 * PhotoLoader with the shared Glide RequestManager. A long press copies the user's name and email
 * to the clipboard. A tap removes that entry, asks the activity to refresh its count badge and
 * redraws. Views being recycled have their Glide request cleared.
 */
package app.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.groupware.WhisperWriteActivity;
import com.miraria.globalmessenger.util.FileTypeUtil;

import java.util.ArrayList;

public class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.ContactViewHolder> {
    private Context context;
    /**
     * Holds the caller's list itself, so a removal on tap also changes the list the activity
     * passed in.
     */
    private ArrayList<String> items;
    private com.bumptech.glide.RequestManager requestManager;
    private PhotoLoader photoLoader;
    private LayoutInflater inflater;

    public RecipientAdapter(Context context, com.bumptech.glide.RequestManager requestManager, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        this.requestManager = requestManager;
        this.photoLoader = new PhotoLoader(context);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        // Binding depends on the context being a WhisperWriteActivity; any other context makes
        // this cast throw.
        final WhisperWriteActivity activity = (WhisperWriteActivity) context;
        RosterUser provider = activity.getProvider(items.get(position));
        // Keys the activity cannot resolve get no photo load and no listeners in this pass.
        if (provider != null) {
            photoLoader.load(context, requestManager, provider.getUserKey(), provider.getPhotoTime(), provider.isFemale(), holder.photoView, false);

            final RosterUser user = provider;
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    FileTypeUtil.copyToClipboard(context, user.getName(context) + "\n" + user.getEmail());
                    return true;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time because earlier removals shift rows; the
                    // captured bind position could then point at the wrong entry, and a holder no
                    // longer in the adapter gives a negative value the check skips.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < items.size()) {
                        items.remove(pos);
                        activity.updateCountBadge();
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cell_org_selected_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull ContactViewHolder holder) {
        super.onViewRecycled(holder);

        // Clearing the request stops an image still loading from landing on a view that now shows
        // another recipient.
        requestManager.clear(holder.photoView);
    }

    public void updateItems(ArrayList<String> items) {
        // A null or empty list keeps the current items, yet the view is still refreshed; for
        // example, passing an empty list leaves every shown recipient in place.
        if (items != null && items.size() != 0) {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    /** One chosen recipient: the round photo of cell_org_selected_contact. */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        final ImageView photoView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.rounded_image_photo_contact);
        }
    }
}
