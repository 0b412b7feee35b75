package app.listeners;

import app.model.FormRecord;

/**
 * A screen that holds a form record (the asset of a workflow instance) for the steps it shows.
 */
public interface FormRecordProvider {
    FormRecord getFormRecord();
}
