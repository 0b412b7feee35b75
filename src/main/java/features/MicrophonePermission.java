/*
 * Audio-capture permission screen built on PermissionActivity. getPermissions picks the permission
 * set for the running platform version. The two snackbar methods cover the rationale case and the
 * case where the user chose never to be asked. Both methods store their snackbar in the inherited
 * snackbar field, so the click handlers can dismiss it or request again.
 */
package features;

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

public class MicrophonePermission extends PermissionActivity {


    public MicrophonePermission(Context context, View anchorView, int requestCode) {
        super(context, anchorView, requestCode);
    }

    @Override
    protected void showNeverAskMessage(View view) {
        // LENGTH_INDEFINITE keeps the message up until the user acts. The system will no longer
        // show a prompt, so settings is the only way forward.
        snackbar = Snackbar.make(view, R.string.permission_feature_audio_capture_never_ask_snackbar_title,
                Snackbar.LENGTH_INDEFINITE);
        TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // The line limit is raised to five so the long explanation is not cut short.
        snackText.setMaxLines(5);
        snackbar.setAction(R.string.permission_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own details page in system settings, addressed by a package:
                // URI built from the context's package name.
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    public String[] getPermissions() {
        // On TIRAMISU (API 33) and above, READ_MEDIA_AUDIO is requested with RECORD_AUDIO. Older
        // versions pair RECORD_AUDIO with WRITE_EXTERNAL_STORAGE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            return new String[] {Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.RECORD_AUDIO};
        } else {
            return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    @Override
    protected void showRationale() {
        // Shown for 10000 ms. Tapping OK starts the permission request again.
        snackbar = Snackbar.make(rootView, R.string.permission_feature_audio_capture_never_ask_snackbar_title,
                10000);
        TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackText.setMaxLines(5);
        snackbar.setAction(R.string.permission_explanation_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });

        snackbar.show();
    }

    @Override
    protected String getFeatureKey() {
        // Fixed key that identifies this feature.
        return "microphoneAccess";
    }
}
