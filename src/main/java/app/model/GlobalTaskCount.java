/*
 * Holds a task count for one combination of app, form and asset form. save writes it through
 * DataStore, using the global context from Axonator, so it takes no Context argument.
 */
package app.model;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.db2.DataStore;

public class GlobalTaskCount {

    private int appId;
    private int form_id;
    private int assetFormId;
    private int taskCount;



    /**
     * Needs Axonator's context to be ready. If updateLevel throws, reset is not reached.
     */
    public void save() {
        DataStore ds = new DataStore(Axonator.getContext());
        ds.useHelper();
        ds.updateLevel(this);
        ds.reset();
    }

    public int getAppId() {
        return appId;
    }

    public int getAssetFormId() {
        return assetFormId;
    }

    public int getFormId() {
        return form_id;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setAssetFormId(int assetFormId) {
        this.assetFormId = assetFormId;
    }

    public void setFormId(int form_id) {
        this.form_id = form_id;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    @Override
    public String toString() {
        // Prints the raw field name form_id, not the getter name getFormId.
        return "GlobalTaskCount{appId=" + appId + ", form_id=" + form_id + ", assetFormId=" + assetFormId + ", taskCount=" + taskCount + '}';
    }
}
