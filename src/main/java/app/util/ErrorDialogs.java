package app.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalretix.Acts.ActLogin;
import com.zalretix.Sync.handler.NoInternetConnectionErrorDialog;
import com.zalretix.Utilities.audiorecorder.Axonator;

import app.api.ApiException;
import app.callback.ErrorCallback;
import app.prefs.UserPrefs;

/**
 * The dialogs shown for server and connection errors (see ErrorHandler) and for the sync and
 * offline-mode prompts. Every method except showNoInternetDialog() needs a context that can host
 * a window, normally an Activity.
 */
public class ErrorDialogs {

    /**
     * Code -11: the request failed on the device before the server answered.
     */
    public static void showLocalErrorDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Alert")
                .setMessage("Something went wrong on this device. Please try again, and contact support if it keeps happening.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * 401: the server no longer knows the session. OK marks the user as logged out and opens the
     * login screen on a fresh task, so back does not return to the screens of the old session.
     */
    public static void showSessionExpiredDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Session expired")
                .setMessage("Your session has been expired. Please login again.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UserPrefs(context).setLoggedIn(false);
                        Intent login = new Intent(context, ActLogin.class);
                        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(login);
                    }
                })
                .show();
    }

    /**
     * 403: the user may not use the requested resource.
     */
    public static void showForbiddenDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Forbidden")
                .setMessage("Unable to serve as you might not have access rights to requested resource")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * DC_ERR_108: the server needs a newer app. The server's reason is the message; Update opens
     * this app's page in the store, or in the browser when no store app is installed.
     */
    public static void showUpdateRequiredDialog(final Context context, ApiException error) {
        new AlertDialog.Builder(context)
                .setTitle(error.getTitle())
                .setMessage(error.getMessage())
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = context.getPackageName();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                            } catch (ActivityNotFoundException noBrowser) {
                                AppUtils.showToastIfAttached(context, "No app found to open the update page");
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * DC_ERR_115: the server's own title and reason, shown as they came.
     */
    public static void showErrorCode115Dialog(Context context, ApiException error) {
        new AlertDialog.Builder(context)
                .setTitle(error.getTitle())
                .setMessage(error.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * AX_ERR_99: the organisation's subscription has ended, so nothing can be synced or
     * submitted. The callback, when given, is told once the dialog has been closed.
     */
    public static void showSubscriptionExpiredDialog(Context context, String title, final ErrorCallback callback) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("Your subscription has expired. You will be not able sync/submit data " +
                        "until subscription is updated. Please contact your account administrator.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (callback != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    callback.onDialogClosed(dialog);
                }
            });
        }
        dialog.show();
    }

    /**
     * For callers that have no window of their own or are about to finish: opens the
     * NoInternetConnectionErrorDialog activity on its own task, which offers the network
     * settings.
     */
    public static void showNoInternetDialog() {
        Context context = Axonator.getContext();
        Intent intent = new Intent(context, NoInternetConnectionErrorDialog.class);
        intent.putExtra("com.axonator.extras.TITLE", "Connection Error");
        intent.putExtra("com.axonator.extras.MESSAGE", "No Internet connection");
        intent.putExtra("com.axonator.extras.DETAILS", "Digital Clipboard requires active Internet connection. Please connect to Internet and try again.");
        // NEW_TASK is required from the application context; SINGLE_TOP reuses a dialog already
        // on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Asks before deleting. message names what is deleted; the listener runs on Yes.
     */
    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener onConfirm, String message) {
        new AlertDialog.Builder(context)
                .setTitle("Delete")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onConfirm)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Shown when a sync was asked for in offline mode: the listener runs when the user wants to
     * sync anyway.
     */
    public static void showSyncConfirmationDialog(Context context, DialogInterface.OnClickListener onSync) {
        new AlertDialog.Builder(context)
                .setTitle("Offline mode")
                .setMessage("You are working in offline mode. Do you want to sync now?")
                .setPositiveButton("Sync", onSync)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The screen needs the server but the app is in offline mode. The first listener runs on
     * Settings, the second on Cancel; neither button can be skipped by tapping outside.
     */
    public static void showOfflineModeDialog(Context context, DialogInterface.OnClickListener onSettings,
                                             DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context)
                .setTitle("Offline mode")
                .setMessage("This needs a connection to the server. Switch to online mode in Settings and try again.")
                .setCancelable(false)
                .setPositiveButton("Settings", onSettings)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    /**
     * Shown when the user has just switched online mode off.
     */
    public static void showOnlineModeDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Offline mode")
                .setMessage("Data will not be synced automatically while online mode is off. Switch it on again to sync with the server.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
