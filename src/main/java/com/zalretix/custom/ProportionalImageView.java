/*
 * An ImageView whose measured height follows the drawable's aspect ratio at the width the parent
 * offers.
 */
package com.zalretix.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProportionalImageView extends ImageView {

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if(d!=null){
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a 400x200 drawable given 1000 px of width measures 1000x500. Integer
            // division truncates, and the height spec is ignored.
            int height = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        }
        else{
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }

    public ProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
