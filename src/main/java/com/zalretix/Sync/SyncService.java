/*
 * Runs application sync and data sync as a queued IntentService, one intent at a time on a worker
 * thread. onHandleIntent reads two boolean extras, registers a local query receiver, and runs
 * syncAppsPaginated and/or syncData. syncAppsPaginated calls syncApps once per page. syncData
 * sends assets and tasks through syncBatch, either in one request or in size-limited asset chunks.
 * Every stage posts a local status broadcast on the main thread and shows or stops a foreground
 * progress notification, and lastSyncStatus keeps the latest stage so query replies can report it.
 * assetIds and taskIds are shared between the worker thread and the query receiver, which runs on
 * the main thread, and are guarded by the service's monitor.
 */
package com.zalretix.Sync;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiException;
import app.api.ProgressListener;
import app.db2.DataStore;
import app.db2.SyncUtils;
import app.forms.FormCacheController;
import app.dorsatia.DorsaTiaBase;
import app.dorsatia.DorsaTiaRepository;
import app.listing.net.ListingFetcher;
import app.listing.net.ListingFetcherFactory;
import app.model.AppRecord;
import app.logging.Logger;
import sync2.DataSyncResponse;
import sync2.FormObject;
import sync2.SyncResponse;
import app.notifications.BaseNotification;
import app.prefs.SysPrefs;
import app.prefs.UserPrefs;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.TaskCallback;
import app.settings.Options;
import app.sync.DataSyncApi;
import app.sync.DataSyncFactory;
import app.sync.DataSyncHelper;
import app.sync3.NotifierSelector;
import app.sync3.SyncNotifier;
import app.util.AppUtils;
import app.util.ResourceFormatter;
import app.widget4.WidgetUtils;

