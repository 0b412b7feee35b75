/*
 * Builds and shows MaterialTapTargetPrompt overlays from string and drawable resource IDs, all
 * with the same background colour resource. The four methods share one builder chain and differ
 * only in their options: an icon, a rectangle focal with a full-screen background, or a timed
 * display. In every variant a state listener finishes the prompt when the user presses the
 * highlighted target, so tapping the target dismisses the overlay. The methods are package-private
 * and are called from OnboardingFlow.
 */
package app.onboarding;

import android.app.Activity;
import android.view.View;

import com.zalretix.digitalclipboard.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.FullscreenPromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class TapTargetPrompts {

    /**
     * Keeps the library's default focal and background shapes and adds an icon resource drawn with
     * the prompt.
     */
    static void showPromptWithIcon(
    final Activity activity,
    int primaryTextResId,
    int secondaryTextResId,
    int iconResId,
    View view) {
        new MaterialTapTargetPrompt.Builder(activity)
                .setPrimaryText(primaryTextResId)
                .setSecondaryText(secondaryTextResId)
                .setIcon(iconResId)
                .setBackgroundColour(activity.getResources().getColor(R.color.onboarding_prompt_background_color))
                .setTarget(view)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        // Only a press on the focal finishes the prompt here; other states are
                        // left to the library's default handling.
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            prompt.finish();
                        }
                    }
                }).show();
    }

    /**
     * The same chain as showPromptWithIcon without setIcon, for targets that need no icon.
     */
    static void showPrompt(
            final Activity activity,
            int primaryTextResId,
            int secondaryTextResId,
            View view) {
        new MaterialTapTargetPrompt.Builder(activity)
                .setPrimaryText(primaryTextResId)
                .setSecondaryText(secondaryTextResId)
                .setBackgroundColour(activity.getResources().getColor(R.color.onboarding_prompt_background_color))
                .setTarget(view)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            prompt.finish();
                        }
                    }
                }).show();
    }

    /**
     * RectanglePromptFocal shapes the highlight to the target view's rectangle, and
     * FullscreenPromptBackground spreads the coloured backdrop across the whole screen.
     */
    static void showRectanglePrompt(
            final Activity activity,
            int primaryTextResId,
            int secondaryTextResId,
            View view) {
        new MaterialTapTargetPrompt.Builder(activity)
                .setPrimaryText(primaryTextResId)
                .setSecondaryText(secondaryTextResId)
                .setBackgroundColour(activity.getResources().getColor(R.color.onboarding_prompt_background_color))
                .setPromptFocal(new RectanglePromptFocal())
                .setPromptBackground(new FullscreenPromptBackground())
                .setTarget(view)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        // Same finish-on-press listener as the other variants, so the rectangle
                        // prompts also close when their target is tapped.
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            prompt.finish();
                        }
                    }
                }).show();
    }

    /**
     * Same configuration as showRectanglePrompt. The difference is that the chain ends in
     * showFor(millis) instead of show.
     */
    static void showRectanglePromptFor(
            final Activity activity,
            int primaryTextResId,
            int secondaryTextResId,
            View view,
            long millis) {
        new MaterialTapTargetPrompt.Builder(activity)
                .setPrimaryText(primaryTextResId)
                .setSecondaryText(secondaryTextResId)
                .setBackgroundColour(activity.getResources().getColor(R.color.onboarding_prompt_background_color))
                .setPromptFocal(new RectanglePromptFocal())
                .setPromptBackground(new FullscreenPromptBackground())
                .setTarget(view)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            prompt.finish();
                        }
                    }
                }).showFor(millis);
    }

}
