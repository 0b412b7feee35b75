/*
 * Storage-permission flow built on PermissionActivity, which supplies the feature key, the
 * permissions to request and two snackbars. Both snackbars offer a button that opens this app's
 * system settings page, where the permission can be granted by hand. Each snackbar dismisses
 * itself after launching that page.
 */
package app.permission3;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;
import com.google.android.material.snackbar.Snackbar;

import permission.PermissionActivity;

public class StoragePermissionRequester extends PermissionActivity {

    public StoragePermissionRequester(Context context, View container, int requestCode) {
        super(context, container, requestCode);
    }

    @Override
    protected String getFeatureKey() {
        return "storageAccess";
    }

    @Override
    protected void showNeverAskMessage(View container) {
        // LENGTH_INDEFINITE keeps the snackbar shown until its action runs or something else
        // dismisses it.
        snackbar = Snackbar.make(container, R.string.permission_feature_storage_document_never_ask_snackbar_title, Snackbar.LENGTH_INDEFINITE);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Allows up to five lines so the longer message is not cut off.
        textView.setMaxLines(5);

        snackbar.setAction(R.string.permission_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package: URI naming this app makes ACTION_APPLICATION_DETAILS_SETTINGS open
                // this app's own details page.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    public String[] getPermissions() {
        // On API 33 and up it requests READ_MEDIA_AUDIO with READ_EXTERNAL_STORAGE; older versions
        // request write and read external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
        else
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected void showRationale() {
        // Shown on the inherited rootView, not a passed container, for 10000 ms, which is ten
        // seconds.
        snackbar = Snackbar.make(rootView, R.string.permission_feature_storage_document_explanation_snackbar_message, 10000);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        snackbar.setAction(R.string.permission_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }
}
