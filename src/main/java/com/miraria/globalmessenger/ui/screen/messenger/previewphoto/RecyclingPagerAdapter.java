/*
 * Base for view pager adapters that reuse page holders from one shared queue. instantiateItem
 * polls a scrapped holder or creates one, attaches its view, then binds it and tracks it by
 * position. destroyItem detaches the view, queues the holder and calls onViewRecycled so
 * subclasses can release what the page held.
 */
package com.miraria.globalmessenger.ui.screen.messenger.previewphoto;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;
import java.util.Queue;

public abstract class RecyclingPagerAdapter<VH extends RecyclingPagerAdapter.PagerViewHolder> extends PagerAdapter {

    private final Queue<VH> scrapViews;
    private final SparseArray<VH> activeHolders;                  // key: position, value: holder

    public RecyclingPagerAdapter() {
        this.scrapViews = new LinkedList<>();
        this.activeHolders = new SparseArray<>();
    }

    public abstract VH createViewHolder(@NonNull ViewGroup container);

    /**
     * Runs after the holder is already queued for reuse; it does nothing by default.
     */
    public void onViewRecycled(@NonNull VH holder) {
    }

    public abstract void bindViewHolder(@NonNull VH holder, final int position);

    public VH getActiveHolder(int position) {
        return activeHolders.get(position);
    }

    /**
     * Reporting POSITION_NONE for every object makes ViewPager destroy and reinstantiate each page
     * on notifyDataSetChanged, so changed data gets rebound.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        PagerViewHolder holder = (PagerViewHolder) object;
        return holder.itemView == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PagerViewHolder holder = (PagerViewHolder) object;
        activeHolders.remove(position);
        container.removeView(holder.itemView);
        scrapViews.offer((VH) holder);
        onViewRecycled((VH) holder);
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The queue hands back the oldest scrapped holder first. There is one queue for all
        // positions, so every holder must suit any page.
        PagerViewHolder holder = scrapViews.poll();
        if (holder == null) {
            holder = createViewHolder(container);
        }
        activeHolders.put(position, (VH) holder);
        container.addView(holder.itemView, null);
        bindViewHolder((VH) holder, position);
        return holder;
    }

    public static class PagerViewHolder {

        public final View itemView;

        public PagerViewHolder(@NonNull View itemView) {
            this.itemView = itemView;
        }
    }
}
