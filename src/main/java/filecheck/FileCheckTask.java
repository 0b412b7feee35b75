/*
 * Counts how many names in an app's file list exist in the storage directory. It then reports the
 * total, found and missing counts to a listener on the main thread. checkFiles does the counting.
 * postProgress posts to the main looper, and there notifyProgress calls the listener. Nothing is
 * reported when no listener was given.
 */
package filecheck;

import android.os.Handler;
import android.os.Looper;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.download.DownloadHelper;

public class FileCheckTask implements Runnable {

    protected String appId;
    protected AppFileList fileList;

    protected ProgressListener listener;

    /**
     * Tied to the main looper, so callbacks run on the UI thread whichever thread runs the task.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public interface ProgressListener {
        void onProgress(String appId, int total, int downloaded, int missing);
    }

    public FileCheckTask(String appId, AppFileList fileList, ProgressListener listener) {
        this.appId = appId;
        this.fileList = fileList;
        this.listener = listener;
    }


    @Override
    public void run() {
        // Only Error is caught here; exceptions from checkFiles propagate out of run.
        try {
            checkFiles();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    private void postProgress(String appId, int total, int downloaded, int missing) {
        if (listener != null) {
            handler.post(() -> notifyProgress(appId, total, downloaded, missing));
        }
    }

    protected void checkFiles() {
        final String dir = Axonator.getStorageDirectory();
        int downloaded = 0;
        int missing = 0;
        for (String item : fileList.getFiles()) {
            if (DownloadHelper.isFileInDirectory(dir, item)) {
                downloaded++;
            } else {
                missing++;
            }
        }
        // total is the list size, so it always equals downloaded plus missing. For example, three
        // names with one absent give 3, 2, 1.
        postProgress(appId, fileList.getFiles().size(), downloaded, missing);
    }

    private void notifyProgress(String appId, int total, int downloaded, int missing) {
        listener.onProgress(appId, total, downloaded, missing);
    }
}
