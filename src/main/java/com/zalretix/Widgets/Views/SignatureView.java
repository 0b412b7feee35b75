/*
 * Records finger strokes into a single Path and redraws it on each touch update. lastX and lastY
 * carry the previous point between events, so each move adds a smoothed curve segment. onDraw and
 * getBitmap paint the same Path with the same Paint, so the bitmap matches the screen, and clear
 * resets that Path.
 */
package com.zalretix.Widgets.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pad the user signs on with a finger: strokes are drawn in black on white. getBitmap() gives
 * the signature as a bitmap of the view's size; clear() wipes it.
 */
public class SignatureView extends View {

    /**
     * In dp; the constructor multiplies it by the display density, e.g. 3 × 2.0 = 6 pixels.
     */
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float lastX;
    private float lastY;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture mid-stroke; ACTION_UP
                // releases this again.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                // Returning true on the down event is what makes the view receive the following
                // move and up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the previous event are drawn too, so fast strokes follow
                // the finger instead of cutting corners.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                lineTo(x, y);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                // Other actions are not handled and leave the path unchanged.
                return false;
        }
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        // Curves from the previous end to the midpoint between the previous and the new point,
        // with the previous point as control. Example: last (0,0) and new (10,20) add a curve
        // ending at (5,10). The next segment continues from there, which rounds the corners.
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    /** The signature as drawn, on a white background, at the view's size. */
    public Bitmap getBitmap() {
        // createBitmap rejects a zero size, which a view has before layout, so at least 1×1 is
        // used.
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills white explicitly because the view's background is not drawn into this canvas.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /** Wipes the signature. */
    public void clear() {
        path.reset();
        invalidate();
    }
}
