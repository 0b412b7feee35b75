package app.listeners;

import app.model.TaskItem;

/**
 * The workflow screen, told that a step's task was saved with a new status ("DRAFT", "DONE").
 */
public interface WorkflowCallback {
    void onTaskStatusChanged(TaskItem task, String status);
}
