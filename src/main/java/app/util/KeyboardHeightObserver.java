package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the height of the soft keyboard over an activity: after start(), each layout pass
 * compares the visible window frame with the root view, and a change of the covered height goes to
 * the listener (0 when the keyboard is hidden).
 */
public class KeyboardHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    /** Receives the keyboard height in pixels. */
    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final View rootView;
    private HeightListener listener;
    private int lastHeight = -1;

    public KeyboardHeightObserver(Activity activity) {
        this.rootView = activity.getWindow().getDecorView().getRootView();
    }

    public KeyboardHeightObserver start() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return this;
    }

    public KeyboardHeightObserver setListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int covered = rootView.getHeight() - visible.bottom;
        // Less than a seventh of the screen is a navigation or status bar, not a keyboard.
        int height = covered > rootView.getHeight() / 7 ? covered : 0;
        if (height != lastHeight) {
            lastHeight = height;
            if (listener != null) {
                listener.onHeightChanged(height);
            }
        }
    }
}
