package host;

import android.content.Intent;

/**
 * What the host of a TaskListFragment tells the list: results, search changes, refresh and
 * clearing the selection.
 */
public interface HostListener {

    void onResult(int resultCode, Intent data);

    void onSearchTextChanged(String input);

    void onRefreshRequested();

    void onClearSelection();

    boolean hasTasks();
}
