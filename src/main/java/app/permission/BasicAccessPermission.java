/*
 * Provides the "basicAccess" permission feature on top of PermissionActivity: its feature key, the
 * runtime permissions to request for the device's API level, and the screens for the rationale and
 * never-ask cases. The rationale dialog's positive button dismisses the dialog and calls
 * requestPermission, while "not now" only closes it. isGranted checks
 * PermissionUtils.BASIC_PERMISSIONS, not the array returned by getPermissions.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalretix.digitalclipboard.R;

import permission.PermissionActivity;
import app.permissions.PermissionUtils;

public class BasicAccessPermission extends PermissionActivity {
    /**
     * Holds the rationale dialog that is currently shown, so the button handler can dismiss it.
     */
    protected AlertDialog dialog;

    public boolean isGranted() {
        return PermissionUtils.hasPermissions(activity, PermissionUtils.BASIC_PERMISSIONS);
    }

    @Override
    protected String getFeatureKey() {
        return "basicAccess";
    }

    @Override
    public String[] getPermissions() {
        // From API 33 the list is notifications, both location permissions and audio media access;
        // below that it is both location permissions plus external storage read and write.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_MEDIA_AUDIO};
        }

        return new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected void showNeverAskMessage(View view) {
        // The toast reuses the rationale dialog's message text.
        Toast.makeText(activity, R.string.permission_feature_basic_never_explanation_dialog_message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void showRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.permission_feature_basic_never_explanation_dialog_title)
                .setMessage(R.string.permission_feature_basic_never_explanation_dialog_message)
                .setNegativeButton(R.string.permission_explanation_not_now, null)
                .setPositiveButton(R.string.permission_explanation_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Closes the dialog before the system permission prompt appears.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        requestPermission();
                    }
                });

        // Assigned as the dialog is shown, before any button can be pressed, so the click handler
        // sees it.
        dialog = builder.show();
        // With both ways of cancelling turned off, the user has to press one of the two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public BasicAccessPermission(Context context, View view, int requestCode) {
        super(context, view, requestCode);
    }
}
