/*
 * Shows one onboarding tap-target prompt per app step. Each step is guarded by the matching
 * OnboardingPrefs check, so nothing appears while the global switch or that step's flag is off.
 * Most steps turn their flag off right after requesting the prompt, so they show once. The sync
 * and fill-form steps leave their flags untouched, so they show on every call while those flags
 * stay on. All drawing goes through TapTargetPrompts.
 */
package app.onboarding;

import android.app.Activity;
import android.view.View;

import com.zalretix.digitalclipboard.R;

public class OnboardingFlow {

    public static void showLaunchAppPrompt(final Activity activity, View view) {
        if (!OnboardingPrefs.shouldShowAppOnboarding(activity)) {
            return;
        }

        // Launch-app and other large targets use the rectangle variant, whose highlight follows
        // the view's bounds.
        TapTargetPrompts.showRectanglePrompt(
                activity,
                R.string.onboarding_launch_app_primary_text,
                R.string.onboarding_launch_app_secondary_text,
                view
        );

        // The flag is cleared as soon as the prompt is requested, not when the user dismisses it.
        // So leaving the screen while the prompt is up still counts the step as seen.
        OnboardingPrefs.setAppOnboardingEnabled(activity, false);
    }

    public static void showAppSyncPrompt(final Activity activity, View view) {
        if (!OnboardingPrefs.shouldShowSyncOnboarding(activity)) {
            return;
        }

        // No flag is written after this prompt, so it appears on each call as long as
        // shouldShowSyncOnboarding stays true.
        TapTargetPrompts.showPromptWithIcon(
                activity,
                R.string.onboarding_app_sync_primary_text,
                R.string.onboarding_app_sync_secondary_text,
                R.drawable.quick_quick_sync,
                view
        );
    }

    public static void showFormPrompt(Activity activity, View view) {
        if (!OnboardingPrefs.shouldShowCreateNewFormOnboarding(activity)) {
            return;
        }

        TapTargetPrompts.showPrompt(
                activity,
                R.string.onboarding_form_primary_text,
                R.string.onboarding_form_secondary_text,
                view
        );

        OnboardingPrefs.setCreateNewFormOnboardingEnabled(activity, false);
    }

    public static void showFillFormPrompt(Activity activity, View view) {
        if (!OnboardingPrefs.shouldShowFillAndSaveFormOnboarding(activity)) {
            return;
        }

        // Like the sync step, this leaves its flag as it was, so the prompt repeats while the
        // fill-and-save flag is on.
        TapTargetPrompts.showPromptWithIcon(
                activity,
                R.string.onboarding_fill_form_primary_text,
                R.string.onboarding_fill_form_secondary_text,
                R.drawable.quick_quick_help,
                view
        );
    }

    public static void showAssetPrompt(Activity activity, View view) {
        // The guard and the flag cleared below are the same general form flag.
        if (!OnboardingPrefs.shouldShowFormOnboarding(activity)) {
            return;
        }

        TapTargetPrompts.showRectanglePrompt(
                activity,
                R.string.onboarding_asset_primary_text,
                R.string.onboarding_asset_secondary_text,
                view
        );

        OnboardingPrefs.setFormOnboardingEnabled(activity, false);
    }

    public static void showFormReadyToSyncPrompt(Activity activity, View view) {
        if (!OnboardingPrefs.shouldShowFormReadyToSyncOnboarding(activity)) {
            return;
        }

        // This is the only step shown for a fixed time: 5000 milliseconds passed through to the
        // library's timed show.
        TapTargetPrompts.showRectanglePromptFor(
                activity,
                R.string.onboarding_form_ready_to_sync_primary_text,
                R.string.onboarding_form_ready_to_sync_secondary_text,
                view,
                5000L
        );

        // Cleared right away, even though the prompt may still be on screen for up to five
        // seconds.
        OnboardingPrefs.setFormReadyToSyncOnboardingEnabled(activity, false);
    }

    public static void showFormSavedAsDraftPrompt(Activity activity, View view) {
        if (!OnboardingPrefs.shouldShowFormSavedAsDraftOnboarding(activity)) {
            return;
        }

        TapTargetPrompts.showRectanglePrompt(
                activity,
                R.string.onboarding_form_saved_as_draft_primary_text,
                R.string.onboarding_form_saved_as_draft_secondary_text,
                view
        );

        OnboardingPrefs.setFormSavedAsDraftOnboardingEnabled(activity, false);
    }

}
