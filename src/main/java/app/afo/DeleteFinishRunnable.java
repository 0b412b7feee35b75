/*
 * Runs on the UI thread once `DeleteTask` has removed the selected records from storage. It brings
 * the fragment's list in line, shows the deleted count, refreshes the host and ends selection
 * mode.
 */
package app.afo;

import java.util.List;

import app.input.Record;

class DeleteFinishRunnable implements Runnable {

    final DeleteTask task;

    DeleteFinishRunnable(DeleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Draft and done records are removed from the list directly, anything else reloads it
        boolean forceSync = false;
        // DRAFT and DONE rows are removed one by one. At the first record with another or null
        // status the loop stops and the whole list reloads instead. For example, [DRAFT, SAVED,
        // DONE] removes the draft, then reloads.
        for (Record item : (List<Record>) task.confirmListener.items) {
            if (item.getCoverUrl() != null) {
                if (item.getCoverUrl().equals("DRAFT") || item.getCoverUrl().equals("DONE")) {
                    task.confirmListener.selectionCallback.fragment.items.remove(item);
                    continue;
                }
            }
            forceSync = true;
            break;
        }
        AssetListFragment fragment = task.confirmListener.selectionCallback.fragment;
        if (forceSync) {
            fragment.loadAssets(fragment.host.getAssetKey());
        } else {
            fragment.adapter.notifyDataSetChanged();
        }


        task.toast.showShortToast(task.confirmListener.items.size() + " record(s) deleted");
        fragment.host.refreshData();
        fragment.actionMode.finish();
    }
}
