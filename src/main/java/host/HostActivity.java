package host;

import app.model.AppSettings;
import app.model.FormField;

/**
 * The activity that shows a TaskListFragment: it owns the search text, the workflow whose tasks
 * are listed and its task-list settings, and the tab counts.
 */
public interface HostActivity {

    String getSearchText();

    /** The workflow's settings; getTaskListSetting() is the search mode. */
    AppSettings getSearchConfig();

    /** The workflow whose tasks are listed. */
    FormField getSelectedWorkOrder();

    /** The form of the current tab; its type "T" lists the team's tasks. */
    FormField getCurrentForm();

    /** The search text of the task opened last, for the search_and_last_used_task mode. */
    String getLastUsedTask();

    /** The key the task list registers its listener under. */
    int getCallbackKey();

    void registerCallback(HostListener listener, int key);

    void notifyListChanged();

    /** A file job failed for lack of storage permission. */
    void reportFileError();

    void onDeleted();

    void refreshTabs();
}
