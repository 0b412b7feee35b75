/*
 * Gives the photo feature its permission list, feature key and the two snackbar texts that the
 * shared prompt shows: the rationale in a ten-second snackbar whose OK asks again, the never-ask
 * text with a settings action.
 */
package app.permission2;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.zalretix.digitalclipboard.R;

/** Camera and picture storage access for taking or picking photos. */
public class PhotoCapturePrompt extends FeaturePermissionPrompt {

    public PhotoCapturePrompt(Context context, View rootView, int requestCode) {
        super(context, rootView, requestCode);
    }

    @Override
    public String[] getPermissions() {
        // From API 33 (TIRAMISU) reading pictures needs only READ_MEDIA_IMAGES. Older releases use
        // the external storage read and write pair instead, so the list holds two or three
        // entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected String getFeatureKey() {
        return "photoCaptureAccess";
    }

    @Override
    protected int getRationaleText() {
        return R.string.permission_feature_photo_capture_explanation_snackbar_message;
    }

    @Override
    protected int getNeverAskText() {
        return R.string.permission_feature_photo_capture_never_ask_snackbar_message;
    }
}
