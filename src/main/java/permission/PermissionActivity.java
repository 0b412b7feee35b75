package permission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Base of the runtime-permission prompts of one feature (its permissions and key come from the
 * subclass). requestPermission() runs the usual flow: nothing when every permission is granted;
 * the subclass's rationale when the system says an explanation is due (the rationale's OK calls
 * requestPermission() again, which then asks the system); the subclass's never-ask message, which
 * points to the app settings, once the user chose "don't ask again"; otherwise the system
 * permission dialog, whose result goes to the activity's onRequestPermissionsResult under
 * requestCode. Whether the feature was asked for before is kept per feature key, so a permanent
 * denial can be told from a first request.
 */
public abstract class PermissionActivity {

    private static final String PREFS_NAME = "permission_prompts";

    protected final Context context;
    /** The activity that hosts the prompt, or null when the context belongs to none. */
    protected final Activity activity;
    /** The view snackbars are anchored to. */
    protected final View rootView;
    protected final int requestCode;
    /** The prompt snackbar currently shown by the subclass, if any. */
    protected Snackbar snackbar;

    private boolean rationaleShown;

    public PermissionActivity(Context context, View rootView, int requestCode) {
        this.context = context;
        this.activity = findActivity(context);
        this.rootView = rootView;
        this.requestCode = requestCode;
    }

    /** The permissions the feature needs. */
    public abstract String[] getPermissions();

    /** The key the "asked before" state of the feature is kept under. */
    protected abstract String getFeatureKey();

    /**
     * Explains why the permission is needed; an OK action should call requestPermission().
     */
    protected abstract void showRationale();

    /**
     * Tells the user that the permission was refused for good and can only be granted in the
     * app settings.
     */
    protected abstract void showNeverAskMessage(View view);

    /** True when every permission of the feature is granted. */
    public boolean isGranted() {
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts (or, from the rationale, continues) the request flow described on the class.
     */
    public void requestPermission() {
        if (isGranted()) {
            dismissPrompt();
            return;
        }
        boolean rationaleDue = shouldShowRationale();
        if (rationaleDue && !rationaleShown) {
            rationaleShown = true;
            showRationale();
            return;
        }
        if (!rationaleDue && wasAskedBefore()) {
            showNeverAskMessage(rootView);
            return;
        }
        rationaleShown = false;
        if (activity == null) {
            return;
        }
        markAsked();
        ActivityCompat.requestPermissions(activity, getPermissions(), requestCode);
    }

    /** Hides the prompt snackbar, if one is showing. */
    public void dismissPrompt() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    private boolean shouldShowRationale() {
        if (activity == null) return false;
        for (String permission : getPermissions()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean wasAskedBefore() {
        return prefs().getBoolean(getFeatureKey(), false);
    }

    private void markAsked() {
        prefs().edit().putBoolean(getFeatureKey(), true).apply();
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }
}
