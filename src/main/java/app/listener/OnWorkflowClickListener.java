package app.listener;

/**
 * Told which step of a workflow instance was clicked.
 */
public interface OnWorkflowClickListener {
    void onWorkflowClick(int position);
}
