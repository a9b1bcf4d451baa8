/*
 * Lets swiping between pages be switched off at run time. When pagingEnabled is false, both touch
 * hooks return false without calling ViewPager, so the pager neither intercepts nor consumes
 * touches and swipes reach the page content instead.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PagingViewPager extends ViewPager{


    public PagingViewPager(Context context) {
        this(context,null);
    }

    private boolean pagingEnabled;

    public PagingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Swiping stays on until setPagingEnabled(false) is called.
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }

}
