/*
 * init styles the badge as a white bold label on a rounded GradientDrawable, and setBadgeColor
 * later recolours that same drawable instance. With a target view, attachTo swaps the target in
 * its parent for a FrameLayout that holds the target and the badge. applyPosition then turns
 * badgePosition into FrameLayout gravity. A badge placed in a layout gets position changes only
 * when its parent is a FrameLayout; otherwise they are ignored.
 */
package com.zalretix.badgemanager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small round count badge. Placed in a layout it behaves like a TextView; built with a target
 * view it wraps the target in a FrameLayout and floats over one of its corners (see
 * setBadgePosition). It starts hidden: show() and hide() toggle it.
 */
public class BadgeView extends AppCompatTextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private static final int DEFAULT_COLOR = Color.parseColor("#CCFF0000");

    private int badgePosition = POSITION_TOP_RIGHT;
    private int badgeColor = DEFAULT_COLOR;
    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context) {
        // The cast picks the AttributeSet overload; a bare null would match the View overload too.
        this(context, (AttributeSet) null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * A badge over the given view. The target must already have a parent.
     */
    public BadgeView(Context context, View target) {
        super(context);
        init();
        // Hidden before it is added to the target's container; the layout constructors leave it
        // visible.
        setVisibility(View.GONE);
        attachTo(target);
    }

    private void init() {
        // Horizontal padding only; the height is fixed at 20dp when the badge floats over a
        // target.
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        // A 20dp minimum width with a 10dp corner radius makes a one-digit badge round at 20dp
        // height; longer text stretches it into a pill.
        setMinWidth(dip(20));
        background.setCornerRadius(dip(10));
        background.setColor(badgeColor);
        setBackground(background);
    }

    private void attachTo(View target) {
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            throw new IllegalStateException("The badge target must have a parent view.");
        }
        ViewGroup group = (ViewGroup) parent;
        // The index and layout params are read before removeView, so the container takes the
        // target's exact slot and size among its siblings.
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        group.addView(container, index, params);
        // The target fills the container, so the container keeps the size the target had. The
        // badge is added after it and so draws on top.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dip(20)));
        applyPosition();
    }

    public void setBadgeColor(int color) {
        badgeColor = color;
        // The drawable set as background in init is changed in place, so no new background is
        // needed.
        background.setColor(color);
        invalidate();
    }

    /**
     * One of the POSITION_ constants; only used when the badge floats over a target view.
     */
    public void setBadgePosition(int position) {
        badgePosition = position;
        applyPosition();
    }

    private void applyPosition() {
        // Does nothing when the badge is not in a FrameLayout, e.g. when it is placed in a
        // LinearLayout from XML.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.START | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.START | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.END | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            default:
                // POSITION_TOP_RIGHT and any unknown value end up here.
                lp.gravity = Gravity.END | Gravity.TOP;
                break;
        }
        // Setting the params again makes the parent lay the badge out with the new gravity.
        setLayoutParams(lp);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private int dip(int value) {
        // The float result is truncated: 5dp at density 2.625 gives 13.125, so 13 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
