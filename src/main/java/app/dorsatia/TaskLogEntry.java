/*
 * Task log entry: DorsaTiaRepository picks the task log type from its status, and DorsaTiaFactory
 * builds the record owner from subject and task name.
 */
package app.dorsatia;

public class TaskLogEntry extends DorsaTiaBase{

    private String subjectName;
    private String taskName;
    private String status;

    public TaskLogEntry() {
        super();
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getStatus() {
        return status;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
