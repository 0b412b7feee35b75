/*
 * Contextual delete action: shows a confirmation dialog whose listener receives the chosen items
 * and this action, through which DeleteRunnable and DeleteFinishedRunnable reach the fragment.
 */
package app.afo;

import app.input.ReportData;

import com.zalretix.digitalclipboard.R;

import ui.list.ListActionModeCallback;

import java.util.List;

import app.util.ErrorDialogs;

class DeleteTasksAction extends ListActionModeCallback.ItemAction<ReportData> {
    final TaskListFragment fragment;

    @Override
    protected void execute(final List<ReportData> objects) {

        ErrorDialogs.showConfirmDialog(fragment.getActivity(),
                new DeleteTasksConfirmListener(this, objects),
                String.format(fragment.getString(R.string.dialog_message_delete_task_objects)));

    }

    DeleteTasksAction(TaskListFragment fragment) {
        this.fragment = fragment;
    }
}
