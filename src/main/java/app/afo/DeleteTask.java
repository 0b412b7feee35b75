package app.afo;

import android.app.Activity;

import java.util.Objects;

import app.util.ToastHelper;

class DeleteTask implements Runnable {

    final DeleteConfirmListener confirmListener;
    final ToastHelper toast;

    DeleteTask(DeleteConfirmListener confirmListener, ToastHelper toast) {
        this.confirmListener = confirmListener;
        this.toast = toast;
    }

    @Override
    public void run() {
        // Removes the records from the database, then updates the list on the UI thread
        confirmListener.selectionCallback.fragment.removeItemsLocally(confirmListener.items);
        // getActivity() must still return an activity after the delete; requireNonNull throws if it is gone,
        // and the list is then left unchanged.
        Activity activity = confirmListener.selectionCallback.fragment.getActivity();
        Objects.requireNonNull(activity);
        activity.runOnUiThread(new DeleteFinishRunnable(this));
    }
}
