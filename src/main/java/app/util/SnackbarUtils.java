package app.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbars for states the user has to notice or act on (connecting, refresh offered, a missing
 * file): they stay until dismissed or replaced. The caller adds any action and shows it.
 */
public class SnackbarUtils {

    public static Snackbar make(View view, int messageResId) {
        return Snackbar.make(view, messageResId, Snackbar.LENGTH_INDEFINITE);
    }
}
