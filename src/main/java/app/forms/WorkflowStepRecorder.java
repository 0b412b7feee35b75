/*
 * Callback that receives the id of each form whose caching has finished.
 */
package app.forms;

import java.io.Serializable;

public interface WorkflowStepRecorder extends Serializable {
    void onFormCached(long formId);
}
