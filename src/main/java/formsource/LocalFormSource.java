/*
 * Reads forms from the local DataStore. Each call opens a DataStore, calls useHelper, runs its
 * lookups, then calls reset before returning.
 */
package formsource;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.Collections;
import java.util.List;

import app.db2.DataStore;
import app.model.FormField;
import app.model.FormRecord;
import paging.RetryPolicy;
import app.form.Coordinates;
import taskorder.PointDistanceComparator;

public class LocalFormSource implements FormSource {

    @Override
    public FormRecord fetchForm(String afoGUID, String authToken) {
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        // The record comes back exactly as findItemByName returns it.
        FormRecord savedFormRecord = dataStore.findItemByName(afoGUID);
        dataStore.reset();
        return savedFormRecord;
    }

    @Override
    public List<FormRecord> searchForms(String searchQuery, long afid, Coordinates coordinates,
                                        RetryPolicy retryPolicy, String authToken) {

        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        // The task found by afid supplies the form app id and the field id. Records of that app
        // with status "SAVED" are then matched against searchQuery on that field.
        FormField formField = dataStore.findTaskByValue(afid);
        List<FormRecord> localRecords = dataStore.findItems(formField.getFormAppId(),
                "SAVED", formField.getFieldId(), searchQuery);
        dataStore.reset();
        // Sorts the result list in place with PointDistanceComparator before returning it.
        Collections.sort(localRecords,new PointDistanceComparator());
        return localRecords;
    }
}
