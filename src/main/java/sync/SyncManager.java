/*
 * Keeps the jobs it started by key and runs each one as a SyncTask on TaskExecutor. It stops a job
 * by setting its done flag, so the task's polling loop ends on its next run. Jobs stay in the map
 * after they finish or are cancelled.
 */
package sync;

import java.util.HashMap;
import java.util.Map;

import app.download.DownloadHelper;
import app.request.TaskExecutor;

public class SyncManager {
    private Map<String, SyncJob> jobs = new HashMap<>();
    private SyncTask.SyncListener listener;


    public void start(final String key, final SyncJob job) {
        jobs.put(key, job);
        // The listener is captured when the task is created, so setListener must be called before
        // start for callbacks to arrive.
        final SyncTask task = new SyncTask(key, job, listener);
        TaskExecutor.getInstance().submit(task);
    }

    /**
     * Removes the job's downloads as well as marking it done; an unknown key does nothing.
     */
    public void cancel(String key) {
        final SyncJob job = jobs.get(key);
        if(job != null) {
            DownloadHelper.removeDownloads(job.getKeys());
            job.setDone(true);
        }
    }

    /**
     * Only marks jobs done; unlike cancel, it leaves their downloads in place.
     */
    public void cancelAll() {
        for (Map.Entry<String, SyncJob> entry : jobs.entrySet()) {
            entry.getValue().setDone(true);
        }
    }

    public void setListener(SyncTask.SyncListener l) {
        listener = l;
    }

}
