/*
 * Loads a task for an assigned-task notification off the main thread and reports the outcome on
 * it. loadTask wraps createTask in a Callable and submits it to a single-thread executor, so loads
 * run one at a time in submit order. runTask calls the task and wraps the ReportData, or any
 * Throwable, in a Result. It then posts the callback through a main-looper Handler. createTask
 * parses the notification's tracking id, searches the default repository with coordinates from
 * stored location preferences, and saves the returned links to DataStore.
 */
package app.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.db2.DataStore;
import app.form.Coordinates;
import app.logging.Logger;
import app.model.ReportData;
import app.notifications.AssignedTaskNotification;
import app.prefs.LocationPrefs;
import paging.RetryPolicy;
import app.util.ValueCallback;
import taskrepo.TaskRepositoryProvider;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {

    private final TaskRepositoryProvider taskEngine;

    private final ExecutorService executor;

    private final Handler handler;

    private final Context context;

    public TaskRunner(Context context) {
        this.taskEngine = new TaskRepositoryProvider();
        this.executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so both result and error callbacks run on the main thread
        // whatever thread the executor uses.
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Catches Throwable, so any failure inside createTask reaches the callback as Result.failure
     * rather than ending the executor task silently. A non-numeric tracking id from parseInt is
     * one example.
     */
    private void runTask(Callable task, ValueCallback<Result<ReportData>> callback) {
        try {
            Result<ReportData> result = Result.success((ReportData) task.call());
            handler.post(() -> deliverResult(callback, result));
        } catch (Throwable e) {
            Logger.errorWithThrowable("TaskService", "Unable to load taks", e);
            handler.post(() -> deliverError(callback, e));
        }
    }

    private ReportData createTask(AssignedTaskNotification notif) {
        int foid = Integer.parseInt(notif.getTrackingFoid());
        Coordinates coordinates = new Coordinates();
        LocationPrefs locationPrefs = new LocationPrefs(context);
        coordinates.setLatitude(locationPrefs.getLatitude());
        coordinates.setLongitude(locationPrefs.getLongitude());
        ReportData reportData = taskEngine.defaultRepository()
                .searchTasks(
                        "",
                        "f",
                        foid,
                        coordinates,
                        new RetryPolicy(),
                        UUID.randomUUID().toString()
                );

        final DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        // Task counts are cleared before the links are saved. If saveEntries throws, the counts
        // stay cleared and the error goes to the callback through runTask.
        dataStore.clearTaskCounts();
        dataStore.saveEntries(reportData.getLinks());
        return reportData;
    }

    private void submitTask(Callable<ReportData> task, ValueCallback<Result<ReportData>> callback) {
        executor.submit(
                () -> runTask(task, callback)
        );
    }

    private static void deliverResult(ValueCallback<Result<ReportData>> callback, Result<ReportData> result) {
        callback.accept(result);
    }

    private static void deliverError(ValueCallback<Result<ReportData>> callback, Throwable e) {
        callback.accept(Result.failure(e));
    }

    public void loadTask(AssignedTaskNotification notif, ValueCallback<Result<ReportData>> callback) {
        // The notification is captured in the lambda, so createTask runs later on the executor
        // thread, not on the calling thread.
        submitTask(() -> createTask(notif), callback);
    }
}
