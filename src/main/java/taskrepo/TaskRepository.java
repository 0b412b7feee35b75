/*
 * Declares the task operations implemented by LocalTaskRepository and WebTaskRepository. These are
 * two keyword searches that return ReportData and three calls keyed by task id that return a
 * WorkOrder or raw JSON.
 */
package taskrepo;

import org.json.JSONObject;

import app.model.ReportData;
import app.model.WorkOrder;

import app.form.Coordinates;

import paging.RetryPolicy;

public interface TaskRepository {

    public ReportData searchTasks(String keyword, String type, long listname, Coordinates centroid,
            RetryPolicy page, String token);

    public ReportData searchTasksCached(String keyword, String type, long listname,
            Coordinates centroid, RetryPolicy page, String token);

    public WorkOrder getTaskSummary(String id, String token);

    public JSONObject fetchTaskJson(String id, String token);

    public WorkOrder getTaskDetails(String id, String token);
}
