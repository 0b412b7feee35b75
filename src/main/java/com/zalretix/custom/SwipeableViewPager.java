/*
 * A ViewPager whose swiping between pages stays off until setSwipe(true) is called, because
 * swipeEnabled starts false.
 */
package com.zalretix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeableViewPager extends ViewPager {
    private boolean swipeEnabled;

    public SwipeableViewPager(final Context context, final AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Returning false here and in onTouchEvent stops drag paging while touches still reach the
        // page's children. Page changes made in code are not affected.
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }


    public void setSwipe(final boolean value) {
        this.swipeEnabled = value;
    }
}
