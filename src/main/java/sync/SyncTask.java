/*
 * Polls the downloads of one SyncJob and reports their progress to a SyncListener. The constructor
 * makes sure each name is downloaded and resolves the names to download ids. Each run syncs once
 * and, until the job is done, resubmits itself to TaskExecutor after 2000 ms through a main-thread
 * Handler. Listener callbacks are posted to the main thread, and only when a listener is set.
 */
package sync;

import android.app.DownloadManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.download.DownloadHelper;
import app.download.DownloadInfo;
import app.request.TaskExecutor;

public class SyncTask implements Runnable {
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected String key;
    protected SyncJob job;
    /**
     * Download ids in the map's iteration order; these are what sync queries.
     */
    protected long[] values;
    protected SyncListener listener;
    /**
     * Ids already reported as saved or failed, so repeated polls notify each finished download
     * only once.
     */
    private final Set<Long> reported = new HashSet<>();

    public SyncTask(final String k, final SyncJob j, final SyncListener l) {
        this.key = k;
        this.job = j;
        this.listener = l;

        DownloadHelper.ensureAllDownloaded(job.getKeys());
        final Map<String, Long> ids = DownloadHelper.getIdsByName(job.getKeys());
        this.job.setValues(ids);
        values = new long[job.getValues().size()];
        int i = 0;
        for (Map.Entry<String, Long> entry : ids.entrySet()) {
            values[i] = entry.getValue();
            i++;
        }
    }

    /**
     * Runs on the main thread. The sync counts as finished when the summed progress equals 100 per
     * download. Example: 3 downloads summing to 300 call onFinished and mark the job done; 250
     * calls onSyncProgress.
     */
    private void notifyProgress(int progress, String status, int downloaded, int failed) {
        if(progress == job.getValues().size() * 100) {
            listener.onFinished(status);
            job.setDone(true);
        } else {
            listener.onSyncProgress(status, progress, downloaded, failed);
        }
    }

    private void submit() {
        TaskExecutor.getInstance().submit(this);
    }

    private void postSuccess(String name, DownloadInfo info) {
        if(listener != null)
            handler.post(() -> notifySaved(name, info));
    }

    private void postError(String name, DownloadInfo info) {
        if(listener != null) {
            handler.post(() -> notifyFailed(name, info));
        }
    }

    private void postProgress(String name, int progress, int success, int error) {
        if(listener != null) {
            handler.post(() -> notifyProgress(progress, name, success, error));
        }
    }

    protected void sync() {
        job.setValues(job.getValues());
        int progress = 0;
        int downloaded = 0;
        int failed = 0;
        // Progress is summed over every download each poll.
        final Map<Long, DownloadInfo> infoMap = DownloadHelper.getDownloadInfos(values);
        for (Map.Entry<Long, DownloadInfo> entry : infoMap.entrySet()) {
            final DownloadInfo info = entry.getValue();
            progress += info.progress;
            // A finished download is reported once as saved and a failed one once as failed;
            // pending and running downloads count only towards the progress.
            if (info.status == DownloadManager.STATUS_SUCCESSFUL) {
                downloaded++;
                if (reported.add(entry.getKey()))
                    postSuccess(key, info);
            } else if (info.status == DownloadManager.STATUS_FAILED) {
                failed++;
                if (reported.add(entry.getKey()))
                    postError(key, info);
            }
        }
        postProgress(key, progress, downloaded, failed);
    }

    @Override
    public void run() {
        // Only Error is caught, so an exception from sync leaves run before the next poll is
        // scheduled. With null values, polling continues without syncing.
        if (!job.isDone()) {
            if (job.getValues() != null)
                try {
                    sync();
                } catch (Error e) {
                    e.printStackTrace();
                }
            handler.postDelayed(this::submit, 2000);
        }
    }

    /**
     * The task key is passed as refId and the download's title as recordId.
     */
    private void notifySaved(final String refId, final DownloadInfo info) {
        listener.onRecordSaved(refId, info.title, info);
    }

    private void notifyFailed(final String refId, final DownloadInfo info) {
        listener.onRecordFailed(refId, info.title, info);
    }


    /**
     * Callbacks are made on the main thread. onRecordSaved and onRecordFailed fire once per
     * download id. onFinished fires when summed progress reaches 100 per download; until then
     * onSyncProgress fires on each poll.
     */
    public interface SyncListener {
        void onSyncProgress(String refId, int progress, int success, int error);

        void onFinished(String refId);

        void onRecordSaved(String refId, String recordId, DownloadInfo info);

        void onRecordFailed(String refId, String recordId, DownloadInfo info);
    }
}
