package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import app.api.ApiException;

/**
 * Plain message, error and confirm dialogs. Each is shown at once; the ones returning the dialog
 * let the caller change its cancel behaviour afterwards.
 */
public class DialogUtils {

    /**
     * The exception's title and message with one button. A null listener makes the button only
     * close the dialog.
     */
    public static Dialog showErrorDialog(Context context, ApiException error, String positiveButtonText,
                                         DialogInterface.OnClickListener onPositiveClickListener) {
        return new AlertDialog.Builder(context)
                .setTitle(error.getTitle())
                .setMessage(error.getMessage())
                .setPositiveButton(positiveButtonText, onPositiveClickListener)
                .show();
    }

    /**
     * A message with one button that only closes it. When isCancelable is false, back and outside
     * taps do not close it.
     */
    public static void showMessage(Context context, String title, String message, String positiveButtonText,
                                   boolean isCancelable) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(positiveButtonText, null)
                .show();
        dialog.setCanceledOnTouchOutside(isCancelable);
    }

    /**
     * Two buttons with their own listeners; a null listener only closes the dialog.
     */
    public static Dialog showConfirmDialog(Context context, String title, String message,
                                           String positiveButtonText, String negativeButtonText,
                                           boolean isCancelable,
                                           DialogInterface.OnClickListener onPositiveClickListener,
                                           DialogInterface.OnClickListener onNegativeClickListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(positiveButtonText, onPositiveClickListener)
                .setNegativeButton(negativeButtonText, onNegativeClickListener)
                .show();
    }
}
