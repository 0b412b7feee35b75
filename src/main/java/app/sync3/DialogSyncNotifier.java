/*
 * Reports sync results while the app is in the foreground. A successful result (enabled true)
 * shows a toast. An unsuccessful one opens ErrorDialog with a fixed title and message, and the
 * Options label as details. For app sync, the apps argument decides the outcome and supplies the
 * details.
 */
package app.sync3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.settings.Options;
import app.util.ToastHelper;

import com.zalretix.Sync.handler.ErrorDialog;
import com.zalretix.Utilities.audiorecorder.Axonator;

public class DialogSyncNotifier implements SyncNotifier {
    private Context context;

    public DialogSyncNotifier() {
        context = Axonator.getContext();
    }
    private static void showToast(String message) {
        // Looks the context up again because this method is static and cannot see the instance
        // field.
        new ToastHelper(Axonator.getContext()).showShortToast(message);
    }

    private void showAppFailureDialog(Options errors) {
        Intent intent = new Intent(context, ErrorDialog.class);
        intent.putExtra("com.axonator.extras.TITLE", "Application sync failed");
        intent.putExtra("com.axonator.extras.MESSAGE", "Application not synced, please try again later or report us");
        // DETAILS carries the label of the Options passed in.
        intent.putExtra("com.axonator.extras.DETAILS", errors.label );
        // NEW_TASK lets startActivity work from a context that need not be an Activity, and
        // SINGLE_TOP reuses the dialog if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void showAppSuccessToast(Options options) {
        postToast("Applications synced successfully");
    }

    private void showDataFailureDialog(Options options) {
        Intent intent = new Intent(context, ErrorDialog.class);
        intent.putExtra("com.axonator.extras.TITLE", "Data sync failed");
        intent.putExtra("com.axonator.extras.MESSAGE", "Data not synced, please try again later or report us");
        intent.putExtra("com.axonator.extras.DETAILS", options.label);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void showDataSuccessToast(Options options) {
        postToast("Data synced successfully");
    }
    private void postToast(String message) {
        // Posting to the main looper shows the toast on the UI thread even when a report arrives
        // from a background thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showToast(message));
    }
    @Override
    public void reportDataSync(Options data) {
        if (data.enabled) {
            showDataSuccessToast(data);
        } else {
            showDataFailureDialog(data);
        }
    }

    @Override
    public void reportAppSync(Options apps, Options errors) {
        if (apps.enabled) {
            showAppSuccessToast(apps);
        } else {
            showAppFailureDialog(apps);
        }
    }
}
