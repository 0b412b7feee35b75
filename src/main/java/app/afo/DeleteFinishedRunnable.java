/*
 * Finishes a task deletion on the UI thread: reloads the list with the host's search text, toasts
 * how many records were removed, tells the host, then ends selection mode.
 */
package app.afo;

class DeleteFinishedRunnable implements Runnable {
    final DeleteRunnable runnable;

    @Override
    public void run() {
        TaskListFragment fragment1 = runnable.confirmListener.action.fragment;
        fragment1.refreshTasks(fragment1.host.getSearchText());
        runnable.toast.showShortToast(runnable.confirmListener.items.size() + " record(s) deleted");
        fragment1.host.onDeleted();
        fragment1.selectionMode.finish();
    }

    DeleteFinishedRunnable(DeleteRunnable runnable) {
        this.runnable = runnable;
    }
}
