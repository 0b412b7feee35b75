/*
 * Lists a workflow's asset records and lets the user open, download, select and delete them. On
 * each load, local DRAFT, DONE and SAVED records are read from DataStore into `items`, and
 * `baseCount` is set to their number. Server pages are then fetched through `startAssetSync` and
 * appended in `assetsCallback`. `items` is shared with the adapter and the selection-mode
 * callback, so every change to it is followed by an adapter notification. Local broadcast
 * receivers for sync status, query answers and notifications are registered in `onResume` and
 * `onRefresh` and removed in `onPause`. File check and sync progress is written into each record's
 * count field and its row is redrawn.
 */
package app.afo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActNotifications;
import com.zalretix.Acts.ActWorkflowInstance;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import ui.list.ListActionModeCallback;
import app.ui2.AssetListAdapter;
import app.ui2.AssetListWithoutDownloadAdapter;
import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import app.api.ApiException;
import app.dorsatia.AppLogEntry;
import app.dorsatia.DorsaTiaRepository;
import contracts.AssetListDataCallback;
import contracts.AssetListHost;
import app.common.UserInfo;
import app.model.DataSyncSettings;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.Notification;
import app.model.TaskItem;
import app.model.WorkOrder;
import app.db2.DataStore;
import app.db2.SyncUtils;
import app.download.DownloadHelper;
import app.download.DownloadInfo;
import remote.DefaultRequestHandler;
import remote.RequestHandler;
import filecheck.AppFileList;
import filecheck.FileCheckManager;
import filecheck.FileCheckTask;
import app.forms.CacheProvider;
import app.forms.FormCacheController;
import app.forms.FormCacher;
import app.form.Coordinates;
import app.logging.Logger;
import app.mapper.ListMapper;
import app.mapper.TripMapper;
import app.input.Record;
import app.notifications.BaseNotification;
import paging.RetryPolicy;
import app.prefs.AppPrefs;
import app.prefs.LocationPrefs;
import app.prefs.UserPrefs;
import app.notification.NotificationReceiver;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.CancelRequest;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.request.TaskExecutor;
import app.request.ThreadedRequest;
import notifications.NotificationCreator;
import sync.SyncJob;
import sync.SyncManager;
import sync.SyncTask;
import app.sync2.SyncStatusReceiver;
import app.util.AppUtils;
import app.util.AttachmentMap;
import app.util.ReferenceManager;
import app.util.AppUtils2;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetListFragment extends Fragment implements SyncTask.SyncListener,
        FileCheckTask.ProgressListener {

    /**
     * Handle of the server fetch in flight. `cancelPendingSync` cancels it before a new fetch
     * starts and again in `onDestroy`.
     */
    private CancelRequest pendingCall;

    AssetListAdapter adapter;

    /**
     * Static, so one value is shared by every instance and readable from other classes. It becomes
     * true when the user confirms the app-deleted dialog, right before the activity finishes, and
     * `onViewCreated` sets it back to false.
     */
    public static boolean deleteConfirmed = false;

    AssetListHost host;

    private Context context;
    private AxListWithEmptyView listView;

    private boolean loading;
    /**
     * Number of local records at the head of `items` after the last local load. `startAssetSync`
     * subtracts it from the list size to get the server paging offset.
     */
    private int baseCount;

    /**
     * Created in `onViewCreated` over the same `items` list. While it is active, row taps toggle
     * selection instead of opening the record.
     */
    ListActionModeCallback<Record> actionMode;
    private int trackingFormId;
    private String assetFormObjectId;

    private boolean refreshing;

    RequestHandler fetcher = new DefaultRequestHandler();

    String assetName;
    String currentRequestId = null;

    /**
     * Backing list of the adapter and of `actionMode`. It is mutated here, in the callbacks and in
     * `DeleteFinishRunnable`, and each mutation is followed by an adapter notify call.
     */
    ArrayList<Record> items = new ArrayList<>();

    /**
     * Load phase. It is 0 before the first load, 1 while a local load runs, and 2 once a fetch
     * ends with a result, an error or no network. `loadAssets` returns early while it is 1.
     */
    private int loadState = 0;

    /**
     * Last asset key used for a load. `onRefresh` reloads only when the host's key differs from
     * it.
     */
    private String assetKey = "";

    /**
     * JSON object text from the fragment arguments. `createTaskId` copies each of its keys into
     * the form cache of a newly created task.
     */
    private String prepopulateData;
    /**
     * When true, the host activity is finished after a task is opened or when a download or
     * existing-task dialog ends without opening one.
     */
    private boolean finishAfterCreate = false;
    /**
     * Runs file sync jobs keyed by record key. This fragment is set as its listener in
     * `setupListeners`, and `onPause` cancels all its jobs.
     */
    private SyncManager fileStore = new SyncManager();
    /**
     * Runs file checks for saved records; `handleSavedItems` starts a check for each SAVED record
     * whose count is 1.
     */
    private FileCheckManager recordStore = new FileCheckManager();

    /**
     * Action item chosen for a record that first had to be downloaded. The download's `onResult`
     * opens or resumes the task with it, then clears it.
     */
    private Record.Item pendingCallback = null;
    private final RecordService submitter = new RecordServiceImpl();

    // Receives the next page of records fetched from the server
    private TaskCallback assetsCallback = new TaskCallback<List<FormRecord>, List<Record>, ApiException, ApiException>() {
        // The loading flags and the pending row are cleared before the error is reported, so a
        // later scroll or reload can start a new fetch.
        @Override
        public void onError(ApiException error) {
            loading = false;
            loadState = 2;
            adapter.removePendingItem();
            if (refreshing) {
                refreshing = false;
            }
            ErrorHandler.handleError(error, getActivity());
        }

        @Override
        public List<Record> process(List<FormRecord> records) {
            return new TripMapper().mapAll(records);
        }

        @Override
        public void onResult(List<Record> records) {
            // Appends the page after the current rows and notifies only the inserted range. With
            // 12 rows and 10 new records, rows 12 to 21 are inserted. `handleSavedItems` then runs
            // only on the new page, so checks for older rows are not restarted.
            loading = false;
            loadState = 2;
            adapter.removePendingItem();
            if (refreshing) {
                refreshing = false;
            }
            host.hideProgress();
            if (records.size() > 0) {
                int lastIndex = items.size() - 1;
                items.addAll(records);
                adapter.notifyItemRangeInserted(lastIndex + 1, records.size());
                handleSavedItems(records);
            }
        }

        @Override
        public ApiException mapError(ApiException error) {
            return error;
        }
    };

    /**
     * For each record, deletes its attachment files when its tags are non-null, then clears failed
     * downloads for the same tags. The second step also runs when the tags are null.
     */
    private void cleanUpAssetFiles(List<Record> records) {
        for (Record record : records) {
            if (record.getTags() !=null){
                AppUtils.deleteFiles(record.getTags());
            }
            DownloadHelper.removeFailedDownloads(record.getTags());
        }
    }

    // Replaces the stored app, its forms and records with the updated version from the server
    private void performUpdate(JSONObject json, final Notification notification) throws JSONException {
        JSONObject appJson = json.getJSONObject("app");
        Log.d("JSON_RESP", json.toString());
        FormSummary app = new FormSummary(appJson);
        JSONArray formsJson = appJson.getJSONArray("af");
        DataStore store = new DataStore(context);
        store.useHelper();
        store.removeEntry(app.getId());
        store.countForState(app.getId());
        store.deleteByCode(app.getId());
        for (FormRecord record : store.getItems(app.getId())) {
            store.deleteItemById(record.getFormId());
        }
        for (FormRecord record : store.getItemList(app.getId())) {
            store.deleteItems(record.getFormId());
        }
        // Fields of both types "A" and "T" are gathered, and each one's cached form is cleared.
        ArrayList<FormField> fields = store.findTaskList(app.getId(), "A");
        fields.addAll(store.findTaskList(app.getId(), "T"));
        for (FormField field : fields) {
            FormCacher.clearForm(field);
        }
        // The insert of the new version and the update log both depend on this count being
        // non-negative. The store reset and the notification update run either way.
        int removed = store.countTasksByCode(app.getId());
        if (removed >= 0) {
            store.insertApp(app);
            List<FormField> insertedFields = new ArrayList<>();
            for (int i = 0; i < formsJson.length(); i++) {
                FormField field = new FormField(formsJson.getJSONObject(i));
                store.getTaskId(field);
                insertedFields.add(field);
            }
            // Form caching restarts only when the user preference enables it.
            if (new UserPrefs(Axonator.getContext()).isFormCachingEnabled()) {
                new FormCacheController().startCaching();
            }
        }
        store.resetCache();
        store.reset();
        if (removed >= 0) {
            AppLogEntry entry = new AppLogEntry();
            entry.setAppVersionId(app.getId());
            entry.setAppVersion(app.getVersion());
            entry.setAccountId(app.getAccountId());
            entry.setAccountName(app.getAccountName());
            entry.setAppName(app.getName());
            DorsaTiaRepository.getInstance().logAppUpdated(Axonator.getContext(), entry);
        }
        NotificationCreator.getInstance(context).updateNotification(notification);
        // Runs last, against the newly stored forms. If the current workflow's field id is no
        // longer among them, a dialog finishes the activity.
        checkWorkflowAccess();
    }

    /**
     * Shows a blocking progress dialog and downloads the record under a fresh request id.
     * `process` saves the record's tree and copies its attachment values onto the matching row as
     * tags. `onResult` maps the record to a `Record` and starts a file sync job for its tags. It
     * then opens or resumes with `pendingCallback`, finishes the activity, or opens the task.
     */
    private void startDownload(final String taskId, boolean catchUpdateForm) {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Initializing Download");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        final String requestId = UUID.randomUUID().toString();

        TaskCallback<FormRecord, FormRecord, ApiException, ApiException> callback =
                new TaskCallback<FormRecord, FormRecord, ApiException, ApiException>() {

                    @Override
                    public void onError(ApiException exception) {
                        dialog.dismiss();
                        pendingCallback = null;
                        if (!AppUtils.isNetworkAvailable()) {
                            new ToastHelper(Axonator.getContext())
                                    .showLongToast(getString(R.string.dialog_label_no_internet_for_download));
                        }
                        ErrorHandler.handleError(exception, getContext());
                    }

                    @Override
                    public FormRecord process(FormRecord task) {
                        // A null download stays null. `onResult` then skips the sync and only
                        // honours `finishAfterCreate`.
                        if (task != null) {
                            task.saveTree(Axonator.getContext());
                            task.parseFields();
                            if (task.getFieldsJson() != null) {
                                Map<String, String> imageMap = AttachmentMap.parse(task.getFieldsJson());
                                List<String> images = new ArrayList<String>();
                                for (Map.Entry<String, String> image : imageMap.entrySet()) {
                                    images.add(image.getValue());
                                }
                                // Updates the row already in the list, looked up by the record's
                                // unique id, so that its tags and created time match the
                                // downloaded attachments.
                                Record trip = findItem(task.getUniqueId());
                                if (trip != null) {
                                    trip.setTags(images);
                                    trip.setCreated(task.getTimestamp());
                                }
                            }
                            return task;
                        }
                        return null;
                    }

                    @Override
                    public void onResult(FormRecord task) {
                        dialog.dismiss();
                        if (!AppUtils.isNetworkAvailable()) {
                            new ToastHelper(Axonator.getContext())
                                    .showLongToast(getString(R.string.dialog_label_no_internet_for_download));
                        }
                        Record trip = null;
                        if (task != null) {
                            trip = new TripMapper().toTrip(task);
                        }
                        if (trip != null) {
                            SyncJob job = new SyncJob();
                            job.setName(trip.getKey());
                            job.setKeys(trip.getTags());
                            try {
                                // The sync job is keyed by the record's unique id. A
                                // `SecurityException` is passed to `host.onPermissionDenied`, and
                                // the flow still goes on to open the task.
                                fileStore.start(task.getUniqueId(), job);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                host.onPermissionDenied();
                            }
                            if (pendingCallback != null) {
                                openOrResume(trip, pendingCallback);
                            } else {
                                if (finishAfterCreate){
                                    getActivity().finish();
                                }else if (pendingCallback == null){
                                    openTask(trip);
                                }
                            }
                        } else {
                            if (finishAfterCreate){
                                getActivity().finish();
                            }
                        }
                        // Cleared on every result path, so a later download without a chosen
                        // action opens the task directly.
                        pendingCallback = null;
                    }

                    @Override
                    public ApiException mapError(ApiException exception) {
                        return exception;
                    }
                };

        new DefaultRequestHandler().downloadRecord(taskId, requestId, catchUpdateForm, callback);
    }

    /**
     * Linear search that returns the first non-null record whose key equals `key`, or null. `key`
     * must be non-null because `equals` is called on it.
     */
    private Record findItem(String key) {
        for (Record r : items) {
            if (r != null && key.equals(r.getKey())) {
                return r;
            }
        }
        return null;
    }

    // Asks the sync service which records it is currently syncing
    private void sendQuery() {
        final Intent intent = new Intent("com.axonator.actions.QUERY");
        intent.putExtra("com.axonator.extras.CURRENT_SYNC_ITEMS", "");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Only role "A" reads local records: DRAFT ones first, then DONE, filtered by app id, workflow
     * field id and asset key. Any other role gets an empty list, so its rows come only from server
     * pages.
     */
    private List<Record> loadDraftItems(String ak)
    {
        if (host.getListUser().getRole().equals("A")) {
            DataStore imp = new DataStore(Axonator.getContext());
            imp.useHelper();
            List<FormRecord> unsaved = imp.findItems(host.getApp().getId(), "DRAFT", host.getWorkflow().getFieldId() , ak);
            ListMapper<FormRecord, Record> fdl2tl = new TripMapper();
            List<Record> draftItems = new ArrayList<Record>(fdl2tl.mapAll(unsaved));
            List<FormRecord> saved = imp.findItems(host.getApp().getId(), "DONE", host.getWorkflow().getFieldId(), ak);
            draftItems.addAll(fdl2tl.mapAll(saved));
            imp.reset();
            return draftItems;
        }
        return new ArrayList<>();
    }
   /**
    * Reads SAVED records for role "A". It returns an empty list when the app's sync settings
    * delete records on sync, since none would remain locally.
    */
   private List<Record> loadSavedItems(String ak){
       if (host.getListUser().getRole().equals("A")) {
           DataSyncSettings settings = new DataSyncSettings(host.getApp().getHam());
           if (settings.getDeleteOnSync()){
               return new ArrayList<Record>();
           }
           DataStore imp = new DataStore(Axonator.getContext());
           imp.useHelper();
           List<FormRecord> unsaved = imp.findItems(host.getApp().getId(), "SAVED", host.getWorkflow().getFieldId(), ak);
           ListMapper<FormRecord, Record> fdl2tl = new TripMapper();
           List<Record> savedItems = new ArrayList<Record>(fdl2tl.mapAll(unsaved));
           imp.reset();
           return savedItems;
       }
       return new ArrayList<Record>();

   }

    /**
     * Disabled records are ignored. The record's visible flag mirrors its selection for the
     * adapter, and deselecting the last selected record ends selection mode.
     */
    private void toggleSelection(Record item) {
        if (item.isEnabled()) {
            if (actionMode.isSelected(item)) {
                actionMode.deselect(item);
                item.setVisible(false);
            } else {
                actionMode.select(item);
                item.setVisible(true);
            }
            int index = items.indexOf(item);
            if (index >= 0) adapter.notifyItemChanged(index);

            if (actionMode.isSelectionEmpty())
                actionMode.finish();
        }
    }

    /**
     * Cancels the app-published system notification and takes the target version from the
     * notification identifier. It reads the installed version from DataStore, then starts
     * `updateApp` with both.
     */
    private void openPublishedApp(Notification notification) {
        BaseNotification.cancelNotification(context, notification.getAppId(), "app_published");
        FormSummary app = new FormSummary();
        app.setId(notification.getAppId());
        app.setVersion(String.valueOf(notification.getIdentifier()));

        final DataStore imp = new DataStore(context);
        imp.useHelper();
        FormSummary appV = imp.findForm(app.getId());
        imp.reset();
        updateApp(app, appV.getVersion(), notification);
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setPositiveButton(getString(R.string.ok),
                (dialog,which) -> onNoAccessConfirmed(dialog,which));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.create().show();
    }

    private void onNoAccessConfirmed(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    /**
     * Cannot be dismissed. Its only button sets `deleteConfirmed` and finishes the activity.
     */
    private void confirmDeleteApp(Notification notification) {
        String message = getString(R.string.msg_app_will_be_deleted);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setPositiveButton(getString(R.string.ok),
                (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.create().show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteConfirmed = true;
        getActivity().finish();
    }

    /**
     * Runs the local read on the calling thread, then fetches the first server page. It is skipped
     * while a fetch is in flight or `loadState` is 1. `baseCount` is set before `startAssetSync`,
     * because the paging offset is derived from it. Here the list holds only local rows, so the
     * first fetch starts at offset 0. `handleSavedItems` covers the whole list.
     */
    final void loadAssets(final String asset) {
        if (loading) {
            return;
        }
        if (loadState == 1) return;

        loadState = 1;
        Logger.debug("TAG", " calling Load Asset Obj");

        items.clear();
        items.addAll(loadDraftItems(asset));
        items.addAll(loadSavedItems(asset));
        baseCount = items.size();
        adapter.notifyDataSetChanged();
        sendQuery();
        startAssetSync(asset);
        handleSavedItems(items);
    }

    /**
     * With b true the local reads run through TaskExecutor and the adapter update and fetch follow
     * in onResult; with b false this is loadAssets. This path does not check loadState.
     */
    private void reloadAssets(final String asset, final boolean b) {

        if (loading) {
            return;
        }

        Logger.debug("TAG", " calling Load Asset Obj: " + b);

        if (b) {
            // Filled in `doWork` on the executor thread and read only in `onResult`, after the
            // local reads have finished.
            final List<Record> loaded = new ArrayList<>();
            // Local records are read on a background thread, the sync starts afterwards
            ThreadedRequest<Void, ApiException> dbLoader = new ThreadedRequest<Void, ApiException>(
                    new TaskCallback<Void, Void, ApiException, ApiException>() {

                @Override
                public ApiException mapError(ApiException exception) {
                    return exception;
                }

                @Override
                public Void process(Void data) {
                    return null;
                }

                @Override
                public void onResult(Void data) {
                    items.clear();
                    items.addAll(loaded);
                    baseCount = items.size();
                    adapter.notifyDataSetChanged();
                    sendQuery();
                    startAssetSync(asset);
                    handleSavedItems(items);
                }

                @Override
                public void onError(ApiException error) {

                }
            }) {

                @Override
                protected Void doWork() {
                    // Set from the background thread when the read starts.
                    loadState = 1;
                    loaded.addAll(loadDraftItems(asset));
                    loaded.addAll(loadSavedItems(asset));
                    return null;
                }
            };

            TaskExecutor.getInstance().submit(dbLoader);
        } else {
            loadAssets(asset);
        }
    }

    /**
     * Without network, it resets the state just as a finished fetch does and returns, so the list
     * shows only local rows. Otherwise it cancels the previous call, marks loading and adds the
     * pending row. It reads the saved latitude and longitude, computes the page, and fetches under
     * a new request id. The response arrives in `assetsCallback`.
     */
    private void startAssetSync(final String assetName) {
        if (!host.getNetwork().isAvailable())
        {
            loading = false;
            loadState = 2;
            adapter.removePendingItem();
            if (refreshing){
                refreshing = false;
            }
            host.hideProgress();
            return;
        }
        // While refreshing, the list is cleared first so that the fetched page replaces all rows.
        if (refreshing) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        cancelPendingSync();
        loading = true;
        adapter.addPendingItem();

        LocationPrefs locationPrefs = new LocationPrefs(getActivity());
        long collectionId = host.getWorkflow().getFieldId();
        Coordinates coordinates = new Coordinates();
        coordinates.setLatitude(locationPrefs.getLatitude());
        coordinates.setLongitude(locationPrefs.getLongitude());

        // Skip the records already loaded from the server
        RetryPolicy policy = new RetryPolicy();
        // Worked example: 5 local records (baseCount) and 16 entries in items give offset 10, with
        // limit 10 per page. With no server rows yet the result goes negative and is clamped to 0
        // below.
        policy.offset = items.size() - baseCount - 1;
        policy.limit = 10;

        if (policy.offset < 0) {
            policy.offset = 0;
        }

        cancelPendingSync();
        currentRequestId = UUID.randomUUID().toString();
        pendingCall = fetcher.fetchAssets(assetName, collectionId, coordinates, policy,
                currentRequestId, assetsCallback);
    }

    /**
     * On app publish, permission change or removal from the app, it reruns `refreshNotifications`,
     * which may start an update or show the delete dialog.
     */
    private final BroadcastReceiver notificationReceiver = new NotificationReceiver()
    {

        @Override
        protected void onAppPublished() {
            super.onAppPublished();
            refreshNotifications();
        }

        @Override
        protected void onWorkflowPermissionsChanged(Intent result) {
            super.onWorkflowPermissionsChanged(result);
            refreshNotifications();
        }

        @Override
        protected void onRemovedFromApp(Intent result) {
            super.onRemovedFromApp(result);
            refreshNotifications();
        }

    };

    // Creates a new task and fills its form cache with the prepopulate data
    private String createTaskId(Record data, UserInfo callback) {
        String taskId = WorkOrder.createDraft(data, callback);
        if (!AppUtils2.isBlank(prepopulateData)) {
            DataStore store = new DataStore(Axonator.getContext());
            store.useHelper();
            TaskItem task = store.findTaskByName(taskId);
            store.reset();
            try {
                if (prepopulateData != null) {
                    JSONObject objectCache = new JSONObject(prepopulateData);
                    Iterator<?> keys = objectCache.keys();
                    if (keys.hasNext()){
                        do {
                            String key = keys.next().toString();
                            CacheProvider.getFormObjectCache()
                                    .setValue(task.getFormKey(),key,objectCache.optString(key, ""));
                        } while (keys.hasNext());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return taskId;
    }

    /**
     * Both success and failure reload the list through `loadAssets`, which does nothing while a
     * fetch is in flight or `loadState` is 1.
     */
    private BroadcastReceiver syncStatusReceiver = new SyncStatusReceiver()
    {

        @Override
        protected void onDataSyncCompleted(Intent data) {
            super.onDataSyncCompleted(data);
            Logger.debug("TAG", " calling Load Asset Obj dataSyncCompleted");
            loadAssets(host.getAssetKey());
        }

        @Override
        protected void onDataSyncFailed(Intent data) {
            super.onDataSyncFailed(data);
            new ToastHelper(Axonator.getContext()).showShortToast("Failed to sync, try again later");
            Logger.debug("TAG", " calling Load Asset Obj dataSyncFailed");
            loadAssets(host.getAssetKey());
        }

    };

    /**
     * Starts the workflow screen for the given task id and, when `finishAfterCreate` is set,
     * finishes this activity right after.
     */
    private void openWorkflow(String taskGuid)
    {
        Intent intent = new Intent(getActivity(), ActWorkflowInstance.class);
        intent.putExtra("com.axonator.extras.TASK_UUID", taskGuid);
        getActivity().startActivity(intent);
        if (finishAfterCreate){
            getActivity().finish();
        }
    }

    /**
     * Looks up an existing task for this action id and record key. If there is none, a new draft
     * is created and opened. Otherwise a dialog lets the user create a new one, continue the
     * existing one, or cancel.
     */
    private void openOrResume(Record data, Record.Item callback) {
        String taskId = TaskItem.getValueFor(callback.getId(), data.getKey());
        if (taskId == null) {
            String draft = createTaskId(data, callback);
            openWorkflow(draft);
        } else {
            showExistingTaskDialog(taskId, data, callback);
        }
    }

    private void showExistingTaskDialog(final String taskId, final Record data, final Record.Item callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_adhoc_task_already_exist_title)
                .setMessage(R.string.dialog_adhoc_task_already_exist_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_adhoc_task_already_exist_create_new_one,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String draft = createTaskId(data, callback);
                                openWorkflow(draft);
                            }
                        });
        builder.setNeutralButton(R.string.dialog_adhoc_task_already_exist_continue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWorkflow(taskId);
                    }
                });
        builder.setNegativeButton(R.string.dialog_adhoc_task_already_exist_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishAfterCreate){
                            getActivity().finish();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Called from `DeleteTask` off the UI thread. It removes the database rows first, then the
     * files, and leaves `items` unchanged; `DeleteFinishRunnable` updates the list afterwards.
     */
    final void removeItemsLocally(List<Record> items) {
        DataStore datastore = new DataStore(Axonator.getContext());
        datastore.useHelper();
        datastore.deleteRecords(items);

        datastore.reset();

        cleanUpAssetFiles(items);
    }

    private void openTask(Record trip) {
        ReferenceManager.getInstance().openTask(getActivity(), trip);
    }


    private void openDoneTask(double recordId){
        ReferenceManager.getInstance().openDoneTask(getActivity(), recordId);
    }
    /**
     * A record whose draft is saved locally opens at once. Otherwise the action is remembered and
     * the record is downloaded, and `startDownload`'s `onResult` continues to `openOrResume`.
     */
    private void openTaskItem(Record data, Record.Item callback) {
        if (FormRecord.isDraftSaved(data.getKey())) {
            openOrResume(data, callback);
        } else {
            this.pendingCallback = callback;
            startDownload(data.getKey(), false);
        }
    }

    /**
     * Registers the query-answer, sync-status and notification receivers with
     * LocalBroadcastManager. `unregisterReceivers` removes all three in `onPause`.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.axonator.actions.QUERY_ANSWER");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(queryAnswerReceiver,filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncStatusReceiver, new IntentFilter("com.axonator.actions.SYNC_STATUS_CHANGED"));
        IntentFilter intentFilter = new IntentFilter("com.axonator.actions.NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(notificationReceiver, intentFilter);
    }

    /**
     * Wires the host's data callback, the row click listener and the adapter actions, and sets
     * this fragment as listener of both file managers. `host.notifyListenersReady` is called last,
     * once everything is attached.
     */
    private void setupListeners() {
        host.setDataCallback(new AssetListDataCallback() {
            @Override
            public void onFilterChanged(String data) {
                assetKey = data;
                Logger.debug("TAG", " calling Load Asset Obj onChanged");
                loadAssets(data);

            }

            @Override
            public void onClearSelection() {
                actionMode.finish();
            }

            @Override
            public boolean hasItems() {
                return items.size() > 0;
            }

            // Registers the receivers and reloads only when the host's asset key differs from the
            // one last used.
            @Override
            public void onRefresh() {
                registerReceivers();
                final String assetKey = host.getAssetKey();
                if (!AssetListFragment.this.assetKey.equals(assetKey)) {
                    AssetListFragment.this.assetKey = assetKey;
                    Logger.debug("TAG", " calling Load Asset Obj refreshData");
                    loadAssets(AssetListFragment.this.assetKey);
                }
            }

            @Override
            public void onResult(int action, Intent v) {
                // Reads the record sent back in the result intent. Action 3 removes the matching
                // row. Actions 1 and 2 reread the record by its saved id and replace the row, or
                // insert it at the top if it is not in the list. Other actions only redraw the
                // list.
                if (v != null) {
                    FormRecord frm = (FormRecord) v.getSerializableExtra("com.axonator.DATA_ASSET_RECORD_VIEW_MODEL");
                    Record item = findItem(frm.getUniqueId());
                    // 3 removes the record, 1 and 2 reload it from the database
                    if (action == 3) {
                        if (item != null) {
                            items.remove(item);
                        }
                    }else if (action == 1 || action == 2) {
                        DataStore store = new DataStore(getActivity());
                        store.useHelper();
                        FormRecord updated = store.findItem(frm.getSavedId());
                        store.reset();
                        if (updated != null) {
                            Record trip = new TripMapper().toTrip(updated);
                            int index = items.indexOf(item);
                            if (index == -1) {
                                items.add(0, trip);
                            } else {
                                items.set(index, trip);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }, 0);

        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's layout position is used directly as an index into `items`.
                int childPosition = listView.getRecyclerView().getChildLayoutPosition(v);
                Record trip = items.get(childPosition);
                if (actionMode.isActive()) {
                    toggleSelection(trip);
                } else {
                    // Role "T" opens the record with the current user as the action. Other roles
                    // dispatch on the status stored in `coverUrl`: SAVED opens the task, DRAFT
                    // opens the draft, DONE opens the done task. Any other status does nothing.
                    if (host.getListUser().getRole().equals("T")) {
                            Record.Item callback = new Record.Item(host.getListUser().getUserId(), host.getListUser().getUserName());
                            openTaskItem(trip, callback);
                    }else{
                        switch (trip.getCoverUrl()){
                            case "SAVED":
                                openTask(trip);
                                break;
                            case "DRAFT":
                                ReferenceManager.getInstance().openDraft(getActivity(),trip.getId());
                                AnalyticsTracker.getInstance().trackDraftOpened(String.valueOf(trip.getId()));
                                break;
                            case "DONE":
                                openDoneTask(trip.getId());
                                break;
                        }

                    }
                }
            }
        });
        adapter.setListener(new AssetListAdapter.OnAssetActionListener() {
            @Override
            public void onSecondaryAction(Record item) {
                // Cancels the record's file sync and resets its progress fields. Count 2 is the
                // same value `onProgress` sets while a check is unfinished.
                fileStore.cancel(item.getKey());
                item.setCount(2);
                item.setRank(0);
                item.getExtras().clear();
                item.setVersion(0);
                item.setPosition(0);
                int index = items.indexOf(item);
                if (index >= 0) {
                    adapter.notifyItemChanged(index);
                }

            }

            @Override
            public void onItemTap(Record item) {
                // Clears the record's failed downloads and tells the user the files are being
                // retried.
                DownloadHelper.removeFailedDownloads(item.getTags());
                new ToastHelper(Axonator.getContext()).showShortToast("Retrying failed files");
            }

            @Override
            public void onItemLongPress(Record item) {
                // Starting selection mode casts the context to `AppCompatActivity`. The record is
                // toggled only if selection mode is active afterwards.
                if (item == null) return;
                // Starting the action mode needs getContext() to be an AppCompatActivity; the cast fails
                // otherwise.
                if (!actionMode.isActive()) {
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    ActionMode appSupport =
                            ((AppCompatActivity) context).startSupportActionMode(actionMode);
                    actionMode.setActionMode(appSupport);
                }
                if (actionMode.isActive()) {
                    toggleSelection(item);
                }
            }

            @Override
            public void onViewAsset(Record trip) {
                openTask(trip);
            }

            @Override
            public void onActionSelected(Record record, Record.Item item) {
                openTaskItem(record, item);
            }

            @Override
            public void onPrimaryAction(Record item) {
                // Downloads with no chosen action, so the result opens the task or finishes the
                // activity.
                startDownload(item.getKey(),false);
            }

        });

        this.fileStore.setListener(this);
        this.recordStore.setListener(this);
        host.notifyListenersReady();
    }

    /**
     * "Force update" runs `performUpdate`. "Update later" closes the dialog and changes nothing,
     * so the installed version stays.
     */
    private void showUpdateWarning(final JSONObject json, final Notification notification) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Force update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                try {
                    performUpdate(json, notification);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Update later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage("You have incomplete tasks,On update,you will loose data").show();
    }

    private BroadcastReceiver queryAnswerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // The check is for the CURRENT_SYNC_ITEMS extra, but the names are read from
                // CURRENT_SYNC_AFOS. The adapter marks the rows whose names match.
                if (data != null && data.hasExtra("com.axonator.extras.CURRENT_SYNC_ITEMS")) {
                    String[] formNames = data.getStringArrayExtra("com.axonator.extras.CURRENT_SYNC_AFOS");
                    Logger.debug("TAG", "AFOS:" + formNames.toString());
                    adapter.selectByNames(formNames);
                    adapter.notifyDataSetChanged();
                }
            }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getActivity() must implement AssetListHost or the cast throws ClassCastException; host is used by
        // nearly every method below.
        host = (AssetListHost) getActivity();
        // Kept for the dialogs and the DataStore calls in the update path.
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_frag_objects, container, false);
        // Without arguments every field keeps its default. Missing int and boolean arguments read
        // as 0 and false, so no tracking form is opened and the activity is not finished after a
        // create.
        Bundle arguments = getArguments();

        if (arguments != null) {
            assetName = arguments.getString("com.axonator.args.FORM.ASSET_NAME");
            if (assetName == null) {
                assetName = "";
            }
            trackingFormId = arguments.getInt("trackingFormId");
            assetFormObjectId = arguments.getString("assetFormObjectId");
            prepopulateData = arguments.getString("com.axonator.extras.PREPOPULATE_DATA");
            finishAfterCreate = arguments.getBoolean("com.axonator.extras.EXTRA_FINISH_AFTER_FO_CREATED");
        }

        return view;
    }

    @Override
    public void onDestroy() {
        cancelPendingSync();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Receivers are removed and all file sync jobs are cancelled. `onResume` registers the
        // receivers again and reloads.
        super.onPause();
        unregisterReceivers();
        fileStore.cancelAll();
    }

    @Override
    public void onResume() {
        // Order: notifications are checked first and may show a dialog; then the local records are
        // read on the executor and the fetch follows; then the receivers are registered; any
        // selection mode left over is ended.
        super.onResume();
        refreshNotifications();
        Logger.debug("TAG", " calling Load Asset Obj onResume");
        reloadAssets(host.getAssetKey(), true);
        registerReceivers();
        ListActionModeCallback<Record> actionMode = this.actionMode;
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deleteConfirmed = false;
        listView = (AxListWithEmptyView) view.findViewById(R.id.asset_object_recycler_view);
        // Local list mode uses the adapter without download controls and adds no pagination scroll
        // listener.
        if (AppUtils.isLocalListMode()) {
            adapter = new AssetListWithoutDownloadAdapter(items, host.getListUser().getRole());
        } else {
            adapter = new AssetListAdapter(items, host.getListUser().getRole());
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        listView.showEmptyViewWithFab(getString(R.string.empty_screen_no_record_here), "",
                getString(R.string.empty_screen_message_open_form),
                getString(R.string.empty_screen_message_submit),
                R.drawable.form_empty_page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAssets("");
            }
        });
        listView.setAdapter(adapter);
        setupListeners();
        RecyclerView.ItemAnimator itemAnimator = listView.getRecyclerView().getItemAnimator();
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        if (!AppUtils.isLocalListMode()) {
            listView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (new AppPrefs(Axonator.getContext()).isPaginationEnabled()) {
                        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (manager != null) {
                            int itemCount = manager.getItemCount();
                            int lastVisible = manager.findLastVisibleItemPosition();
                            // Fetch the next page when the end of the list is near
                            if (!loading && AppUtils.isNetworkAvailable()) {
                                // A page is fetched when the last visible row is within 3 of the
                                // end. With 20 rows and last visible 17, 17+3=20 ≤ 20, so a fetch
                                // starts. With last visible 16, 19 < 20, so none.
                                lastVisible += 3;
                                if (itemCount <= lastVisible) {
                                    startAssetSync(host.getAssetKey());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
        (actionMode = new ListActionModeCallback<Record>(getActivity(), items, R.menu.contextual_menu) {
            @Override
            protected void onSelectionCleared() {
                adapter.deselectAll();
                adapter.notifyDataSetChanged();
            }
        }).addAction(R.id.item_delete, new DeleteSelectionCallback(this));
        // Opened for a tracking form: open its task once the list is set up
        if (trackingFormId != 0 && !AppUtils2.isBlank(assetFormObjectId)) {
            DataStore store = new DataStore(getActivity());
            store.useHelper();
            FormRecord.IdLabel trackingForm = store.getItemPair(trackingFormId);
            Record record;
            // A draft saved locally gives a full record. Otherwise a record holding only the key
            // is built, and `openTaskItem` then downloads it.
            if (FormRecord.isDraftSaved(assetFormObjectId)) {
                FormRecord formRecord = store.findItemByName(assetFormObjectId);
                record = new TripMapper().toTrip(formRecord);
            } else {
                record = new Record();
                record.setKey(assetFormObjectId);
            }
            store.reset();
            final Record.Item item = new Record.Item(trackingForm.getId(), trackingForm.getLabel());
            final Record target = record;
            // Delayed by 500 ms on the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTaskItem(target, item);
                }
            }, 500L);
        }
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(queryAnswerReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncStatusReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
    }

    /**
     * Requests the update to `toVersion`. On a "success" status, pending tasks lead to the warning
     * dialog, otherwise `performUpdate` runs. Whatever the status, analytics are tracked by
     * activity type, the home screen reloads, a sync starts and the dialog closes. Errors dismiss
     * the dialog, track the failure and report it.
     */
    private void updateApp(FormSummary app, String toVersion, Notification notification) {
        final String updateRequestId = UUID.randomUUID().toString();
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Updating application please wait !!!");
        progressDialog.show();
        submitter.submitForm(updateRequestId, app, toVersion, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {
            @Override
            public ApiException mapError(ApiException exc) { return exc; }

            @Override
            public JSONObject process(JSONObject data) { return data; }

            @Override
            public void onResult(JSONObject data) {
                try {
                    if (data.optString("status").equals("success")) {
                        if (data.optBoolean("are_tasks_pending", false)) {
                            showUpdateWarning(data, notification);
                        }else{
                            performUpdate(data,notification);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (getActivity() instanceof ActAppHome){
                    AnalyticsTracker.getInstance().trackAlertAppUpdate(app.getId(), app.getName(), AnalyticsKeys.success);
                    ((ActAppHome) getActivity()).reloadApp();
                }else if(getActivity() instanceof ActNotifications){
                    AnalyticsTracker.getInstance().trackDrawerAppUpdateAlert(app.getId(), app.getName(), AnalyticsKeys.success);
                }
                SyncUtils.startSync();
                progressDialog.dismiss();
            }

            @Override
            public void onError(ApiException error) {
                progressDialog.dismiss();
                if (getActivity() instanceof ActNotifications){
                    AnalyticsTracker.getInstance().trackDrawerAppUpdateAlert(app.getId(), app.getName(), AnalyticsKeys.failed);
                }else if(getActivity() instanceof ActAppHome){
                    AnalyticsTracker.getInstance().trackAlertAppUpdate(app.getId(), app.getName(), AnalyticsKeys.failed);
                }
                ErrorHandler.handleError(error, getActivity());
            }
        });
    }

    // Updates the app for a publish notification unless the app was deleted or access removed
    private void refreshNotifications() {
        List<Notification> notifications = new ArrayList<Notification>();

        Notification lastPublished = null;
        boolean hasPublished = false;
        boolean hasDeleted = false;
        Notification lastDeleted = null;


        notifications = new Notification().loadForApp(getActivity(), host.getApp().getId());
        for (Notification notification : notifications) {
            if (notification.getType() == Notification.NotificationType.NOTIFICATION_PUBLISHED_FOR_TEST
                    || notification.getType() == Notification.NotificationType.NOTIFICATION_APP_PUBLISHED
                    || notification.getType() == Notification.NotificationType.NOTIFICATION_APP_UPDATED
                    || notification.getType() == Notification.NotificationType.NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED) {
                hasPublished = true;
                lastPublished = notification;
                break;
            }
        }
        for (Notification notification : notifications) {
            if (notification.getType() == Notification.NotificationType.NOTIFICATION_APP_DELETED ||
                    notification.getType() == Notification.NotificationType.NOTIFICATION_USER_REMOVED
                    ) {
                hasDeleted = true;
                lastDeleted = notification;
                confirmDeleteApp(lastDeleted);
                break;
            }
        }


        if (hasPublished && lastPublished != null && !hasDeleted) {
            openPublishedApp(lastPublished);
        }
    }

    private void cancelPendingSync() {
        if (pendingCall != null) {
            pendingCall.cancel();
        }
    }

    /**
     * The user has access only if the current workflow's field id appears among the app's forms.
     * Without access, a dialog finishes the activity on OK.
     */
    private void checkWorkflowAccess() {
        DataStore datastore = new DataStore(getContext());
        datastore.useHelper();
        List<FormField> list = datastore.findTasksById(host.getWorkflow().getFormAppId());
        datastore.reset();
        boolean noAccess = true;
        for (FormField formField : list) {
            if (formField.getFieldId() == host.getWorkflow().getFieldId()) {
                noAccess = false;
            }
        }
        if (noAccess) {
            showMessageDialog("You don't have an access to this workflow.");
        }
    }

    /**
     * Finds the row by id. When progress equals total, the count becomes 4. Otherwise total and
     * `courseId` are stored and the count becomes 2. For example, progress 3 of 5 gives count 2
     * and version 5. Ids not in the list are ignored.
     */
    @Override
    public void onProgress(String id, int progress, int total, int courseId) {
        Record trip = findItem(id);
        int position = items.indexOf(trip);
        if (position >= 0) {
            Record item = items.get(position);
            if (item != null) {
                if (progress == total) {
                    item.setCount(4);
                    adapter.notifyItemChanged(position);
                } else {
                    item.setVersion(total);
                    item.setPosition(courseId);
                    item.setCount(2);
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public void onSyncProgress(String id, int vote, int rank, int position) {
        Record trip = findItem(id);
        int index = items.indexOf(trip);
        if (index >= 0) {
            Record item = items.get(index);
            if (item != null) {
                item.setRank(vote);
                item.setVersion(rank);
                item.setPosition(position);
                item.setCount(3);
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onFinished(String id) {
        Record trip = findItem(id);
        int index = items.indexOf(trip);
        if (index >= 0) {
            Record item = items.get(index);
            if (item != null) {
                item.setCount(4);
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onRecordSaved(String taskId, String itemId, DownloadInfo download) {
    }

    @Override
    public void onRecordFailed(String recordId, String reason, DownloadInfo record) {
    }

    // Starts the file check or the file sync for saved records
    private void handleSavedItems(List<Record> records) {
        for (Record trip : records) {
            if (trip == null) continue;
            if ("SAVED".equals(trip.getCoverUrl())) {
                if ((trip.getCount() == 1)) {
                    AppFileList file = new AppFileList();
                    file.setAppId(trip.getKey());
                    file.setFiles(trip.getTags());
                    recordStore.startCheck(trip.getKey(), file);
                } else if (trip.getCount() == 3) {
                    scheduleFileSync(trip);
                }
            }

        }
    }

    /**
     * Unlike the job in `startDownload`, this job also carries the record's extras as values.
     */
    private void scheduleFileSync(Record record) {
        SyncJob job = new SyncJob();
        job.setName(record.getKey());
        job.setKeys(record.getTags());
        job.setValues(record.getExtras());
        try {
            fileStore.start(record.getKey(), job);
        } catch (SecurityException e) {
            e.printStackTrace();
            host.onPermissionDenied();
        }
    }
}
