/*
 * Supplies the storage-permission details to the PermissionActivity base: which permissions to
 * request on the running Android version, the feature key, and how to explain or report a refusal.
 * The constructor passes a Context, a View and a request code to the base. The code here uses the
 * base's context field and its requestPermission method.
 */
package permission;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalretix.digitalclipboard.R;


public class StoragePermissionActivity extends PermissionActivity {

    protected AlertDialog dialog;

    @Override
    public String[] getPermissions() {
        // Android 13 (API 33) and later request only READ_MEDIA_AUDIO. Earlier versions request
        // both write and read external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{ Manifest.permission.READ_MEDIA_AUDIO };
        } else {
            return new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }

    @Override
    protected void showRationale() {
        // Builds the rationale dialog. "Not now" just closes it, while OK closes it and then calls
        // requestPermission.
        AlertDialog.Builder
                builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.permission_feature_storage_explanation_dialog_title)
                .setMessage(R.string.permission_feature_storage_never_ask_snackbar_message)
                .setNegativeButton(R.string.permission_explanation_not_now, null)
                .setPositiveButton(R.string.permission_explanation_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog shownDialog = StoragePermissionActivity.this.dialog;
                        if (shownDialog != null && shownDialog.isShowing()) {
                            StoragePermissionActivity.this.dialog.dismiss();
                        }
                        requestPermission();
                    }
                });
        // The shown dialog is kept in the field so the OK handler can dismiss it. Turning off
        // cancelling means only the two buttons can close it.
        dialog = builder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public StoragePermissionActivity(Context context, View view, int requestCode) {
        super(context, view, requestCode);
    }

    @Override
    protected String getFeatureKey() {
        // The key the base keeps this feature's "asked before" state under.
        return "storageAccess";
    }

    @Override
    protected void showNeverAskMessage(View view) {
        // A permanently refused permission is reported with a long toast. The view argument is not
        // used.
        Toast.makeText(context, R.string.permission_feature_storage_never_ask_snackbar_message, Toast.LENGTH_LONG).show();
    }
}
