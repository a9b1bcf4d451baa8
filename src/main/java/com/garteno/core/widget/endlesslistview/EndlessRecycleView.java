/*
 * Builds a vertical, top-to-bottom RecyclerView whose own scroll listener turns every scroll into
 * direction callbacks and a visible-range report on RecycleScrollListener. When an upward scroll
 * shows the first row, it also starts a load of older rows through LoadMoreListener. The loading
 * flag allows one load at a time: onLoadStartHook sets it before onLoadTriggered fires, and
 * onLoadEndHook, finishLoading or resetPosition clears it. canLoadMore starts false, so the host
 * must call setCanLoadMore(true) before any load can start.
 */
package com.garteno.core.widget.endlesslistview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Chat-style RecyclerView (vertical, newest row at the bottom) that asks for older rows when the
 * user scrolls up to the first row, and reports scroll direction and visible range.
 */
public class EndlessRecycleView extends RecyclerView {

    public interface LoadMoreListener {
        void onLoadStarted();

        void onLoadTriggered();

        void onLoadFinished();
    }

    public interface RecycleScrollListener {
        void onUserScrolledUp();

        void onScrolledDown();

        void onUserScrolledDown();

        void onScrolledUp();

        void onScrolled2(RecyclerView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollDirection);

        void onScrollStateChanged2(RecyclerView view, int newState);
    }

    /**
     * Created in the constructor, and every position query below reads from it.
     */
    private final LinearLayoutManager layoutManager;
    private LoadMoreListener loadMoreListener;
    private RecycleScrollListener scrollListener;
    private boolean canLoadMore;
    private boolean loading;
    private boolean userDragging;

    public EndlessRecycleView(@NonNull Context context) {
        this(context, null);
    }

    public EndlessRecycleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EndlessRecycleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                // True only in SCROLL_STATE_DRAGGING, so scrolls from a fling (SETTLING) or from
                // code are reported as onScrolledUp/onScrolledDown rather than the onUser
                // variants.
                userDragging = newState == SCROLL_STATE_DRAGGING;
                if (scrollListener != null) scrollListener.onScrollStateChanged2(view, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                int first = getFirstVisiblePosition();
                int last = getLastVisiblePosition();
                // With no adapter the total is 0.
                int total = getAdapter() != null ? getAdapter().getItemCount() : 0;
                if (scrollListener != null) {
                    if (dy < 0) {
                        if (userDragging) scrollListener.onUserScrolledUp(); else scrollListener.onScrolledUp();
                    } else if (dy > 0) {
                        if (userDragging) scrollListener.onUserScrolledDown(); else scrollListener.onScrolledDown();
                    }
                    // visibleItemCount is the inclusive span, so first 3 and last 7 give 5.
                    // Direction is -1 for up, 1 for down and 0 when dy is 0.
                    scrollListener.onScrolled2(view, first, last - first + 1, total, dy < 0 ? -1 : dy > 0 ? 1 : 0);
                }
                // A load starts only on an upward scroll with row 0 showing. The flag is set
                // before the listener runs, so further scroll events during the load don't start
                // another.
                if (dy < 0 && first == 0 && canLoadMore && !loading && loadMoreListener != null) {
                    onLoadStartHook();
                    loadMoreListener.onLoadTriggered();
                }
            }
        });
    }

    public void setOnLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setOnMyScrollListener(RecycleScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    /** A load of older rows has begun. */
    public void onLoadStartHook() {
        // The scroll listener calls this before onLoadTriggered. When the host calls it to start a
        // load itself, the same flag holds off scroll-started loads until it is cleared.
        loading = true;
        if (loadMoreListener != null) loadMoreListener.onLoadStarted();
    }

    /** The load of older rows has ended. */
    public void onLoadEndHook() {
        loading = false;
        if (loadMoreListener != null) loadMoreListener.onLoadFinished();
    }

    /**
     * Clears the flag without calling onLoadFinished, unlike onLoadEndHook.
     */
    public void finishLoading() {
        loading = false;
    }

    public int getFirstVisiblePosition() {
        // LinearLayoutManager returns RecyclerView.NO_POSITION (-1) when no row is laid out.
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    public boolean isAtBottom() {
        int total = getAdapter() != null ? getAdapter().getItemCount() : 0;
        // An empty list counts as at the bottom. Otherwise the last row must be completely
        // visible, not just partly.
        return total == 0 || layoutManager.findLastCompletelyVisibleItemPosition() >= total - 1;
    }

    public void scrollToOffset(int position, int offset) {
        // Negative positions clamp to 0. The offset is in pixels from the list's top edge.
        layoutManager.scrollToPositionWithOffset(Math.max(0, position), offset);
    }

    public void resetPosition() {
        // Clears the flag so a new load may start, then moves to row 0, the oldest row in this
        // list.
        loading = false;
        scrollToPosition(0);
    }

    public ViewHolder findViewHolderAt(int position) {
        return findViewHolderForAdapterPosition(position);
    }
}
