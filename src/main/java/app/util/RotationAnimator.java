/*
 * Spins a view indefinitely using the rotate animation from resources, with a one-second period
 * set in code; startSpinning begins the animation and stopSpinning cancels it.
 */
package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

import com.zalretix.digitalclipboard.R;

/**
 * Helper class to animate any view in rotation manner
 */

public class RotationAnimator {

    private View view;
    private RotateAnimation rotateAnimation;

    public RotationAnimator(View view) {
        this.view = view;
        // The cast needs the animation resource to be a rotate animation, or ClassCastException is
        // thrown. The duration and repeat count set next override the resource's values.
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(view.getContext(), R.anim.anim_clock_wise_rotate);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void startSpinning() {
        if (view != null) {
            view.startAnimation(rotateAnimation);
        }
    }

    public void stopSpinning() {
        if (view != null) {
            rotateAnimation.cancel();
        }
    }
}
