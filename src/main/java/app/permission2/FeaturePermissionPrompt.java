package app.permission2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zalretix.digitalclipboard.R;

import permission.PermissionActivity;

/**
 * Snackbar prompts shared by the camera-based features: a rationale whose OK asks again, and a
 * never-ask message whose action opens this app's settings page. Subclasses give the
 * permissions, the feature key and the two messages.
 */
abstract class FeaturePermissionPrompt extends PermissionActivity {

    FeaturePermissionPrompt(Context context, View rootView, int requestCode) {
        super(context, rootView, requestCode);
    }

    /** The text explaining why the feature needs the permissions. */
    protected abstract int getRationaleText();

    /** The text telling that the permissions can only be granted in the settings. */
    protected abstract int getNeverAskText();

    @Override
    protected void showRationale() {
        snackbar = Snackbar.make(rootView, getRationaleText(), 10000);
        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        text.setMaxLines(5);
        snackbar.setAction(R.string.permission_explanation_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });
        snackbar.show();
    }

    @Override
    protected void showNeverAskMessage(View view) {
        snackbar = Snackbar.make(view, getNeverAskText(), Snackbar.LENGTH_INDEFINITE);
        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        text.setMaxLines(5);
        snackbar.setAction(R.string.permission_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }
}
