/*
 * Turns an ApiException into UI: each recognised code or error code shows a dialog, a fragment or
 * a toast and returns true, so callers show their own message only when it returns false.
 */
package app.request;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.api.ApiException;
import app.callback.ErrorCallback;
import app.afo.MaintenanceFragment;
import app.model.UserSession;

import app.util.ErrorDialogs;
import app.util.ToastHelper;

public class ErrorHandler {
    /**
     * Branches are tried in order and the first match wins. Codes -11, 401, 403 and 502 are
     * checked on the numeric code, while DC_ERR_108, DC_ERR_115 and AX_ERR_99 are checked on the
     * error code string. Only the subscription dialog receives the callback.
     */
    public static boolean handleErrorWithListener(ApiException error, Context context, ErrorCallback callback) {
        if (error.getCode() == -11) {
            ErrorDialogs.showLocalErrorDialog(context);
            return true;
        } else if (error.getCode() == 401) {
            // A 401 counts as handled even when nobody is logged in; in that case no dialog is
            // shown.
            if (UserSession.getInstance(Axonator.getContext()).isLoggedIn()) {
                ErrorDialogs.showSessionExpiredDialog(context);
            }
            return true;
        } else if (error.getCode() == 403) {
            ErrorDialogs.showForbiddenDialog(context);
            return true;
        } else if ("DC_ERR_108".equals(error.getErrorCode())) {
            ErrorDialogs.showUpdateRequiredDialog(context, error);
            return true;
        } else if ("DC_ERR_115".equals(error.getErrorCode())) {
            ErrorDialogs.showErrorCode115Dialog(context, error);
            return true;
        } else if (error.getCode() == 502) {
            // The maintenance fragment needs an AppCompatActivity's fragment manager, so any other
            // context gets a long toast instead.
            if (context instanceof AppCompatActivity) {
                MaintenanceFragment fragment = MaintenanceFragment.newInstance();
                fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "Server under maintenance page");
            } else {

                new ToastHelper(context).showLongToast("Server under maintenance. Please try after some time.");
            }
            return true;
        }
        else if ("AX_ERR_99".equals(error.getErrorCode())) {
            ErrorDialogs.showSubscriptionExpiredDialog(context, error.getTitle(),callback);
            return true;
        }
        return false;
    }

    /**
     * Handles & displays request errors without a callback.
     *
     * @return true if the error was handled
     */
    public static boolean handleError(ApiException error, Context context) {
        return handleErrorWithListener(error, context, null);
    }
}
