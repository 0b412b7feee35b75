/*
 * Handles OK on the delete confirmation. It shows a toast with the number of records, then submits
 * a `DeleteTask` to `TaskExecutor` so that database and file removal run off the UI thread. The
 * selection callback and the selected records kept here are read later by `DeleteTask` and
 * `DeleteFinishRunnable`.
 */
package app.afo;

import android.content.DialogInterface;

import java.util.List;

import app.request.TaskExecutor;
import app.util.ToastHelper;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteSelectionCallback selectionCallback;
    /**
     * Selected records, raw-typed; `DeleteFinishRunnable` casts them to `List<Record>`.
     */
    final List items;

    DeleteConfirmListener(DeleteSelectionCallback selectionCallback, List items) {
        this.selectionCallback = selectionCallback;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Deletes the selected records in the background
        ToastHelper toast = new ToastHelper(selectionCallback.fragment.getContext());
        toast.showShortToast("Deleting " + items.size() + " record(s) in background");
        TaskExecutor.getInstance().submit(new DeleteTask(this, toast));
    }
}
