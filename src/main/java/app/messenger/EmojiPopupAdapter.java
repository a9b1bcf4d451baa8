/*
 * Shows emoticon items as a grid of images in a popup and forwards touches on them to a
 * ChatPopupMenu callback. setItems replaces the held list and refreshes every row. Each bound row
 * loads its image from the item's file path through the supplied Glide request manager, using
 * options built once in the constructor. A long press reports a picked sticker, a tap reports a
 * selected sticker, and releasing or cancelling any touch asks for the keyboard. Cell size is
 * computed in the view holder from the screen width captured at construction.
 */
package app.messenger;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.lib.pjsipclient.util.DeviceUtils;
import com.garteno.lib.widget.popupmenuchat.ChatPopupMenu;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;

import java.util.ArrayList;
import java.util.List;

public class EmojiPopupAdapter extends RecyclerView.Adapter<EmojiPopupAdapter.EmojiViewHolder> {


    private Context context;
    private List<EmoticonItem> items;
    private com.bumptech.glide.RequestManager requestManager;
    private ChatPopupMenu.ChatMenuCallback listener;
    private int screenWidth;
    private ImageOptions requestOptions;

    public EmojiPopupAdapter(Context context, com.bumptech.glide.RequestManager requestManager, ChatPopupMenu.ChatMenuCallback listener) {
        this.context = context;
        this.listener = listener;
        this.requestManager = requestManager;
        items = new ArrayList<>();

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        this.screenWidth = screenWidth;
        // The preview width sets the requested image size; it is separate from the on-screen cell
        // size computed in the holder.
        int size = ImageHelper.getChatPreviewWidth(context);

        requestOptions = new ImageOptions()
                .setDefault(AvatarDefaults.DEFAULT)
                .setSize(size)
                .build();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<EmoticonItem> items) {
        // A null list is ignored and leaves the current items shown; otherwise the elements are
        // copied into the adapter's own list, so later changes to the caller's list don't reach
        // the adapter.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View childView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kb_popup_menu_emoj_item, viewGroup, false);
        return new EmojiViewHolder(childView);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiViewHolder emojiViewHolder, int i) {

        EmoticonItem item = items.get(i);
        emojiViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(listener!=null){
                    listener.onStickerPicked(item);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        emojiViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Fires on every up or cancel, including the end of a tap or a long press, so the
                // keyboard request comes alongside those callbacks.
                if ((event.getAction() == MotionEvent.ACTION_UP) || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (listener != null) {
                        listener.onKeyboardRequested();
                    }
                }
                // Returning false lets the touch continue to the click and long-click handlers.
                return false;
            }
        });
        emojiViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStickerSelected(item);
                }
            }
        });

        requestManager.load(Uri.parse(item.getEmojiFilePath()))
                .apply(requestOptions)
                .into(emojiViewHolder.emojiImage);

    }

    @Override
    public void onViewRecycled(@NonNull EmojiViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView emojiImage;

        public EmojiViewHolder(View itemView) {
            super(itemView);
            emojiImage = itemView.findViewById(R.id.emojPopup);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emojiImage.getLayoutParams();
            // Tablets fit five cells across and other screens three. For example, a
            // 1080-pixel-wide phone gives 1080 / 3 = 360 pixels, minus 50dp, for both width and
            // height.
            int deviceSetWidth = DeviceUtils.isTabletScreen(context) ? 5 : 3;
            int deviceSetHeight = DeviceUtils.isTabletScreen(context) ? 5 : 3;
            layoutParams.width = screenWidth / deviceSetWidth - ChatUtils.dpToPx(context, 50);
            layoutParams.height = screenWidth / deviceSetHeight - ChatUtils.dpToPx(context, 50);
            emojiImage.setLayoutParams(layoutParams);
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so an item's id changes whenever items shift.
        return i;
    }
}
