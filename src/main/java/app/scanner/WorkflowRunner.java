/*
 * Resolves a JSON identifier to a stored task and opens it, reporting the outcome through a
 * WorkflowCallback. runWorkflow keeps the activity, parses the identifier, and looks the task up
 * either by "workflowId" through loadWorkflow or by "workflow" name through loadWorkflows. A found
 * task with a field pointer of zero or less has its form summary loaded by loadTask and is opened
 * through ReferenceManager. Each load creates its own DataStore on the stored activity, calling
 * useHelper before the query and reset after it.
 */
package app.scanner;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.db2.DataStore;
import app.model.FormField;
import app.model.FormSummary;
import app.util.AppUtils2;
import app.util.ReferenceManager;

/**
 *
 * Runs a workflow
 */
public class WorkflowRunner {


    /**
     * Set by runWorkflow; the public load methods build their DataStore on whatever activity the
     * last runWorkflow call stored.
     */
    private Activity activity;

    public interface WorkflowCallback {
        void onAccepted();

        void onRejected();

        void onAmbiguous();
    }


    private ArrayList<FormField> loadWorkflows(String name) {
        ArrayList<FormField> tasks;
        DataStore dataStore = new DataStore(activity);
        dataStore.useHelper();
        tasks = dataStore.findTasksByName(name);
        dataStore.reset();

        return tasks;

    }

    public FormSummary loadTask(int id) {
        FormSummary summary;

        DataStore dataStore = new DataStore(activity);
        dataStore.useHelper();
        summary = dataStore.findForm(id);
        dataStore.reset();

        return summary;
    }

    public FormField loadWorkflow(int id) {

        FormField field;

        DataStore dataStore = new DataStore(activity);
        dataStore.useHelper();
        field = dataStore.findTaskByValue(id);
        dataStore.reset();

        return field;
    }

    public static WorkflowRunner newInstance() {

        return new WorkflowRunner();
    }

    public void runWorkflow(Activity activity, String identifier, WorkflowCallback callback) {

        this.activity = activity;


        ArrayList<FormField> tasks ;

        // An identifier that is not a JSON object, such as a bare name or a JSON array, is
        // rejected before parsing.
        if (!AppUtils2.isJsonObject(identifier)) {
             if (callback != null) {
                 callback.onRejected();
            }
            return;
        }

        try {

            FormField formField;
            FormSummary summary;
            JSONObject json = new JSONObject(identifier);

            // "workflowId" is checked first, so an object with both keys is looked up by id;
            // optInt gives 0 when the value is missing or not a number.
            if (json.has("workflowId")) {

                formField = loadWorkflow(json.optInt("workflowId"));

                if (formField != null) {

                    // Only a field pointer of 0 or less opens the task, and onAccepted runs after
                    // openTask returns.
                    if (formField.getFieldPointer() <= 0) {
                        summary = loadTask(formField.getFormAppId());
                        ReferenceManager.getInstance().openTask(activity, summary, formField);

                        if (callback != null) {
                            callback.onAccepted();
                        }
                    } else {
                        if (callback != null) {
                            callback.onRejected();
                        }
                    }

                } else {
                    if (callback != null) {
                        callback.onRejected();
                    }
                }

            } else if (json.has("workflow")) {

                tasks = loadWorkflows(json.optString("workflow"));

                // Zero matches also report ambiguous. As with "workflowId", a single match opens
                // only when its field pointer is zero or negative; otherwise it is rejected.
                if (tasks.size() == 1) {

                    formField = tasks.get(0);
                    if (formField.getFieldPointer() <= 0) {
                        summary = loadTask(formField.getFormAppId());
                        ReferenceManager.getInstance().openTask(activity, summary, formField);
                        if (callback != null) {
                            callback.onAccepted();
                        }
                    } else if (callback != null) {
                        callback.onRejected();
                    }
                } else {
                    if (callback != null) {
                        callback.onAmbiguous();
                    }
                }

            }

        } catch (JSONException e) {
            // The failure is only printed and the callback gets no call, just as when the object
            // has neither key.
            e.printStackTrace();
        }


    }
}
