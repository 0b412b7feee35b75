/*
 * Performs a confirmed deletion: removes each selected task's stored data, then posts
 * DeleteFinishedRunnable to the UI thread to refresh the list.
 */
package app.afo;

import android.app.Activity;

import java.util.Objects;

import app.util.ToastHelper;

class DeleteRunnable implements Runnable {
    final DeleteTasksConfirmListener confirmListener;
    final ToastHelper toast;


    @Override
    public void run() {
        confirmListener.action.fragment.removeTaskFiles(confirmListener.items);
        Activity activity = confirmListener.action.fragment.getActivity();
        // A detached fragment has no activity, so this throws and the refresh step never runs.
        Objects.requireNonNull(activity);
        activity.runOnUiThread(new DeleteFinishedRunnable(DeleteRunnable.this));
    }

    DeleteRunnable(DeleteTasksConfirmListener confirmListener, ToastHelper toast) {
        this.confirmListener = confirmListener;
        this.toast = toast;
    }
}
