/*
 * Answers task queries from the on-device DataStore instead of the network. Results are sorted by
 * distance from the stored location through TaskDistanceComparator. Every query opens a DataStore,
 * calls useHelper before querying and reset afterwards. The calls for assigning or releasing a
 * task always fail here with a 503 ApiException.
 */
package taskrepo;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.api.ApiException;
import app.api.ErrorFactory;
import app.db2.DataStore;
import app.form.Coordinates;
import app.model.Record;
import app.model.ReportData;
import app.model.WorkOrder;

import paging.RetryPolicy;

import taskorder.TaskDistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class LocalTaskRepository
    implements
      TaskRepository {

    @Override
    public ReportData searchTasks(String keyword, String type, long listname, Coordinates centroid,
            RetryPolicy page, String token) {
        ReportData tasks = new ReportData();

        DataStore db = new DataStore(Axonator.getContext());
        db.useHelper();
        // Narrowing the long list id to int keeps only its low 32 bits, so ids beyond the int
        // range wrap around.
        ArrayList<Record> records = db.getRecords((int) listname, keyword);
        // The returned list is sorted in place, by distance from the position saved in
        // LocationPrefs.
        Collections.sort(records, new TaskDistanceComparator());
        db.reset();

        tasks.setRecords(records);

        return tasks;
    }

    @Override
    public ReportData searchTasksCached(String keyword, String type, long listname,
            Coordinates centroid, RetryPolicy page, String token) {
        ReportData tasks = new ReportData();

        DataStore db = new DataStore(Axonator.getContext());
        db.useHelper();
        // Same query and ordering as searchTasks; here the records are attached before reset
        // instead of after it.
        ArrayList<Record> records = db.getRecords((int) listname, keyword);
        Collections.sort(records, new TaskDistanceComparator());
        tasks.setRecords(records);
        db.reset();

        return tasks;
    }

    /**
     * Finds task details for record existing in database
     * 
     * @param wfiId
     * @param token
     * @return workorder object contains details of task
     */
    @Override
    public WorkOrder getTaskDetails(String wfiId, String token) {
        DataStore db = null;
        // Any failure while opening or querying the store goes to ErrorFactory.throwNetworkError.
        // The finally block resets the store whether or not the lookup succeeded.
        try {
            db = new DataStore(Axonator.getContext());
            db.useHelper();
            return db.findRecord(wfiId);
        } catch (Exception e) {
            ErrorFactory.throwNetworkError(e);
        } finally {
            if (db != null) {
                db.reset();
            }
        }

        // Reached only if throwNetworkError returns instead of throwing.
        return null;
    }

    /**
     * Always throws an ApiException with code 503 and an alert title. Lombok's SneakyThrows lets
     * it propagate even though the interface method declares no checked exception.
     */
    @Override
    @SneakyThrows
    public WorkOrder getTaskSummary(String wfiId, String token) {
        ApiException e = new ApiException();
        e.setCode(503);
        e.setTitle("Alert");
        e.setDetailMessage("No internet connection, Please turn on internet connection to assign task.");
        throw e;
    }

    /**
     * Likewise always throws a 503 ApiException, with a message about releasing the task.
     */
    @Override
    @SneakyThrows
    public JSONObject fetchTaskJson(String wfiId, String token) {
        ApiException e = new ApiException();
        e.setCode(503);
        e.setTitle("Alert");
        e.setDetailMessage("No internet connection, Please turn on internet connection to release task.");
        throw e;
    }

    public List<Record> listTasksInRange(String keyword, String type, long listId, long size,
            Coordinates centroid, RetryPolicy page, String token) {
        DataStore db = new DataStore(Axonator.getContext());
        db.useHelper();
        // Unlike the other queries, this calls getRecordsAlt and passes size, not a list id,
        // narrowed to int.
        ArrayList<Record> records = db.getRecordsAlt((int) size, keyword);
        Collections.sort(records, new TaskDistanceComparator());
        db.reset();

        return records;
    }

    public List<Record> listNearbyTasks(String keyword, String type, long listname,
            Coordinates centroid, RetryPolicy page, String token) {
        DataStore db = new DataStore(Axonator.getContext());
        db.useHelper();
        ArrayList<Record> records = db.getRecords((int) listname, keyword);
        Collections.sort(records, new TaskDistanceComparator());
        db.reset();

        return records;
    }

}
