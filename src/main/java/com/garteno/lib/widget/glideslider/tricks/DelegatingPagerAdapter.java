/*
 * Wraps a SliderPagerAdapter and reports Integer.MAX_VALUE pages, so the pager can scroll on with
 * the wrapped pages repeating in a cycle. Page creation and removal map each pager position onto
 * the wrapped adapter by remainder. Update, state and view-matching calls pass straight through
 * unchanged.
 */
package com.garteno.lib.widget.glideslider.tricks;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.messenger.SliderPagerAdapter;

/**
 * Delegates to an existing adapter while reporting an effectively unlimited
 * page count, so the pager can keep scrolling in one direction.
 */
public class DelegatingPagerAdapter extends PagerAdapter {
    private SliderPagerAdapter delegate;

    public DelegatingPagerAdapter(SliderPagerAdapter delegate) {
        this.delegate = delegate;
    }

    public int getDelegateCount() {

        return delegate.getCount();
    }

    @Override
    public int getCount() {
        // Reported instead of the real count. Positions only become real pages through the
        // remainder in instantiateItem and destroyItem.
        return Integer.MAX_VALUE;
    }

    public SliderPagerAdapter getDelegate() {
        return delegate;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Uses the same remainder as instantiateItem, so a page is destroyed at the index it was
        // created for. For example, with 3 wrapped pages, position 7 maps to 1. A wrapped count of
        // zero makes the remainder throw ArithmeticException.
        delegate.destroyItem(container, position % getDelegateCount(), object);

    }


    @Override
    public void finishUpdate(ViewGroup container) {
        delegate.finishUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return delegate.instantiateItem(container, position % getDelegateCount());
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        return delegate.isViewFromObject(view, o);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        delegate.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        return delegate.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        delegate.startUpdate(container);
    }
}
