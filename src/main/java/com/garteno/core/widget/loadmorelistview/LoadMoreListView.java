/*
 * Builds a ListView that is its own scroll listener and checks the visible range on every
 * onScroll. When the last row is in view it calls OnLoadMoreListener once and sets loading. The
 * host ends the load with finishLoadMore or stopLoadMore, and turns requests on with
 * setCanLoadMore, which starts false.
 */
package com.garteno.core.widget.loadmorelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that asks its listener for more rows when the user scrolls to the last row, once per
 * load, while loading more is allowed.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** The same callback under its other name. */
    public interface LoadMoreListener extends OnLoadMoreListener {
    }

    private OnLoadMoreListener loadMoreListener;
    private boolean canLoadMore;
    private boolean loading;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ListView has a single scroll listener, so a later setOnScrollListener call replaces
        // this one and no more loads are asked for.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public boolean isLoadingMore() {
        return loading;
    }

    /** Marks the running load as done, so the next scroll to the end can start another. */
    public void finishLoadMore() {
        loading = false;
    }

    public void stopLoadMore() {
        // Does the same as finishLoadMore.
        finishLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: total 20, first 15 and visible 5 give 20 >= 20, so a load starts. Only the
        // visible range is tested, so a list whose rows all fit also passes. loading is set before
        // the call so repeated onScroll events while the end stays in view don't ask again.
        if (loadMoreListener != null && canLoadMore && !loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            loadMoreListener.onLoadMore();
        }
    }
}
