/*
 * Records host log events and reads them back as JSON. Each log method builds an AppRecord with
 * DorsaTiaFactory, opens a DataStore, hands the record to getFormId and resets the store.
 * getLogEntries reads stored records with getLists(false), and toJsonArray turns such a list into
 * a JSON array. One shared instance is reached through getInstance.
 */
package app.dorsatia;

import android.content.Context;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.UserPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppRecord;

import app.logging.Logger;

import app.db2.DataStore;

public class DorsaTiaRepository {

    /**
     * Created lazily on the first getInstance call.
     */
    private static DorsaTiaRepository instance;
    private static final String TAG = "e";

    private DorsaTiaRepository() {
    }

    /**
     * Synchronized so two threads calling it first at the same time can't each create an instance.
     */
    public static synchronized DorsaTiaRepository getInstance() {
        if (instance == null)
            instance = new DorsaTiaRepository();
        return instance;
    }

    /**
     * The field mapping mirrors DorsaTiaFactory.buildLogEntry. A record that throws JSONException
     * is left out and the rest are still added.
     */
    public JSONArray toJsonArray(ArrayList<AppRecord> records) {
        JSONArray logs = new JSONArray();
        for(AppRecord record: records) {
            JSONObject log = new JSONObject();
            try {
                log.put("id", record.getAppName());
                log.put("title", record.getOwner());
                log.put("subtitle", record.getShareUrl());
                log.put("log_type", record.getCreatedBy());
                log.put("description", record.getCreatedAt());
                log.put("created_date", record.getTimestamp());
                log.put("form_id", record.getVersion());
                log.put("form_name", record.getVersionName());
                log.put("related_entity", record.getIcon());
                log.put("related_entity_type", record.getIconUrl());
                log.put("app_id", record.getFormCount());
                log.put("appversion", record.getLastSync());
                // subtitle and sub_type both carry shareUrl, which buildLogEntry sets to "user".
                log.put("sub_type", record.getShareUrl());
                log.put("account_id", record.getRank());
                log.put("app_version_status", record.getDescription());
                logs.put(log);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return logs;
    }

    /**
     * Returns an empty list without touching the database while UserPrefs reports that logs are
     * uploading; otherwise the DataStore is opened with useHelper and reset after the read.
     */
    public ArrayList<AppRecord> getLogEntries() {
        UserPrefs prefs = new UserPrefs(Axonator.getContext());
        if(prefs.isUploadingLogs()) return new ArrayList<>();
        DataStore datastore = new DataStore(Axonator.getContext());
        datastore.useHelper();
        ArrayList<AppRecord> records = datastore.getLists(false);
        datastore.reset();
        return records;
    }

    /**
     * The record is passed to getFormId between useHelper and reset; each log method repeats this
     * open, call, reset order.
     */
    public void logAppAdded(Context context, DorsaTiaBase logEntry) {
        // logEntry must be an AppLogEntry, since the APP_ADDED branch casts to it.
        AppRecord record = DorsaTiaFactory.buildLogEntry("APP_ADDED", logEntry);
        DataStore datastore = new DataStore(context);
        datastore.useHelper();
        datastore.getFormId(record);
        datastore.reset();
        Logger.debug(TAG, "APP_ADDED" + "Log entry in Local DB");
    }

    public void logAppUpdated(Context context, DorsaTiaBase logEntry) {
        // logEntry must be an AppLogEntry, since the APP_UPDATED branch casts to it.
        AppRecord record = DorsaTiaFactory.buildLogEntry("APP_UPDATED", logEntry);
        DataStore datastore = new DataStore(context);
        datastore.useHelper();
        datastore.getFormId(record);
        datastore.reset();
        Logger.debug(TAG, "APP_UPDATED" + "Log entry in Local DB");
    }

    public void logAssetCreated(Context context, DorsaTiaBase logEntry) {
        // logEntry must be an AssetLogEntry, since the ASSET_CREATED branch casts to it.
        AppRecord record = DorsaTiaFactory.buildLogEntry("ASSET_CREATED", logEntry);
        DataStore datastore = new DataStore(context);
        datastore.useHelper();
        datastore.getFormId(record);
        datastore.reset();
        Logger.debug(TAG, "ASSET_CREATED" + "Log entry in Local DB");
    }

    public void logTaskStatus(Context context, DorsaTiaBase logEntry) {
        TaskLogEntry tasklog = (TaskLogEntry) logEntry;
        String taskStatus = tasklog.getStatus();
        if(taskStatus.equals("REJECT")) {
            AppRecord record = DorsaTiaFactory.buildLogEntry("TASK_REJECTED", logEntry);
            DataStore datastore = new DataStore(context);
            datastore.useHelper();
            datastore.getFormId(record);
            datastore.reset();
            Logger.debug(TAG, "TASK_REJECTED" + "Log entry in Local DB");
        } else if (taskStatus.equals("TODO")) {
            AppRecord record = DorsaTiaFactory.buildLogEntry("TASK_ASSIGNED", logEntry);
            DataStore datastore = new DataStore(context);
            datastore.useHelper();
            datastore.getFormId(record);
            datastore.reset();
            Logger.debug(TAG, "TASK_ASSIGNED" + "Log entry in Local DB");
        } else {
            AppRecord record = DorsaTiaFactory.buildLogEntry("TASK_DONE", logEntry);
            DataStore datastore = new DataStore(context);
            datastore.useHelper();
            datastore.getFormId(record);
            datastore.reset();
            Logger.debug(TAG, "TASK_DONE" + "Log entry in Local DB");
        }
    }

}