import com.zalretix.Utilities.apiparser.parser.AppSyncResponseParser;
import com.zalretix.Utilities.apiparser.parser.DataSyncResponseParser;
import com.zalretix.Utilities.apiparser.parser.UserOrgJSONParser;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {
    /**
     * Every startForeground call uses this one id, so each new progress notification replaces the
     * one before it.
     */
    private int notificationId = 123;
    /**
     * Set by each notify method and read by replyLastSyncStatus; it stays null until the first
     * stage of a sync has been reported.
     */
    private String lastSyncStatus;
    /**
     * File paths for the single-request upload; only recomputed when there are at most 500 assets,
     * otherwise the value from an earlier run remains.
     */
    private List<String> fileIds;
    /**
     * Ids of the assets and tasks in the current sync, read by broadcastCurrentItems under the
     * service monitor; syncBatch clears them once a request finishes.
     */
    private List<String> assetIds;
    private List<String> taskIds;
    private DataSyncFactory syncExecutorFactory = new DataSyncFactory();
    private ListingFetcherFactory appSyncRequester = new ListingFetcherFactory();
    private DataSyncResponseParser dataSyncParser = new DataSyncResponseParser();
    private AppSyncResponseParser appSyncParser = new AppSyncResponseParser();
    private SysPrefs syncTracker;
    private UserPrefs syncPrefs;
    /**
     * Static, so isRunning can report it without a service reference; true from the start of
     * intent handling until its end or until onDestroy.
     */
    private static boolean running;
    /**
     * Static, so it lasts for the whole process and the stale upload flag is reset only once per
     * process, not on every sync.
     */
    private static boolean logFlagClearedThisProcess;
    /**
     * Estimated upload size in KB, as produced by WidgetUtils; it is divided by 1024 for the MB
     * figures in the notification and stays 0 until a size is computed.
     */
    private long syncSize;
    private final double maxUploadBytes = 5e6;

    private BroadcastReceiver queryReceiver;
    /**
     * Bound to the main looper, so every posted broadcast runs on the main thread even though the
     * sync itself runs on the IntentService worker.
     */
    private Handler mainHandler;

    public SyncService() {
        super("SyncService");
        syncTracker = new SysPrefs(Axonator.getContext());
        syncPrefs = new UserPrefs(Axonator.getContext());
        mainHandler = new Handler(Looper.getMainLooper());
        // Answers status queries while a sync runs; it is registered at the start of
        // onHandleIntent and unregistered at its end.
        queryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((intent != null)
                        && "com.axonator.actions.QUERY".equals(intent.getAction())) {
                    // Both extras may be present on one intent, and then two separate answers are
                    // sent.
                    if (intent.hasExtra("lastSyncStatus")) {
                        replyLastSyncStatus();
                    }
                    if (intent.hasExtra("com.axonator.extras.CURRENT_SYNC_ITEMS")) {
                        broadcastCurrentItems();
                    }
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // IntentService's default returns null, so clients start this service but cannot bind to
        // it.
        return super.onBind(intent);
    }

    /**
     * Fetches one page of the app listing for the stored forms and the user/org, starting from the
     * page number in syncPrefs. While the server reports more pages, it marks the returned ids,
     * advances the page counter and returns with readOnly set so that syncAppsPaginated asks
     * again. On the last page it builds the summary label and resets the fail count and the page
     * counter.
     */
    private Options syncApps() {
        notifyAppSyncStarted();
        notifyAppSyncInProgress();

        ListingFetcher appSync = this.appSyncRequester.createFetcher();
        DataStore appRepo = new DataStore(this);
        appRepo.useHelper();
        JSONArray appsArray = appRepo.getFormsJson();
        // The store is reset right after reading, before the network call, so it is not held open
        // while the request is in flight.
        appRepo.reset();
        UserOrgJSONParser parser = new UserOrgJSONParser();
        JSONObject user = parser.parseRequest(this);

        // A fresh request id is made for each page; it is not shared across pages.
        String reqID = UUID.randomUUID().toString();
        Options options = new Options();
        SyncResponse response;
        Response result;
        try {
            AppUtils.logMessage("=========== Input ===========");
            AppUtils.logMessage("Apps array: " + appsArray);
            AppUtils.logMessage("User Details json: " + user);
            AppUtils.logMessage("Sync page no: " +  syncPrefs.getSyncPageCount());

            result = appSync.fetchListing(appsArray, user, reqID, syncPrefs.getSyncPageCount());
            response = appSyncParser.parse(result);

            // Intermediate page: the completion broadcast and the label are skipped, and readOnly
            // is the only signal that tells the caller to fetch the next page.
            if(response.isHasMore()){
                appRepo.resetCache();
                // Ids from this page are marked with the status "failed" through updateIds.
                appRepo.updateIds(response.getIdSet(), "failed");
                syncPrefs.incrementSyncPageCount();
                Axonator.log("=======***** Parsing done and calling next syncApps to paginate & Next Page is: " + syncPrefs.getSyncPageCount() +" \n");
                options.readOnly= response.isHasMore();
                return options;
            }
            else {
                Axonator.log("=======***** Final Parsing done and in AppSyncResponse *****======= \n");
                notifyAppSyncCompleted(response.getIds());
                options.enabled = true;
                // The plural strings are resolved up front and only the nonzero counts appear in
                // the label, always in the order new, updated, deleted; for example updated=2,
                // inserted=0, deleted=1 gives the update text, then " | ", then the deleted text.
                String newAppTaskTxt = getResources().getQuantityString(R.plurals.new_apps_added, response.getInserted(), response.getInserted());
                String appUpdatesTxt = getResources().getQuantityString(R.plurals.app_updates_available, response.getUpdated(), response.getUpdated());
                String deletedAppsTxt = getResources().getQuantityString(R.plurals.app_deleted, response.getDeleted(), response.getDeleted());

                if (response.getUpdated() == 0 && response.getInserted() == 0
                        && response.getDeleted() == 0) {
                    options.label = getResources().getString(R.string.sync_service_all_apps_up_to_date);
                } else {
                    // For non-negative counts the seven branches below cover every combination in
                    // which at least one count is above zero.
                    if(response.getUpdated() == 0 && response.getInserted() == 0 && response.getDeleted() > 0)
                        options.label = deletedAppsTxt;
                    else if(response.getUpdated() == 0 && response.getInserted() > 0 && response.getDeleted() == 0)
                        options.label = newAppTaskTxt;
                    else if(response.getUpdated() == 0 && response.getInserted() > 0 && response.getDeleted() > 0)
                        options.label = newAppTaskTxt + " | " + deletedAppsTxt;
                    else if(response.getUpdated() > 0 && response.getInserted() == 0 && response.getDeleted() > 0) {
                        options.label = appUpdatesTxt + " | " + deletedAppsTxt;
                    }
                    else if(response.getUpdated() > 0 && response.getInserted() == 0 && response.getDeleted() == 0)
                        options.label = appUpdatesTxt;
                    else if(response.getUpdated() > 0 && response.getInserted() > 0 && response.getDeleted() == 0)
                        options.label =  newAppTaskTxt + " | " + appUpdatesTxt;
                    else if(response.getUpdated() > 0 && response.getInserted() > 0 && response.getDeleted() > 0)
                        options.label =  newAppTaskTxt + " | " + appUpdatesTxt + " | " + deletedAppsTxt;

                }
                // Reached only on the final page, so the fail counter and the page number reset
                // only after a full listing is done.
                syncTracker.resetFailCountAppSync();
                syncPrefs.resetSyncPageCount();
                AppUtils.logMessage("Sync page count reset: " + syncPrefs.getSyncPageCount());
            }
        } catch (ApiException e) {
            // Any page failure ends pagination: readOnly stays false, so syncAppsPaginated stops
            // and returns this failed result.
            syncTracker.incrementFailCountAppSync();
            e.printStackTrace();
            notifyAppSyncFailed(e);
            //Session is expired or user/org is logged out
            if (e.getCode() == 401 || e.getCode() == 403
                    || "DC_ERR_108".equals(e.getErrorCode())) {
                options.hidden = true;
            }
            options.enabled = false;
            options.label = e.toString();

        }
        return options;
    }

    /**
     * Collects forms, assets, tasks and pending sync records from the local store, publishes the
     * ids being synced, then uploads them. The upload is one syncBatch call when the estimate is
     * within 20000 KB and 500 assets, or when there are no assets but tasks exist; otherwise it is
     * a series of asset chunks. Rejected records from all batches are gathered in syncErrors, and
     * they decide whether the result is a failure listing form names or a success summary.
     */
    private Options syncData() {
        Logger.debug("SyncService", "Syncing Process: Sync started");
        DataSyncApi syncDataApi = syncExecutorFactory.createSyncApi();
        DataStore dataFileRepo = new DataStore(this);
        dataFileRepo.useHelper();
        JSONArray appsJson = dataFileRepo.getFormsJson();
        Logger.debug("SyncService", "Syncing Process: Assets fetching");
        JSONArray afoJson = dataFileRepo.getAllItemsJson();
        Logger.debug("SyncService", "Syncing Process: Assets fetching end");
        JSONArray tfoJson = dataFileRepo.getItemsWithTasks();
        JSONArray syncJson = dataFileRepo.getSyncJson();
        // The merge runs after tfoJson has been read and before the task list and the ids are
        // taken.
        dataFileRepo.mergeArrays(tfoJson, afoJson);
        JSONArray tasksJson = dataFileRepo.getAllTasksJson();

        dataFileRepo.reset();

        // Written under the same monitor as broadcastCurrentItems, so a query from the main thread
        // never sees one list updated without the other.
        synchronized (this) {
            assetIds = DataSyncHelper.getAfoIds(afoJson);
            taskIds = DataSyncHelper.getTransactionIds(tfoJson, tasksJson);
        }
        List<FormObject> syncErrors = new ArrayList<FormObject>();

        // Tells listeners which assets and tasks this sync covers before any request is sent.
        broadcastCurrentItems();

        Logger.debug("SyncService", "Syncing Process: Asset Objects: " + assetIds.toString());
        Logger.debug("SyncService", "Syncing Process: Tasks Objects: " + taskIds.toString());

        String uniqueReqId = UUID.randomUUID().toString();
        Options options = new Options();
        // Counted before any upload, so the "tasks submitted" figure does not depend on how many
        // records the server rejects.
        int syncTotal = tasksJson.length() + tfoJson.length();
        // Sum of the work-order counts returned by each syncBatch call; it feeds the "new tasks
        // assigned" text.
        int completed = 0;
        try {

            // File paths and the size estimate are computed only for at most 500 assets; the
            // branches below treat a larger set as too big for one request.
            if(afoJson.length() <= 500) {
                Logger.debug("SyncService", "Syncing Process: Getting Files: ");
                fileIds = DataSyncHelper.collectAllFilePaths(afoJson, tfoJson);
                Logger.debug("SyncService", "Syncing Process: Getting Files Done: "+ fileIds.size());
                Logger.debug("SyncService", "Syncing Process: Files: "+ fileIds.toString());
                syncSize =  WidgetUtils.fileSizeKb(fileIds) + WidgetUtils.sizeInKb(appsJson.toString(), afoJson.toString(), tfoJson.toString(), tasksJson.toString());
                Logger.debug("SyncService", "Syncing Process: Files size: "+ syncSize);
            }

            // With no assets but some tasks, a single request is sent no matter what the size
            // estimate is.
            if(afoJson.length() < 1 && tfoJson.length() > 0) {
                completed += syncBatch(assetIds, syncDataApi, appsJson, afoJson, tfoJson, tasksJson, syncJson, fileIds, uniqueReqId, syncErrors);
            } else if (syncSize <= 20000 && afoJson.length() <= 500 ) {
                completed += syncBatch(assetIds, syncDataApi, appsJson, afoJson, tfoJson, tasksJson, syncJson, fileIds, uniqueReqId, syncErrors);
            } else {
                // too large for one request: divide afoJson into chunks
                List<JSONArray> afoJsons = new ArrayList<>();
                List<List<String>> fileIdsAfo = new ArrayList<>();
                Logger.debug("SyncService", "Syncing Process: Start AFO chunk");
                // a chunk is closed above 20000 KB, at 500 assets or at the last asset
                int length = afoJson.length();

                long currentAfosSize = 0;
                JSONArray currentAfosJson = new JSONArray();
                List<String> currentAfoFileIds = new ArrayList<>();
                // Each asset's files and JSON size are added before the limit is checked, so a
                // chunk can go past 20000 KB. For example, three assets of 8000 KB give 8000,
                // 16000, then 24000 and the chunk closes with all three; the next asset starts a
                // new chunk at 0.
                for(int i=0; i< length; i++) {
                    try {
                        List<String> currentFileIds = DataSyncHelper.collectAllFilePaths(new JSONArray().put(afoJson.get(i)), new JSONArray());
                        currentAfoFileIds.addAll(currentFileIds);
                        currentAfosSize += WidgetUtils.fileSizeKb(currentFileIds) + WidgetUtils.sizeInKb(appsJson.toString(),  afoJson.get(i).toString(), "", "");
                        currentAfosJson.put(afoJson.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The i == length - 1 test makes sure the last partial chunk is added to the
                    // list.
                    if(currentAfosSize > 20000 || (currentAfosJson.length() >= 500 || i == length -1)) {
                        Logger.debug("SyncService", "Syncing Process: AFO chunk file size: "+ currentAfosSize);
                        afoJsons.add(currentAfosJson);
                        currentAfosJson = new JSONArray();
                        fileIdsAfo.add(currentAfoFileIds);
                        currentAfoFileIds = new ArrayList<>();
                        currentAfosSize = 0;
                    }
                }
                Logger.debug("SyncService", "Syncing Process: End AFO chunk");

                //send new AFO chunks  with fileIds for each
                for(int index=0; index < afoJsons.size(); index++) {
                    Logger.debug("SyncService", " Syncing Process: Count: "+ afoJsons.size() + " Total upload count: " + afoJsons.get(index).length());
                    // Each chunk goes with its own file list and its own asset ids; syncBatch
                    // clears that new id list, not the shared assetIds field.
                    completed += syncBatch(
                            DataSyncHelper.getAfoIds(afoJsons.get(index))
                            , syncDataApi, appsJson, afoJsons.get(index)
                            , tfoJson, tasksJson, syncJson
                            , fileIdsAfo.get(index)
                            , uniqueReqId
                            , syncErrors
                    );
                    // Tasks and sync records go only with the first chunk; later chunks send empty
                    // arrays so the same tasks are not uploaded again.
                    tfoJson = new JSONArray();
                    syncJson = new JSONArray();
                    tasksJson = new JSONArray();
                }
            }

            // Reached only if no batch threw; an ApiException from any chunk skips these steps and
            // the rest of the chunks.
            notifyDataSyncCompleted();
            sendSenderBroadcast();
            options.enabled = true;

            String newApps = ResourceFormatter.format(R.plurals.tasks_submitted, R.string.sync_service_no_tasks_pending, syncTotal, syncTotal);
            String newTasks = ResourceFormatter.format(R.plurals.new_task_assigned, R.string.sync_service_no_new_tasks_assigned, completed, completed);

            // If any record was rejected, the result counts as failed even though every request
            // completed, and the label lists each failed form name on its own line.
            if(!syncErrors.isEmpty()) {
                options.enabled = false;
                StringBuilder formNames = new StringBuilder();
                for(FormObject formWithError: syncErrors) {
                    formNames.append("\n");
                    formNames.append(formWithError.getName());
                }
                options.label =
                        formNames.toString();
            } else {
                   options.label = newApps + " | " + newTasks;
            }
            syncTracker.resetFailCountDataSync();
        } catch (ApiException e) {
            syncTracker.incrementFailCountDataSync();
            e.printStackTrace();
            notifyDataSyncFailed(e);
            // Same session and logout rule as in syncApps, plus two more error codes, all of which
            // hide the result from the notifier.
            if (e.getCode() == 401 || e.getCode() == 403
                    || "DC_ERR_108".equals(e.getErrorCode())
                    || "DC_ERR_115".equals(e.getErrorCode())
                    || "AX_ERR_99".equals(e.getErrorCode())
                    ) {
                options.hidden = true;
            }
            options.enabled = false;
            options.label = e.toString();
        }
        return options;
    }

    /**
     * Sends one request with the given arrays and file list, forwards upload progress to the
     * notification, then logs asset and task events and starts a log upload. Every id in afoIds
     * and in the taskIds field counts as completed unless the response lists a matching record
     * whose status is non-null and not "success". Completed entries are removed locally,
     * work-order statuses are reset, and the number of work orders is returned.
     */
    private int syncBatch(List<String> afoIds, DataSyncApi syncDataApi, JSONArray appsJson, JSONArray afoJson, JSONArray tfoJson, JSONArray tasksJson, JSONArray syncJson, List<String> fileIds, String uniqueReqId, List<FormObject> syncErrors) {
        notifyDataSyncStarted();
        notifyDataSyncProgress(0f);
        JSONObject result = syncDataApi.sendSync(appsJson, afoJson, tfoJson, tasksJson, syncJson, fileIds, new ProgressListener() {
            @Override
            public void onProgress(float progress) {
                notifyDataSyncProgress(progress);
            }
        }, uniqueReqId);
        DataSyncResponse response = dataSyncParser.parse(result);
        // The log entries are written before the completed lists are built, so they cover every id
        // sent in this batch, including ones the server rejected.
        createLogAssets(afoIds);
        // Reads the shared taskIds field, not a parameter; after the first batch clears it, later
        // chunks log no tasks and count no tasks as completed.
        createLogTasks(taskIds);
        uploadAxoLogs();
        Logger.debug("SyncService", "Syncing Process: started sync process completion");

        // Copies are made so that removing failed ids leaves the caller's list unchanged until the
        // clear below.
        List<String> completedAfos = new ArrayList<>(afoIds);
        if(!response.getFormRecords().isEmpty()) {
            for(FormObject afoWithErrors: response.getFormRecords()) {
                //failed entries are kept out of the completed list
                if (afoWithErrors.getStatus() != null && !afoWithErrors.getStatus().equalsIgnoreCase("success")) {
                    completedAfos.remove(afoWithErrors.getId());
                    syncErrors.add(afoWithErrors);
                }
            }
        }

        List<String> completedTfos = new ArrayList<>(taskIds);
        if(!response.getChildRecords().isEmpty()) {
            for(FormObject tfoWithErrors: response.getChildRecords()) {
                if (
                        tfoWithErrors.getStatus() != null
                        &&
                        !tfoWithErrors.getStatus().equalsIgnoreCase("success")) {
                    syncErrors.add(tfoWithErrors);
                    completedTfos.remove(tfoWithErrors.getId());
                }
            }
        }
        DataSyncHelper.removeSyncedEntries(completedAfos, completedTfos,fileIds);
        DataSyncHelper.resetFormStatuses(response.getWorkOrders());
        Logger.debug("SyncService", "Syncing Process: Sync done");
        // Cleared under the monitor so that broadcastCurrentItems does not report ids that have
        // already been synced.
        synchronized (this) {
            afoIds.clear();
            taskIds.clear();
        }
        return response.getWorkOrders().size();
    }

    /**
     * Uploads pending log records when at least two exist and no upload is already marked as
     * running. On success it deletes the sent entries locally by id and clears the flag; on
     * failure it only clears the flag.
     */
    private void uploadAxoLogs() {
        UserPrefs prefs = new UserPrefs(this);
        // A flag kept in preferences stops overlapping uploads. The success or error callback
        // clears it, and it is also cleared once per process in case an earlier process ended
        // before either callback ran. This comes first, because getLogEntries reads no logs while
        // the flag is set.
        if(!logFlagClearedThisProcess) {
            logFlagClearedThisProcess = true;
            prefs.setUploadingLogs(false);
        }
        DorsaTiaRepository axoLog = DorsaTiaRepository.getInstance();
        ArrayList<AppRecord> unsyncedLogs = axoLog.getLogEntries();
        Logger.debug("SyncService", " Syncing Process: unsynced logs = " + unsyncedLogs.size());
        // The JSON is built before the flag check and is captured by the callback, so the entries
        // deleted on success are the ones that were sent.
        JSONArray logsJson = axoLog.toJsonArray(unsyncedLogs);
        if(prefs.isUploadingLogs()) {
            return;
        }
        // A single pending log entry is not uploaded; it waits until a second one exists.
        if(unsyncedLogs.size() >= 2) {
            prefs.setUploadingLogs(true);
            Logger.debug("SyncService", "Syncing Process: calling putAxoLogs API to upload logs");
            RecordService axoLogsService = new RecordServiceImpl();
            String uniqueReqID = UUID.randomUUID().toString();

            axoLogsService.fetchLinkedRecords(logsJson.toString(), uniqueReqID, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {
                @Override
                public JSONObject process(JSONObject result) {
                    Logger.debug("SyncService", " Syncing Process: onSuccessBackground: API putAxoLogs call completed successful");
                    StringBuilder logEntries = new StringBuilder();

                    // Builds a quoted, comma-separated id list for clearByName; for example, ids a
                    // and b give 'a','b'.
                    for(int i = 0; i < logsJson.length(); i++) {
                        JSONObject logEntry = logsJson.optJSONObject(i);
                        logEntries.append("'").append(logEntry.optString("id", ""))
                                .append("'");
                        if(i != logsJson.length() - 1)
                            logEntries.append(",");
                    }
                    DataStore formListRepo = new DataStore(Axonator.getContext());
                    formListRepo.useHelper();
                    formListRepo.clearByName(logEntries.toString());
                    formListRepo.reset();
                    prefs.setUploadingLogs(false);
                    return result;
                }

                @Override
                public void onResult(JSONObject data) {
                }

                @Override
                public ApiException mapError(ApiException error) {
                    Logger.debug("SyncService", "Syncing Process: onErrorBackground: API putAxoLogs call failed");
                    prefs.setUploadingLogs(false);
                    return error;
                }

                @Override
                public void onError(ApiException error) {

                }
            });
        }
    }

    /**
     * Removes the appSync/-1 and dataSync/-2 notifications at the start of each intent; the
     * notification manager may be null, so it is checked first.
     */
    private void cancelNotifications() {
        NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nfm != null) {
            nfm.cancel("appSync", -1);
            nfm.cancel("dataSync", -2);
        }
    }

    /**
     * Joins the ids as a quoted, comma-separated list (for example x and y give 'x','y'), looks
     * the matching items up through findItemsByText, and writes an asset-created log for each one
     * found.
     */
    private void createLogAssets(List<String> localRecords) {
        Logger.debug("SyncService", "Syncing Process: Start log assets creation");
        StringBuilder localRecordId = new StringBuilder();

        for(int i = 0; i < localRecords.size(); i++) {
            localRecordId.append("'").append(localRecords.get(i)).append("'");
            if(i != localRecords.size() - 1)
                localRecordId.append(",");
        }
        DataStore formListRepo = new DataStore(Axonator.getContext());
        formListRepo.useHelper();
        List<DorsaTiaBase> localRecordsList = formListRepo.findItemsByText(localRecordId.toString());
        formListRepo.reset();
        for(DorsaTiaBase asset : localRecordsList) {
            DorsaTiaRepository.getInstance().logAssetCreated(Axonator.getContext(), asset);
        }
        Logger.debug("SyncService", "Syncing Process: End log assets creation");
    }

    /**
     * Same join as createLogAssets, but the records come from getFormsByName and each one gets a
     * task-status log.
     */
    private void createLogTasks(List<String> localTaskRecords) {
        Logger.debug("SyncService", "Syncing Process: Start log tasks creation");
        StringBuilder localRecordId = new StringBuilder();

        for(int i = 0; i < localTaskRecords.size(); i++) {
            localRecordId.append("'").append(localTaskRecords.get(i)).append("'");
            if(i != localTaskRecords.size() - 1)
                localRecordId.append(",");
        }
        DataStore formListRepo = new DataStore(Axonator.getContext());
        formListRepo.useHelper();
        List<DorsaTiaBase> localRecordsList = formListRepo.getFormsByName(localRecordId.toString());
        formListRepo.reset();
        for(DorsaTiaBase asset : localRecordsList) {
            DorsaTiaRepository.getInstance().logTaskStatus(Axonator.getContext(), asset);
        }
        Logger.debug("SyncService", "Syncing Process: End log task creation");
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app process reach the query
     * receiver.
     */
    private void registerQueryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.axonator.actions.QUERY");
        LocalBroadcastManager.getInstance(this).registerReceiver(queryReceiver, filter);
    }

    /**
     * Completed and failed notifications stop the foreground notification, while started and
     * in-progress notifications show or refresh it.
     */
    private void notifyAppSyncCompleted(ArrayList<Integer> updatedAppIds) {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "appSyncCompleted");
        intent.putIntegerArrayListExtra("com.axonator.extras.CURRENT_SYNC_UPDATED_APP_IDS",
                updatedAppIds);
        sendSyncStatusChanged(intent);
        lastSyncStatus = "appSyncCompleted";
        stopForegroundNotification();
    }

    private void notifyAppSyncFailed(ApiException e) {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "appSyncFailed");
        intent.putExtra("com.axonator.extras.SYNC_FAIL_AX_ERROR_OBJECT", e);
        sendSyncStatusChanged(intent);
        lastSyncStatus = "appSyncFailed";
        stopForegroundNotification();
    }

    private void notifyAppSyncInProgress() {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "appSyncInProgress");
        sendSyncStatusChanged(intent);
        lastSyncStatus = "appSyncInProgress";
        showSyncNotification("Application sync in progress", 0, true);
    }

    private void notifyAppSyncStarted() {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "appSyncStarted");
        sendSyncStatusChanged(intent);
        lastSyncStatus = "appSyncStarted";
        showSyncNotification("Application sync started", 0, true);
    }

    /**
     * Synchronized on the service, the same monitor as the writes in syncData and the clears in
     * syncBatch. It copies both id lists into arrays, so a list that is still null produces an
     * empty array rather than an exception.
     */
    private synchronized void broadcastCurrentItems() {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.CURRENT_SYNC_ITEMS", "");

        String[] afoArray = new String[assetIds == null ? 0 : assetIds.size()];
        String[] tfoArray = new String[taskIds == null ? 0 : taskIds.size()];
        if (assetIds != null) {
            for (int i = 0; i < assetIds.size(); i++) {
                afoArray[i] = assetIds.get(i);
            }
        }
        if (taskIds != null) {
            for (int i = 0; i < taskIds.size(); i++) {
                tfoArray[i] = taskIds.get(i);
            }
        }
        intent.putExtra("com.axonator.extras.CURRENT_SYNC_AFOS", afoArray);
        intent.putExtra("com.axonator.extras.CURRENT_SYNC_TFOS", tfoArray);
        sendQueryAnswer(intent);
    }

    private void notifyDataSyncCompleted() {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "dataSyncCompleted");
        sendSyncStatusChanged(intent);
        lastSyncStatus = "dataSyncCompleted";
        stopForegroundNotification();
    }

    /**
     * Unlike the status broadcasts, this is a global sendBroadcast, so receivers outside the local
     * manager can get it.
     */
    private void sendSenderBroadcast() {
        final Intent senderIntent = new Intent();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                senderIntent.setAction("com.zalretix.sender.BROADCAST");
                sendBroadcast(senderIntent);
            }
        });
    }

    private void notifyDataSyncFailed(ApiException e) {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "dataSyncFailed");
        intent.putExtra("com.axonator.extras.SYNC_FAIL_AX_ERROR_OBJECT", e);
        sendSyncStatusChanged(intent);
        lastSyncStatus = "dataSyncFailed";
        stopForegroundNotification();
    }

    /**
     * The float progress is cast to int for the notification bar, which uses a maximum of 100, so
     * 42.7 shows as 42.
     */
    private void notifyDataSyncProgress(float progress) {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "dataSyncInProgress");
        intent.putExtra("com.axonator.extras.DATA_SYNC_PROGRESS", progress);
        sendSyncStatusChanged(intent);
        lastSyncStatus = "dataSyncInProgress";
        showSyncNotification("Data sync in progress", (int)progress, false);
    }

    private void notifyDataSyncStarted() {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "dataSyncStarted");
        sendSyncStatusChanged(intent);
        lastSyncStatus = "dataSyncStarted";
        showSyncNotification("Data sync started", 0, false);
    }

    private void replyLastSyncStatus() {
        Intent intent = new Intent();
        intent.putExtra("lastSyncStatus", lastSyncStatus);
        sendQueryAnswer(intent);
    }

    /**
     * Does not touch the notification; onHandleIntent has already stopped the foreground
     * notification by the time this runs.
     */
    private void notifySyncEnded() {
        Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "syncEnded");
        sendSyncStatusChanged(intent);
        lastSyncStatus = "syncEnded";
    }

    /**
     * Builds the progress notification and promotes the service to the foreground with it. On
     * Android O and later the channel is created again on each call. The MB text appears only when
     * a size is known and the progress is determinate; for example syncSize 10240 KB at 50 gives
     * "Uploading 5.00/10.00 MB".
     */
    private void showSyncNotification(final String text, final int progress, final boolean indeterminate) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Sync progress";// The user-visible name of the channel.
            String description = "Show progress of sync in notifications. Disabling this may cause issues in syncing data cloud."; // The user-visible description of the channel.
            String CHANNEL_ID = "com.axonator.channel.SYNC_SERVICE";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationChannel.setDescription(description);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder noticlouderb = new NotificationCompat.Builder(this,"com.axonator.channel.SYNC_SERVICE")
                .setSmallIcon(R.drawable.baseline_sync_black_24)
                .setContentTitle(text);

        if(syncSize > 0 && !indeterminate) {
            double totalsize = (syncSize) / 1024.0;
            double currentProgress = (progress / 100.0) * totalsize;
            String textDisplay = String.format(Locale.ENGLISH, "Uploading %.2f/%.2f MB", currentProgress, totalsize);
            noticlouderb.setContentText(textDisplay);
        }

        noticlouderb.setAutoCancel(false);
        noticlouderb.setOngoing(true);
        noticlouderb.setOnlyAlertOnce(true);
        noticlouderb.setProgress(100, progress, indeterminate);
        noticlouderb.setChannelId("com.axonator.channel.SYNC_SERVICE");

        // A failure to enter the foreground is printed and ignored, so the sync goes on without a
        // foreground notification.
        try {
            // From Android 14 (UPSIDE_DOWN_CAKE), startForeground is given the data-sync service
            // type explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(notificationId, noticlouderb.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(notificationId, noticlouderb.build());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Calls itself once per extra page, so the recursion depth equals the number of pages. It
     * returns the result of the last page, or of the first failed page.
     */
    public Options syncAppsPaginated(){
        Options options = syncApps();
        if(options.readOnly){
            AppUtils.logMessage("======== Paginating syncApps call ========" + options.enabled );
            options = syncAppsPaginated();
        }
        AppUtils.logMessage("======== Paginating syncApps Completed FINAL SYNC STATUS ========" + options.enabled );
        return options;
    }

    @Override
    public void onDestroy() {
        // Also cleared here in case the service is destroyed without onHandleIntent reaching its
        // own reset.
        running = false;
        stopForeground(true);
        Logger.debug("SyncService","No more intent, stopping self");
        super.onDestroy();
    }

    /**
     * Handles one queued intent. Both extras default to false, so a null intent or missing extras
     * only registers the receiver, calls SyncUtils.startSync and ends the sync. App sync always
     * runs before data sync, and results are reported only after both have finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        cancelNotifications();
        boolean shouldSyncApps = false;
        boolean shouldSyncData = false;
        if (intent != null) {
            shouldSyncApps = intent.getBooleanExtra(
                    "com.axonator.extras,SHOULD_SYNC_APPS", false);
            shouldSyncData = intent.getBooleanExtra(
                    "com.axonator.extras,SHOULD_SYNC_DATA", false);
        }
        registerQueryReceiver();
        Options appResult = null;
        Options dataResult = null;
        running = true;
        Logger.debug("SyncService","Processing next intent");

        if (shouldSyncApps) {
            initSyncEnvironment();
            // The page counter is reset before pagination, so each app sync starts again from the
            // first page.
            syncPrefs.resetSyncPageCount();
            appResult = syncAppsPaginated();
            UserPrefs prefs = new UserPrefs(Axonator.getContext());
            // Form caching starts after app sync whether that sync succeeded or failed.
            if(prefs.isFormCachingEnabled()){
                Axonator.log("-------------------- Form caching started --------------------");
                FormCacheController controller = new FormCacheController();
                controller.startCaching();
            }
        }

        if (shouldSyncData) {
            dataResult = syncData();
        }

        SyncNotifier notifier = new NotifierSelector().getNotifier();

        // appResult is non-null whenever shouldSyncApps is true, because syncAppsPaginated always
        // returns Options; dataResult is passed as null when no data sync ran.
        if (shouldSyncApps && !appResult.hidden)
            notifier.reportAppSync(appResult, dataResult);

        if (shouldSyncData && !dataResult.hidden)
            notifier.reportDataSync(dataResult);

        SyncUtils.startSync();

        // The cleanup order matters: the foreground notification stops, running is cleared,
        // syncEnded is broadcast, and only then is the query receiver removed.
        stopForegroundNotification();
        running = false;
        notifySyncEnded();
        unregisterQueryReceiver();
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    private void unregisterQueryReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(queryReceiver);
    }

    private void initSyncEnvironment() {
        BaseNotification.cancelAll(this);
    }

    /**
     * Reads the static flag, so the answer applies to the whole process rather than to one service
     * instance.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * The action is set inside the posted runnable, so the intent built on the worker is sent from
     * the main thread, in posting order.
     */
    private void sendQueryAnswer(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                intent.setAction("com.axonator.actions.QUERY_ANSWER");
                LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * Every status broadcast goes through the main handler, so listeners receive stages in the
     * order they were posted, even while progress updates arrive quickly.
     */
    private void sendSyncStatusChanged(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                intent.setAction("com.axonator.actions.SYNC_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(intent);
            }
        });
    }
}
