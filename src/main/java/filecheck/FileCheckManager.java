/*
 * Keeps each app's file list by app id and submits a FileCheckTask for it to the shared
 * TaskExecutor.
 */
package filecheck;

import java.util.HashMap;
import java.util.Map;

import app.request.TaskExecutor;

public class FileCheckManager {

    private Map<String, AppFileList> fileListsByApp = new HashMap<>();
    private FileCheckTask.ProgressListener listener;

    public void startCheck(String appId, AppFileList fileList) {
        // A second check for the same app id replaces the stored list.
        fileListsByApp.put(appId, fileList);
        // The task receives the listener set at this moment; setting a listener later does not
        // reach tasks already created.
        FileCheckTask task = new FileCheckTask(appId, fileList, listener);
        TaskExecutor.getInstance().submit(task);
    }

    public void setListener(FileCheckTask.ProgressListener listener) {
        this.listener = listener;
    }
}
