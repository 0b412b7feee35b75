package app.callback;

import android.app.Dialog;

/**
 * Told when an error dialog shown by ErrorHandler has been closed, so the caller can go on (for
 * example show its own message) once the user has read it.
 */
public interface ErrorCallback {
    void onDialogClosed(Dialog dialog);
}
