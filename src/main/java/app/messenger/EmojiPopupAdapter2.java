/*
 * Feeds a RecyclerView of emoji for the chat popup from one flat list that updateItems rebuilds.
 * One-string Emoji marker items are placed before the recent, main and activity runs.
 * getItemViewType sorts each item into a header, a hidden cell or an emoji cell by its category
 * and unicode, and onCreateViewHolder inflates the matching holder. Clicks, long presses and
 * finger lifts on emoji cells are forwarded to the ChatMenuCallback.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.lib.pjsipclient.util.DeviceUtils;
import com.garteno.lib.widget.popupmenuchat.ChatPopupMenu;
import com.garteno.lib.widget.popupmenuchat.emoj.EmojRecentList;
import com.garteno.lib.widget.popupmenuchat.emoj.Emoji;

import java.util.ArrayList;

public class EmojiPopupAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Pixel width of the display, read once at construction; emoji cells take a fixed fraction of
     * it.
     */
    private int screenWidth;
    private Context context;
    /**
     * Pixel height given to every emoji cell.
     */
    private int thumbnailSize;
    private ChatPopupMenu.ChatMenuCallback listener;

    /**
     * Markers and emoji in display order; positions in the RecyclerView index straight into this
     * list.
     */
    private ArrayList<Emoji> items;

    public EmojiPopupAdapter2(Context context, ChatPopupMenu.ChatMenuCallback listener) {
        this.context = context;
        this.listener = listener;

        this.items = new ArrayList<>();
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.thumbnailSize = this.context.getResources().getDimensionPixelSize(R.dimen.kb_popup_emoj_unicode_thumbnail_size_small);
    }

    /**
     * ArrayList.get, so an index outside 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    public Emoji getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Emoji item = getItem(position);

         // Example: category "Smileys" with empty unicode gives 1, both empty gives 2, and any
         // non-empty unicode gives 0 whatever the category holds.
         if (!TextUtils.isEmpty(item.getCategory()) && TextUtils.isEmpty(item.getUnicode())){
            return 1; // category
        } else if (TextUtils.isEmpty(item.getCategory()) && TextUtils.isEmpty(item.getUnicode())){
            return 2; // hidden view
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The listeners below capture this item and are set on every bind, replacing the ones left
        // by the item a recycled view showed before.
        Emoji emoji = items.get(position);

        if (holder instanceof EmojiViewHolder) {
            EmojiViewHolder ek = (EmojiViewHolder) holder;

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so the click listener does not also
                    // fire when the finger lifts.
                    if (!TextUtils.isEmpty(emoji.getUnicode()) && listener != null) {
                        listener.onEmojiLongClicked(emoji);
                    }

                    return true;
                }
            });

            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returns false so the touch still reaches the click and long-click handling;
                    // the keyboard request goes out on ACTION_UP or ACTION_CANCEL.
                    if (!TextUtils.isEmpty(emoji.getUnicode())
                            && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                            && listener != null) {
                        listener.onKeyboardRequested();
                    }
                    return false;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(emoji.getUnicode())&& listener != null) {
                        listener.onEmojiPicked(emoji);
                    }
                }
            });

            ek.emojiView.setText(emoji.getUnicode());
        } else if (holder instanceof TitleViewHolder) {
            ((TitleViewHolder) holder).titleView.setText(emoji.getCategory());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 and type 2 inflate the same item layout; only the holder differs, and the hidden
        // holder collapses the text view.
        if (viewType == 0) {  //emoji cell
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.kb_popup_menu_emoj_unicode_item, parent, false);
            return new EmojiViewHolder(context, view, screenWidth, thumbnailSize);
        } else if (viewType == 2) { //hidden view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.kb_popup_menu_emoj_unicode_item, parent, false);
            return new HiddenViewHolder(view);
        } else { // category
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.kb_popup_menu_emoj_unicode_title_item, parent, false);

            return new TitleViewHolder(view);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the slot rather than the emoji in it.
        return position;
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.simpleTitle);
        }
    }

    static class EmojiViewHolder extends RecyclerView.ViewHolder
    {
        TextView emojiView;

        public EmojiViewHolder(Context context, View itemView, int screenWidth, int thumbnailSize) {
            super(itemView);

            emojiView = itemView.findViewById(R.id.emojPopup);

            // The cast requires the emojPopup view's layout params to be FrameLayout params; any
            // other parent type throws ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) emojiView.getLayoutParams();
            // Example: a 1080 px wide phone screen gives 1080 / 6 = 180 px per cell, while a
            // tablet screen divides by 10 instead.
            params.width = screenWidth / (DeviceUtils.isTabletScreen(context) ? 10 : 6);
            params.height = thumbnailSize;
            emojiView.setLayoutParams(params);
        }
    }

    static class HiddenViewHolder extends RecyclerView.ViewHolder
    {
        TextView hiddenView;

        public HiddenViewHolder(View itemView) {
            super(itemView);

            hiddenView = itemView.findViewById(R.id.emojPopup);
            // Only the inner text view is set to GONE; the item view itself stays in the list.
            hiddenView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public void updateItems(String emjFavorite, EmojRecentList recentList, String category, ArrayList<Emoji> emoji, String emjActivity, ArrayList<Emoji> actEmoji) {
        // Order is: favorite marker, recent items (skipped when recentList is null), category
        // marker, emoji, activity marker, actEmoji. A null emoji or actEmoji list makes addAll
        // throw.
        if (items != null) {
            items.clear();

            items.add(new Emoji(emjFavorite));
            if (recentList != null) {
                items.addAll(recentList);
            }

            items.add(new Emoji(category));
            items.addAll(emoji);

            items.add(new Emoji(emjActivity));
            items.addAll(actEmoji);

            // The whole list is replaced, so every row is rebound rather than animated per item.
            notifyDataSetChanged();
        }
    }
}
