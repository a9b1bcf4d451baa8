/*
 * Pager adapter that builds one emoticon page per LinkItem when the pager asks for it. The page
 * label picks the content. The unicode label gets a grid of emoji characters in recent, face and
 * other sections, plus a back button. The recent label gets stored image emoticons, and any other
 * label gets that category's emoticons. Each page builds its own RecyclerView and adapter, shares
 * the menu callback for picks, and uses the inflated layout itself as the page key.
 */
package app.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.lib.pjsipclient.util.DeviceUtils;
import com.garteno.lib.widget.popupmenuchat.ChatPopupMenu;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;
import com.garteno.lib.widget.popupmenuchat.EmojiInitializer;
import com.garteno.lib.widget.popupmenuchat.GridSpacingItemDecoration;
import com.garteno.lib.widget.popupmenuchat.emoj.EmoticonUnicodeManager;
import com.garteno.lib.widget.popupmenuchat.provider.EmoticonRepository;

import java.util.List;

public class EmoticonPagerAdapter extends PagerAdapter {
    /**
     * Held by reference; getCount and the page lookups read it directly, so changes to the list
     * need a pager notification.
     */
    private List<LinkItem> pages;

    private Context context;
    private ChatPopupMenu.ChatMenuCallback callback;

    public EmoticonPagerAdapter(Context context, List<LinkItem> pages, ChatPopupMenu.ChatMenuCallback callback) {
        this.pages = pages;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ViewGroup layout;
        LinkItem linkItem = pages.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        if ("TAG_EMOJ_UNICODE".equals(linkItem.getLabel())) {
            // Inflated without attaching; it is added to the container at the end, as the pager
            // requires.
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_page_unicode_emoticon,
                    container, false);
            RecyclerView recyclerView = layout.findViewById(R.id.recycle_view_emoji);
            EmojiPopupAdapter2 adapter = new EmojiPopupAdapter2(context, callback);
            // Tablets get 10 columns and phones 6; the same count is computed again as columns for
            // the span lookup and the spacing.
            int numColumns = DeviceUtils.isTabletScreen(context) ? 10 : 6;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, numColumns);
            int columns = DeviceUtils.isTabletScreen(context) ? 10 : 6;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    // view types 0 and 2 are single emoji cells, the rest span the whole row
                    switch (adapter.getItemViewType(i)) {
                        case 0:
                        case 2:
                            return 1;
                        default:
                            return columns;
                    }
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(columns, ChatUtils.dpToPx
                    (context, 1), true));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            // Fills three titled sections. Recent emojis come from the callback, and are null when
            // there is no callback.
            adapter.updateItems(context.getString(R.string.emoticon_recent_use),
                    callback != null ? callback.getRecentEmojis(context) : null,
                    context.getString(R.string.emoticon_face_emoj),
                    EmoticonUnicodeManager.getInstance(context).getFaceEmoticonList(),
                    context.getString(R.string.emoticon_other_emoj),
                    EmoticonUnicodeManager.getInstance(context).getOtherEmoticonList());

            // The back button asks the callback to reset the popup; without a callback it does
            // nothing.
            layout.findViewById(R.id.bt_back_emoj).setOnClickListener(v -> {
                if (callback != null) callback.onPopupReset();
            });
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_page_emoticon,
                    container, false);
            RecyclerView recyclerView = layout.findViewById(R.id.recycle_view_emoji);
            // Image emoticons use a coarser grid, 5 columns on tablets and 3 on phones, with 10 dp
            // spacing against 1 dp for the emoji grid.
            int numColumns = DeviceUtils.isTabletScreen(context) ? 5 : 3;
            recyclerView.setLayoutManager(new GridLayoutManager(context, numColumns));
            int colSpacing = DeviceUtils.isTabletScreen(context) ? 5 : 3;
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(colSpacing,
                    ChatUtils.dpToPx(context, 10), true));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            EmojiPopupAdapter emojiPopupAdapter = new EmojiPopupAdapter(context, GlideHelper.getGlideRequests(context), callback);
            recyclerView.setAdapter(emojiPopupAdapter);
            // Recent items come from the emoticon repository; every other label is used as a
            // category name for the initializer.
            if (linkItem.getLabel().equals("TAG_RECENT")) //do it if it's Recent tab
                emojiPopupAdapter.setItems(EmoticonRepository.getInstance().loadEmoticons(context));
            else
                emojiPopupAdapter.setItems(EmojiInitializer.getInstance(context).getEmojisForCategory
                        (linkItem.getLabel()));

        }
        // Added before returning, because the pager expects instantiateItem to attach the page
        // itself.
        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem returned. Nothing is cached, so revisiting a page
        // rebuilds it and its adapter.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
