/*
 * A WebView that can be switched to ignore touches and that reports each over-scroll to an
 * optional callback before the normal handling runs.
 */
package com.zalretix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NewWebView extends WebView {
    boolean canScroll = true;
    OverScrollCallback overScrollCallback;
    public NewWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if(overScrollCallback != null)
            overScrollCallback.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While enabled, asks the parents not to intercept, so drags stay with the page rather
        // than an enclosing scroll container. When disabled, it returns false and does not consume
        // the touch.
        if(canScroll){
            this.requestDisallowInterceptTouchEvent(true);
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setOnOverScrolledCallback(OverScrollCallback overScrolledCallback){
        this.overScrollCallback = overScrolledCallback;
    }

    public interface OverScrollCallback{
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
