/*
 * ListView that watches its own scrolling and asks its listener for more rows when the first row
 * is fully shown at the top or the last row at the bottom. Two flags record a running load; while
 * either is set no other load starts, and only startLoading clears them once the owner has the
 * rows. A pre-draw listener can block drawing in between until cancelPreDraw removes it.
 */
package com.garteno.core.widget.endlesslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that loads more rows at both ends: reaching the top (or bottom) while more may be
 * loaded there starts a load on that side and tells the listener; {@link #startLoading} makes the
 * list ready to load again once the owner has the rows. Drawing may be held back while rows are
 * swapped (awaitPreDraw / cancelPreDraw) so the list does not flash at a wrong position.
 */
public class EndlessLoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    /** Load events of the list. */
    public interface LoadMoreListener {
        void onTopLoadStart();

        void onTopReached();

        void onTopLoadEnd();

        void onBottomLoadStart();

        void onBottomReached();

        void onScrollIdle();
    }

    private LoadMoreListener listener;
    /**
     * Set by the owner; false by default, so no load starts until enabled.
     */
    private boolean canLoadMoreTop;
    private boolean canLoadMoreBottom;
    /**
     * Set when a load starts and cleared only by startLoading, blocking both ends until then.
     */
    private boolean loadingTop;
    private boolean loadingBottom;
    private ViewTreeObserver.OnPreDrawListener preDrawBlocker;

    public EndlessLoadMoreListView(Context context) {
        this(context, null);
    }

    public EndlessLoadMoreListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public EndlessLoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The list is its own scroll listener; a later setOnScrollListener call would replace it
        // and stop the load checks.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    public void setCanLoadMoreTop(boolean canLoadMore) {
        this.canLoadMoreTop = canLoadMore;
    }

    public void setCanLoadMoreBottom(boolean canLoadMore) {
        this.canLoadMoreBottom = canLoadMore;
    }

    /** The owner has the rows of the last load: both ends may load again. */
    public void startLoading() {
        // onTopLoadEnd fires only when a top load was running, not after a bottom load.
        if (loadingTop && listener != null) {
            listener.onTopLoadEnd();
        }
        loadingTop = false;
        loadingBottom = false;
    }

    /** Holds drawing back until {@link #cancelPreDraw}. */
    public void awaitPreDraw() {
        // A second call keeps the one blocker already added.
        if (preDrawBlocker != null) {
            return;
        }
        preDrawBlocker = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false cancels each draw pass while the blocker stays added.
                return false;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawBlocker);
    }

    public void cancelPreDraw() {
        if (preDrawBlocker != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawBlocker);
            preDrawBlocker = null;
            // Asks for the draw that was held back.
            invalidate();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle is not reported while a bottom load is running.
        if (scrollState == SCROLL_STATE_IDLE && listener != null && !loadingBottom) {
            listener.onScrollIdle();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listener == null || totalItemCount == 0 || visibleItemCount == 0) {
            return;
        }
        // Row 0 is visible and its view's top is at or below the padding, so the first row is
        // fully shown; start is reported before reached.
        if (firstVisibleItem == 0 && canLoadMoreTop && !loadingTop && !loadingBottom) {
            View first = getChildAt(0);
            if (first != null && first.getTop() >= getPaddingTop()) {
                loadingTop = true;
                listener.onTopLoadStart();
                listener.onTopReached();
            }
        } else if (firstVisibleItem + visibleItemCount >= totalItemCount && canLoadMoreBottom
                && !loadingBottom && !loadingTop) {
            // The last visible child; a bottom within the padded height means the final row is
            // fully shown.
            View last = getChildAt(visibleItemCount - 1);
            if (last != null && last.getBottom() <= getHeight() - getPaddingBottom()) {
                loadingBottom = true;
                listener.onBottomLoadStart();
                listener.onBottomReached();
            }
        }
    }
}
