/*
 * Static helpers that add up badge and task counts from the local DataStore, plus a sync that
 * refreshes the stored per-app task counts. Each helper follows the same sequence: create a
 * DataStore, call useHelper(), query, then reset(). Methods that receive a store instead use the
 * caller's store. startSync() cancels any earlier request held in the shared syncRequest. Its
 * response is written in process(), after which a badge-update broadcast is posted on the main
 * thread.
 */
package app.db2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiException;
import app.form.Coordinates;
import app.model.FormField;
import app.model.GlobalTaskCount;
import app.model.Notification;
import app.model.ReportData;
import app.request.CancelRequest;
import app.request.TaskCallback;
import paging.RetryPolicy;
import taskapi.SyncRequestBuilder;

public class SyncUtils {

    /**
     * Holds the most recent sync request, so that the next startSync() can cancel it before
     * issuing a new one.
     */
    static CancelRequest syncRequest;

    /**
     * Returns the record count stored in the database.
     *
     * @return int
     */
    public static int countAllBadges(Context context) {
        // Each call uses its own store and resets it before returning.
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        int badgeCount = dataStore.getRecordCount();
        dataStore.reset();
        return badgeCount;
    }

    public static int getCountForApp(Context context, int appId) {
        Notification notification = new Notification();
        return notification.countForApp(context, appId);
    }

    /**
     * The total is the sum of four sources, e.g. 2 task counts + 1 form count + 0 from getHash + 3
     * notifications = 6. The caller's store must already have had useHelper() called, and it is
     * not reset here.
     */
    public static int getTotalCountForApp(Context context, int appId, DataStore dataStore) {
        int contextTaskCount = dataStore.countForTask(appId);
        int formTaskCount = dataStore.countForForm(appId);
        int taskCount = contextTaskCount + dataStore.getHash(appId) + SyncUtils.getCountForApp(context, appId) + formTaskCount;

        return taskCount;
    }

    /**
     *
     * @return map of app id to its total count
     */
    public static Map<Integer, Integer> getCountsForApps(Context context,List<Integer> appIds) {
        // One store serves every id and is reset once at the end. An empty list gives an empty
        // map, and a duplicate id simply overwrites its own entry.
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        Map<Integer, Integer> map=new HashMap<>();
        for(Integer appId:appIds){
            map.put(appId,getTotalCountForApp(context,appId,dataStore));
        }
        dataStore.reset();
        return map;
    }

