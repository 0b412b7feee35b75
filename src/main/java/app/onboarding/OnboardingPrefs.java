/*
 * Reads and writes onboarding flags through UserPrefs, making a new UserPrefs in each method and
 * keeping no state of its own. Each shouldShow method ANDs the global onboarding switch with one
 * step's flag. Turning the global switch off therefore hides every step without changing any step
 * flag. canShowLaunchApp combines all seven step checks. setAllOnboardingEnabled and
 * resetOnboarding write step flags in bulk, while the single setters are what OnboardingFlow calls
 * with false after showing a prompt.
 */
package app.onboarding;

import android.content.Context;

import app.prefs.UserPrefs;

public class OnboardingPrefs {

    public static boolean shouldShowAppOnboarding(Context context) {
        // The global switch is tested first, and the && skips the step flag read when the switch
        // is off.
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled() && userPrefs.isAppOnboardingEnabled();
    }

    public static boolean shouldShowCreateNewFormOnboarding(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled() && userPrefs.isCreateNewFormOnboardingEnabled();
    }

    public static boolean shouldShowFillAndSaveFormOnboarding(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled() && userPrefs.isFillAndSaveFormOnboardingEnabled();
    }

    public static boolean shouldShowFormOnboarding(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled() && userPrefs.isFormOnboardingEnabled();
    }

    public static boolean shouldShowFormReadyToSyncOnboarding(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled() && userPrefs.isFormReadyToSyncOnboardingEnabled();
    }

    public static boolean shouldShowFormSavedAsDraftOnboarding(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled() && userPrefs.isFormSavedAsDraftOnboardingEnabled();
    }

    /**
     * Reports only the global switch, ignoring every step flag.
     */
    public static boolean isOnboardingEnabled(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled();
    }

    public static boolean shouldShowSyncOnboarding(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        return userPrefs.isOnboardingEnabled() && userPrefs.isSyncOnboardingEnabled();
    }

    /**
     * True once no onboarding step is pending any more (or onboarding is switched off), so the
     * app opens without guidance.
     */
    public static boolean canShowLaunchApp(Context context) {
        // Example: global switch on, every step flag off except sync. shouldShowSyncOnboarding is
        // then true, so the last term is false and the method returns false. With the global
        // switch off, every shouldShow call returns false and this returns true.
        return !shouldShowAppOnboarding(context)
                && !shouldShowFormOnboarding(context)
                && !shouldShowCreateNewFormOnboarding(context)
                && !shouldShowFillAndSaveFormOnboarding(context)
                && !shouldShowFormSavedAsDraftOnboarding(context)
                && !shouldShowFormReadyToSyncOnboarding(context)
                && !shouldShowSyncOnboarding(context);
    }

    /**
     * Writes six step flags with the same value and never touches the global switch. Calling it
     * with true while the global switch is off still shows no prompt, because every shouldShow
     * check also needs that switch.
     */
    public static void setAllOnboardingEnabled(Context context, boolean enabled) {
        UserPrefs userPrefs = new UserPrefs(context);
        userPrefs.setSyncOnboardingEnabled(enabled);
        userPrefs.setAppOnboardingEnabled(enabled);
        userPrefs.setFormOnboardingEnabled(enabled);
        userPrefs.setCreateNewFormOnboardingEnabled(enabled);
        userPrefs.setFormSavedAsDraftOnboardingEnabled(enabled);
        userPrefs.setFormReadyToSyncOnboardingEnabled(enabled);
    }

    /**
     * Each single setter does exactly one UserPrefs write for its own step and leaves the others
     * alone.
     */
    public static void setAppOnboardingEnabled(Context context, boolean enabled) {
        (new UserPrefs(context)).setAppOnboardingEnabled(enabled);
    }

    public static void setCreateNewFormOnboardingEnabled(Context context, boolean enabled) {
        (new UserPrefs(context)).setCreateNewFormOnboardingEnabled(enabled);
    }

    public static void setFillAndSaveFormOnboardingEnabled(Context context, boolean enabled) {
        (new UserPrefs(context)).setFillAndSaveFormOnboardingEnabled(enabled);
    }

    public static void setFormOnboardingEnabled(Context context, boolean enabled) {
        (new UserPrefs(context)).setFormOnboardingEnabled(enabled);
    }

    public static void setFormReadyToSyncOnboardingEnabled(Context context, boolean enabled) {
        (new UserPrefs(context)).setFormReadyToSyncOnboardingEnabled(enabled);
    }

    public static void setFormSavedAsDraftOnboardingEnabled(Context context, boolean enabled) {
        (new UserPrefs(context)).setFormSavedAsDraftOnboardingEnabled(enabled);
    }

    /**
     * Sets the global switch first, then applies the same value to every flag listed in
     * setAllOnboardingEnabled. With enabled=true those prompts show again.
     */
    public static void resetOnboarding(Context context, boolean enabled) {
        UserPrefs userPrefs = new UserPrefs(context);
        // This write goes through a local UserPrefs. setAllOnboardingEnabled then opens its own
        // UserPrefs for the step flags.
        userPrefs.setOnboardingReset(enabled);
        setAllOnboardingEnabled(context, enabled);
    }

}
