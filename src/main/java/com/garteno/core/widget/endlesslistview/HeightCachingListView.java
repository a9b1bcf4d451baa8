/*
 * Builds a ListView that registers itself as its own scroll listener. Every onScroll first updates
 * atBottom, then may ask LoadMoreCallback for older rows, then forwards the event to the optional
 * ScrollListener. loadingMore keeps one request open until the host calls notifyLoadMore.
 * canLoadMore starts false.
 */
package com.garteno.core.widget.endlesslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Chat-style ListView (newest row at the bottom) that asks for older rows when the user scrolls
 * to the top, and remembers whether the user was at the bottom so new rows can keep it there.
 */
public class HeightCachingListView extends ListView implements AbsListView.OnScrollListener {

    public interface LoadMoreCallback {
        void onLoadMore();
    }

    /** Scroll events of the list; every method is optional. */
    public interface ScrollListener {
        default void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        default void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private LoadMoreCallback loadMoreCallback;
    private ScrollListener scrollListener;
    private boolean canLoadMore;
    private boolean loadingMore;
    /**
     * Starts true so that a new list follows added rows before the first scroll event arrives.
     */
    private boolean atBottom = true;

    public HeightCachingListView(Context context) {
        this(context, null);
    }

    public HeightCachingListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public HeightCachingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ListView holds one scroll listener, so a later setOnScrollListener call would replace
        // this one and stop the atBottom updates and load requests. Callers use
        // setOnMyScrollListener instead.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(LoadMoreCallback callback) {
        this.loadMoreCallback = callback;
    }

    public void setOnMyScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /** The older rows asked for have arrived (or the load failed): loading may start again. */
    public void notifyLoadMore() {
        loadingMore = false;
    }

    /** True while the last row is in view, i.e. the list should follow new rows to the bottom. */
    public boolean shouldScrollToBottom() {
        return atBottom;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first 10, visible 5 and total 15 give 15 >= 15, so atBottom is true. With
        // first 9 it becomes false.
        atBottom = totalItemCount == 0 || firstVisibleItem + visibleItemCount >= totalItemCount;
        // The first row must be showing and the list must not fit entirely (visibleItemCount <
        // totalItemCount), so a list that fits on screen never asks for more.
        if (loadMoreCallback != null && canLoadMore && !loadingMore && totalItemCount > 0 && firstVisibleItem == 0
                && visibleItemCount < totalItemCount) {
            // Set before the callback, so onScroll events during the load don't ask again until
            // notifyLoadMore.
            loadingMore = true;
            loadMoreCallback.onLoadMore();
        }
        if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