    /**
     * Returns the count of forms with the given status.
     *
     * @param appId      app id
     * @param status     status of the form
     * @param instanceId
     * @return int
     */
    public static int countFormsByStatus(Context context, int appId, String status, int instanceId) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        int value = dataStore.getValueCount(appId, status, instanceId);
        dataStore.reset();
        return value;
    }


    public static int getBadgeCount(FormField formField, Context context) {
        int badgeCount = 0;

        int savedCount = getCompletedAndRejectedCount(context,formField);

        int todoCount = getTodoCount(context,formField);
        int syncNeededCount = getDraftFormCount(context, formField);
        int draftCount = getDraftCount( context,formField);
        int totalCount = syncNeededCount + draftCount + todoCount + savedCount;

        int formCount = getFormCount(context, formField);

        // The badge is the larger of the expected form count and the summed statuses: form count 5
        // with a total of 3 shows 5, while a total of 8 shows 8.
        int maxCount = Math.max(formCount, totalCount);

        int minCount = Math.min(formCount, totalCount);

        badgeCount = maxCount;

        return badgeCount;
    }


    public static int getCompletedAndRejectedCount(Context context,FormField formField) {
        return getDoneFormCount(context,formField) + getDoneCount(context,formField) + getRejectedCount(context, formField);
    }

    /**
     * The count comes from Notification rather than from the passed store, but the store is reset
     * here all the same, so the caller hands it over.
     */
    public static int getBadgeCountFromDb(Context context,DataStore dataStore) {
        Notification badge = new Notification();
        int badgeCount = badge.countAll(context);
        dataStore.reset();
        return badgeCount;
    }

    public static int getFormCount(Context context, FormField formField) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        // A field of type "A" is counted through getSequence(), and any other type through
        // getStatusValue(). A null field type throws a NullPointerException.
        int formCount = formField.getFieldType().equals("A") ? dataStore.getSequence(formField.getFieldId()) : dataStore.getStatusValue(formField.getFieldId());
        dataStore.reset();
        return formCount;
    }

    public static int getRejectedCount(Context context,FormField formField) {
        return countByStatus(context, formField, "REJECT");
    }

    /**
     * @return the larger of the pending count and the form count
     */
    public static int getPendingBadgeCount(FormField formField, Context context) {

        int savedCount = getDoneCount(context, formField);

        int todoCount = getTodoCount(context,formField);
        int draftCount = getDraftCount( context,formField);
        int totalCount = todoCount + draftCount + savedCount;

        int formCount = getFormCount(context, formField);
        int maxCount = Math.max(formCount, totalCount);

        int minCount = Math.min(formCount, totalCount);

        return maxCount;
    }

    public static int getDraftCount(Context context,FormField formField) {
        return countByStatus(context,formField, "DRAFT");
    }

    /**
     * Every call opens and resets its own store, so getBadgeCount() runs through several stores
     * one after another.
     */
    private static int countByStatus(Context context,FormField formField, String status) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        int counts = dataStore.countTasks(formField.getFormAppId(), status, formField.getFieldId());
        dataStore.reset();
        return counts;
    }

    public static int getDoneCount(Context context,FormField formField) {
        return countByStatus(context, formField, "DONE");
    }

    public static int getTodoCount(Context context,FormField formField) {
        return countByStatus(context, formField, "TODO");
    }

    public static int getDraftFormCount(Context context,FormField formField) {
        // The field id is passed as the instance id, alongside the form's app id.
        return countFormsByStatus(context, formField.getFormAppId(), "DRAFT", formField.getFieldId());
    }

    public static int getDoneFormCount(Context context,FormField formField) {
        return countFormsByStatus(context, formField.getFormAppId(), "DONE", formField.getFieldId());
    }

    /*
     *
     * Badge Count Difference
     */



    public static int getBadgeDifference(Context context,List<Integer> appIds) {
        int dbAppCount = countAllBadges(context);
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        int totalAppCount = 0;
        if (appIds != null && appIds.size() > 0) {
            for (int i = 0; i < appIds.size(); i++) {
                int context_int = appIds.get(i);
                int draftAppCount = dataStore.countForTask(context_int);
                totalAppCount += draftAppCount;
            }
        }
        dataStore.reset();
        int refCount = Math.max(dbAppCount, totalAppCount);
        return refCount - Math.min(dbAppCount, totalAppCount);
    }

    private static void broadcastSyncUpdate() {
        Intent intent = new Intent();
        // The extra tells receivers which kind of sync update this is.
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "syncUpdateBadges");
        broadcastIntent(intent);
    }

    private static void broadcastIntent(final Intent intent) {
        // Posting to the main looper sends the broadcast from the main thread, whatever thread the
        // caller runs on. The action is set inside the runnable, just before sending.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                intent.setAction("com.axonator.actions.SYNC_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(Axonator.getContext()).sendBroadcast(intent);
            }
        });
    }

    public static void startSync() {
        // Only one sync stays live: the earlier request is cancelled before a new one replaces it.
        if (syncRequest != null)
            syncRequest.cancel();

        Coordinates coordinates = new Coordinates();
        coordinates.setLatitude(0.0);
        coordinates.setLongitude(0.0);
        RetryPolicy retryPolicy = new RetryPolicy();
        // The retry counter starts at 0 and allows at most 10 retries. Each call gets a fresh
        // random request id.
        retryPolicy.retryCount = 0;
        retryPolicy.maxRetries = 10;
        final String reqId = UUID.randomUUID().toString();
        syncRequest = new SyncRequestBuilder().search(
                "",
                "a",
                0L,
                coordinates,
                retryPolicy,
                reqId,
                new TaskCallback<ReportData,ReportData,ApiException,ApiException>() {
                    @Override
                    public void onResult(ReportData result) {
                    }

                    @Override
                    public void onError(ApiException error) {
                    }

                    @Override
                    public ReportData process(ReportData reportData) {
                        DataStore dataStore = new DataStore(Axonator.getContext());
                        dataStore.useHelper();

                        //First clear the table. After that we add the values from the global count.
                        dataStore.clearTaskCounts();

                        List<ReportData.AppLink> app_links = reportData.getLinks();
                        for (int index = 0; index < reportData.getLinks().size(); index++) {
                            ReportData.AppLink app_link = app_links.get(index);
                            GlobalTaskCount taskCount = new GlobalTaskCount();
                            taskCount.setAppId(app_link.getAppId());
                            taskCount.setFormId(app_link.getFormId());
                            taskCount.setTaskCount(app_link.getOpenCount());
                            taskCount.setAssetFormId(app_link.getAssignedId());
                            taskCount.save();
                            System.out.println("Update task count in app sync: "+taskCount.toString());
                        }
                        dataStore.reset();
                        broadcastBadgeUpdate();
                        return reportData;
                    }

                    @Override
                    public ApiException mapError(ApiException error) {
                        return error;
                    }
                });
    }

    /**
     * Package-visible entry point that sends the same broadcast as broadcastSyncUpdate().
     */
    static void broadcastBadgeUpdate() {
        broadcastSyncUpdate();
    }


}
