package app.listeners;

/**
 * The workflow screen as its steps see it: open a step of the drawer, or drop the current task.
 */
public interface TaskActionListener {
    /**
     * Removes the selected task and closes the workflow screen.
     */
    void onTaskRemoved();

    /**
     * Opens step index: 0 is the asset form, n >= 1 the n-th task.
     */
    void showStep(int index);
}
