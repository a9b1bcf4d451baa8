/*
 * Base for view pager adapters that keep detached page views in per-type stacks for reuse.
 * instantiateItem takes the holder already active for a position, else pops one from the pool that
 * getPoolId picks for that position, else asks createHolder for a new one. It then binds the item
 * from getItem and records the holder in activeHolders. destroyItem detaches the view and pushes
 * the holder back on its pool, so subclasses only supply creation, binding and items.
 */
package com.miraria.globalmessenger.ui.screen.messenger.previewphoto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class PhotoPagerAdapter<I, H extends PhotoPagerAdapter.RecyclerViewHolder> extends PagerAdapter {

    public static class RecyclerViewHolder {

        public final View itemView;
        int position;

        public RecyclerViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Maps a pool id to its stack of detached holders; getPool makes a stack lazily the first time
     * an id is seen.
     */
    private final HashMap<Integer, Stack<H>> recycledPools;

    private final HashMap<Integer, H> activeHolders;
    // key: position
    // value: holder

    public PhotoPagerAdapter() {
        this.recycledPools = new HashMap<>();
        this.activeHolders = new HashMap<>();
    }

    public abstract H createHolder(LayoutInflater inflater, ViewGroup container, int poolId);

    public abstract void bindHolder(H holder, I obj);

    public abstract I getItem(int position);

    /**
     * Every position shares pool 0 unless overridden; a subclass with several page layouts can
     * return one id per layout so that a holder is reused only for pages with the same id.
     */
    public int getPoolId(int position) {
        return 0;
    }

    private Stack<H> getPool(int poolId) {
        Stack<H> pool = recycledPools.get(poolId);
        if (pool == null) {
            pool = new Stack<>();
            recycledPools.put(poolId, pool);
        }
        return pool;
    }

    protected final H getHolder(int position) {
        return activeHolders.get(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == ((RecyclerViewHolder) object).itemView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        H holderView = (H) object;
        container.removeView(holderView.itemView);
        activeHolders.remove(position);
        getPool(getPoolId(position)).push(holderView);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        H viewHolder = activeHolders.get(position);
        int poolId = getPoolId(position);
        if (viewHolder == null) {
            Stack<H> pool = getPool(poolId);
            if (pool.empty()) {
                viewHolder = createHolder(LayoutInflater.from(container.getContext()), container, poolId);
            } else {
                viewHolder = pool.pop();
            }
        }
        viewHolder.position = poolId;
        activeHolders.put(position, viewHolder);
        bindHolder(viewHolder, getItem(position));
        View itemView = viewHolder.itemView;
        // A view still attached elsewhere must be detached first, because ViewGroup.addView throws
        // when the child already has a parent.
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeView(itemView);
        }
        container.addView(itemView);
        return viewHolder;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Active pages are rebound in place. A position at or past the new count, for example 4
        // after the list shrank to 4 items, is skipped, since getItem would otherwise be asked for
        // a missing index.
        for (Map.Entry<Integer, H> entry : activeHolders.entrySet()) {
            if (entry.getKey() < getCount())
                bindHolder(entry.getValue(), getItem(entry.getKey()));
        }
    }
}
