/*
 * Builds a RecyclerView whose scroll listener calls requestMore after a downward scroll that
 * leaves the list unable to scroll further. requestMore is skipped while a page is loading, when
 * loading more is off, or when no listener is set. Otherwise it sets loading and calls the
 * listener. Unlike the other lists here, canLoadMore starts true.
 */
package com.garteno.core.widget.loadmorelistview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that asks its listener for the next page when the user scrolls to the end. One page
 * is asked for at a time: the host ends the load with finishLoading (or stopLoading), and says with
 * setCanLoadMore / finishLoading(boolean) whether more pages remain.
 */
public class LoadMoreRecycleUniversalView extends RecyclerView {

    /** Called when the list reaches its end and another page may be loaded. */
    public interface OnRecycleLoadMoreListener {
        void onLoadMore();
    }

    /** The same listener under its shorter name. */
    public interface OnLoadMoreListener extends OnRecycleLoadMoreListener {
    }

    private OnRecycleLoadMoreListener loadMoreListener;
    private boolean canLoadMore = true;
    private boolean loading;

    public LoadMoreRecycleUniversalView(@NonNull Context context) {
        this(context, null);
    }

    public LoadMoreRecycleUniversalView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreRecycleUniversalView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Keeps a layout manager already set from the XML attributes. Otherwise it falls back to a
        // vertical, non-reversed LinearLayoutManager.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll can trigger a request, so the host loads the first page
                // itself.
                if (dy > 0 && isAtBottom()) {
                    requestMore();
                }
            }
        });
    }

    private void requestMore() {
        // A skipped request is not remembered. The next qualifying scroll has to ask again.
        if (!canLoadMore || loading || loadMoreListener == null) {
            return;
        }
        // Set before the listener runs, so a scroll event raised during onLoadMore is skipped.
        loading = true;
        loadMoreListener.onLoadMore();
    }

    public void setOnLoadMoreListener(OnRecycleLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Ends the page load; more pages may follow only if canLoadMore. */
    public void finishLoading(boolean canLoadMore) {
        this.loading = false;
        // Passing false after the last page stops all further requests until setCanLoadMore(true).
        this.canLoadMore = canLoadMore;
    }

    /** Ends the page load, keeping whether more pages may follow. */
    public void finishLoading() {
        loading = false;
    }

    public void finishLoadMore() {
        finishLoading();
    }

    public void stopLoading() {
        finishLoading();
    }

    /** True when the list cannot scroll further down. */
    public boolean isAtBottom() {
        // canScrollVertically(1) is also false when the content is shorter than the view.
        return !canScrollVertically(1);
    }
}
