/*
 * Handles the DC_ERR_114 permission error with a two-button dialog showing the error's title and
 * message; the settings button opens this app's page in the system application details screen.
 */
package app.request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zalretix.digitalclipboard.R;

import app.api.ApiException;
import app.util.AppUtils;

public class PermissionErrorHandler {

    public static boolean handlePermissionError(ApiException error, Context context) {
        if ("DC_ERR_114".equals(error.getErrorCode())) {

            AppUtils.showTwoButtonDialog(context,
                    error.getTitle(),
                    error.getMessage(),
                    R.string.permission_settings,
                    R.string.ok,
                    true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent appInfo = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI built from the app's own package name selects this
                            // app's entry in the settings screen.
                            appInfo.setData(Uri.fromParts("package", context.getPackageName(), null));
                            context.startActivity(appInfo);
                        }
                    }, null);
            return true;
        }

        // Any other error code returns false so the caller can try other handlers.
        return false;
    }
}
