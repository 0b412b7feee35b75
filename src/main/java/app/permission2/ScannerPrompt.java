/*
 * Gives the scanner its permission list, feature key and snackbar texts for the shared rationale
 * and never-ask prompts.
 */
package app.permission2;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.zalretix.digitalclipboard.R;

/** Camera access for scanning barcodes and QR codes. */
public class ScannerPrompt extends FeaturePermissionPrompt {

    public ScannerPrompt(Context context, View rootView, int requestCode) {
        super(context, rootView, requestCode);
    }

    @Override
    public String[] getPermissions() {
        // Only the camera is asked for, on every API level, with no storage permission.
        return new String[]{Manifest.permission.CAMERA};
    }

    @Override
    protected String getFeatureKey() {
        // Differs from the photo and video feature keys, although all three features ask for the
        // camera.
        return "scannerCameraAccess";
    }

    @Override
    protected int getRationaleText() {
        return R.string.permission_feature_scanner_explanation_snackbar_message;
    }

    @Override
    protected int getNeverAskText() {
        return R.string.permission_feature_scanner_never_ask_snackbar_message;
    }
}
