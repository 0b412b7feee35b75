/*
 * Task entry with an assignee; a non-null assignee adds "assigned to" text to the TASK_ASSIGNED
 * owner.
 */
package app.dorsatia;

public class TaskAssignedLogEntry extends TaskLogEntry {
    private String assigneeName;

    public TaskAssignedLogEntry() {
        super();
    }

    public String getAssigneeName() {
        return assigneeName;
    }

    public void setAssigneeName(String assigneeName) {
        this.assigneeName = assigneeName;
    }
}
