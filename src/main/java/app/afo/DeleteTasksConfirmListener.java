/*
 * Handles the confirm button of a delete dialog by showing a toast with the record count and
 * handing the deletion to the shared TaskExecutor to run in the background.
 */
package app.afo;

import android.content.DialogInterface;

import java.util.List;

import app.input.ReportData;
import app.request.TaskExecutor;
import app.util.ToastHelper;

class DeleteTasksConfirmListener implements DialogInterface.OnClickListener {
    final DeleteTasksAction action;
    final List<ReportData> items;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ToastHelper toastHelper = new ToastHelper(action.fragment.getContext());
        toastHelper.showShortToast("Deleting " + items.size() + " record(s) in background");
        // The runnable receives this listener, so it reaches action and items through it, and it
        // shares the same toast helper.
        TaskExecutor.getInstance().submit(new DeleteRunnable(
                DeleteTasksConfirmListener.this, toastHelper));
    }

    DeleteTasksConfirmListener(DeleteTasksAction action, List<ReportData> items) {
        this.action = action;
        this.items = items;
    }
}
