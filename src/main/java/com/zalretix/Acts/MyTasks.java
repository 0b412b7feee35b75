package com.zalretix.Acts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;
import com.google.android.material.snackbar.Snackbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.function.Consumer;
import app.analytics.AnalyticsTracker;
import app.api.ApiException;
import app.db2.DataStore;
import app.download.DownloadHelper;
import app.download.DownloadInfo;
import app.form.Coordinates;
import app.input.ReportData;
import app.launcher.LegacyStorageLauncher;
import app.model.Record;
import app.model.TaskItem;
import app.model.WorkOrder;
import app.notification.NotificationReceiver;
import app.permission4.LocationSortTasksPrompt;
import app.prefs.LocationPrefs;
import app.request.CancelRequest;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.sync.DataSyncHelper;
import app.sync2.SyncStatusReceiver;
import app.ui2.TaskListAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.AttachmentMap;
import app.util.DialogUtils;
import app.util.SnackbarUtils;
import app.util.ToastHelper;
import paging.RetryPolicy;
import base.BaseActivity;
import filecheck.AppFileList;
import filecheck.FileCheckManager;
import filecheck.FileCheckTask;
import app.listener.OnItemClickListener;
import permission.StoragePermissionActivity;
import sync.SyncJob;
import sync.SyncManager;
import sync.SyncTask;
import taskrepo.LocalTaskRepository;
import taskapi.SyncApi;
import taskapi.SyncRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for its own fileDownloader and fileCheckManager; setupViews registers it
 * with both, and their progress callbacks reach individual rows through updateTask.
 */
public class MyTasks extends BaseActivity implements SyncTask.SyncListener, FileCheckTask.ProgressListener {
   private SearchView searchView;
   private AxListWithEmptyView taskList;
   private TaskListAdapter adapter;
   /**
    * Last text typed in the search box, reused by error, retry and empty-screen reloads; sync
    * completion, notifications and onResume reload with an empty filter instead.
    */
   private String searchQuery = "";
   /**
    * isLoading stops the scroll listener from starting another page request while one is in
    * flight; loadTasks sets it and both callback branches clear it.
    */
   private boolean isLoading, isRefreshing;
   /**
    * Rows backing the adapter. setTasks replaces its contents in place, appendTasks adds pages,
    * and adapter click positions index straight into it.
    */
   private final List<ReportData> tasks = new ArrayList();
   private final SyncManager fileDownloader = new SyncManager();
   private final SyncApi taskRepository = new SyncRequestBuilder();
   private final FileCheckManager fileCheckManager = new FileCheckManager();
   /**
    * Handle of the latest search request only; accept, release and download requests are not
    * stored here, so cancelPendingRequest stops just a page load.
    */
   private CancelRequest pendingRequest;
   /**
    * Paging counters: loadedCount is the number of local rows at the last reload, and removedCount
    * counts server rows dropped by buildTaskList since that reload; loadTasks derives the server
    * offset from both.
    */
   private int loadedCount, removedCount;
   private  ImageView searchCloseButton;
   private  ProgressBar progressBar;
   /**
    * Replaced on every showLoading call, so hideLoading dismisses only the most recently shown
    * dialog.
    */
   private ProgressDialog loadingDialog;
   LocationSortTasksPrompt locationPermissionHelper;
   private  StoragePermissionActivity storagePermissionHelper;



   /**
    * Accepts the task identified by the row's status on the server. process stores the returned
    * work order and queues its attachments, then onResult opens the workflow screen; a null work
    * order just hides the dialog and leaves the list as it is.
    */
   private void acceptTask(final ReportData item) {
      showLoading();
      cancelPendingRequest();
      final String tag = UUID.randomUUID().toString();

      taskRepository.accept(item.getStatus(), tag, new TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException>() {
         @Override public void onResult(WorkOrder workOrder) {
            if (workOrder != null) {
               openWorkflow(item);
            }
            hideLoading();
         }

         @Override public void onError(ApiException error) {
            showError(error); hideLoading();
            // After a failed accept the list is rebuilt with the current search text.
            reloadTasks(searchQuery);
         }

         @Override public ApiException mapError(ApiException error) {
            return error;
         }

         @Override public WorkOrder process(WorkOrder value) {
            if (value != null) {
               // The work order is stored with syncTask, then its attachment map is handed to
               // DownloadHelper.ensureDownloadedFromMap.
               value.syncTask(Axonator.getContext());
               Map<String, String> map = new AttachmentMap(value).toMap();
               DownloadHelper.ensureDownloadedFromMap(map);
               return value;
            }
            return null;
         }
      });
   }

   /**
    * Requests the next page of up to ten server tasks for the search word, using the coordinates
    * saved in LocationPrefs, and appends those not already held locally.
    */
   private void loadTasks(String searchWord) {
      if (isRefreshing) {
         tasks.clear();
         adapter.setItems(Collections.<ReportData>emptyList());
      }
      cancelPendingRequest();
      isLoading = true;
      adapter.startLoadMore();
      showListLoading();
      LocationPrefs prefs = new LocationPrefs(this);
      Coordinates location = new Coordinates();
      location.setLatitude(prefs.getLatitude());
      location.setLongitude(prefs.getLongitude());
      RetryPolicy options = new RetryPolicy();
      // The offset counts server rows already consumed: rows appended since the reload plus rows
      // buildTaskList dropped. Example: a reload leaves 5 local rows, so loadedCount is 5 and the
      // first offset is 5 - 5 + 0 = 0; that page returns 10 with 3 dropped, so tasks holds 12 and
      // removedCount is 3, and the next offset is 12 - 5 + 3 = 10.
      options.offset = tasks.size() - loadedCount + removedCount;
      // Clamped because tasks can shrink below loadedCount, for instance when the isRefreshing
      // branch above empties the list.
      if (options.offset < 0) {
         options.offset = 0;
      }
      Log.d("TAG", "Offset:" + options.offset);
      options.limit = 10;
      final String tag = UUID.randomUUID().toString();
      pendingRequest = taskRepository.search(searchWord, "a", 0L, location, options, tag, new TaskCallback<app.model.ReportData, app.model.ReportData, ApiException, ApiException>() {
         @Override public void onResult(app.model.ReportData limitedSet) {
            isLoading = false;
            adapter.stopLoadMore();
            showList();
            if (isRefreshing) isRefreshing = false;
            // When the response reports more results, the whole list is rebuilt through
            // reloadTasks instead of this page being appended; otherwise the page's records are
            // mapped, filtered against stored tasks and appended.
            if (limitedSet.isHasMore()) {
               reloadTasks(searchQuery);
            } else {
               List<ReportData> result = buildTaskList(limitedSet.getRecords());
               appendTasks(result);
            }
         }

         @Override public void onError(ApiException error) {
            isLoading = false;
            adapter.stopLoadMore();
            showList();
            if (isRefreshing) isRefreshing = false;
            ErrorHandler.handleError(error, MyTasks.this);
         }

         @Override public ApiException mapError(ApiException error) {
            return error;
         }

         // Runs before onResult: clears stored task counts and saves the response's links, with
         // the store opened by useHelper and closed by reset as in the other DataStore uses here.
         @Override public app.model.ReportData process(app.model.ReportData entity) {
            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            dataStore.clearTaskCounts();
            dataStore.saveEntries(entity.getLinks());
            dataStore.reset();
            return entity;
         }
      });
   }

   /**
    * Rebuilds the list from scratch: local tasks replace the rows, a sync-status query is
    * broadcast, work starts for rows in state 1 or 3, then the first server page is requested.
    * removedCount is reset and loadedCount taken after setTasks, so the first page offset computes
    * to zero.
    */
   private void reloadTasks(String filterText) {
      LocationPrefs prefs = new LocationPrefs(this);
      Coordinates location = new Coordinates();
      location.setLatitude(prefs.getLatitude());
      location.setLongitude(prefs.getLongitude());
      // options keeps its default fields here, while loadTasks sets offset and limit on its own
      // instance.
      RetryPolicy options = new RetryPolicy();
      cancelPendingRequest();
      adapter.stopLoadMore();
      showList();
      String tag = UUID.randomUUID().toString();
      removedCount = 0;
      setTasks(new LocalTaskRepository().listNearbyTasks(filterText, "a", 0L, location, options, tag));
      sendSyncQuery();
      startUploads(tasks);
      loadedCount = tasks.size();
      loadTasks(filterText);
   }

   /**
    * Opens ActWorkflowInstance with the row's source as instance id, its status as task id and a
    * heading joined with ": " (type "Audit" and title "Pump 4" give "Audit: Pump 4"). The result
    * comes back under request code 127.
    */
   private void openWorkflow(ReportData item) {
      AnalyticsTracker.getInstance().trackTaskOpened(item.getStatus(), item.getRevision());
      Intent intent = new Intent(this, ActWorkflowInstance.class);
      intent.putExtra("com.axonator.extras.WIID", item.getSource());
      intent.putExtra("com.axonator.extras.TASK_UUID", item.getStatus());
      intent.putExtra("com.axonator.extras.CURRENT_TASK_TITLE", item.getType() + ": " + item.getTitle());
      startActivityForResult(intent, 127);
   }

   /**
    * Registers the four local receivers. onResume calls this on every resume, so each registration
    * must stay paired with unregisterReceivers, which onPause calls.
    */
   private void registerReceivers() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.axonator.actions.SEND_LOCATION_UPDATE");
      LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, intentFilter);

      IntentFilter intArrayFilter = new IntentFilter();
      intArrayFilter.addAction("com.axonator.actions.QUERY_ANSWER");
      LocalBroadcastManager.getInstance(this).registerReceiver(queryAnswerReceiver, intArrayFilter);

      LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, new IntentFilter("com.axonator.actions.SYNC_STATUS_CHANGED"));

      IntentFilter notificationFilter = new IntentFilter("com.axonator.actions.NOTIFICATION_RECEIVED");
      LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, notificationFilter);
   }

   /**
    * Releases the task on the server. process deletes the task's local form and the records and
    * files tied to it. On success the list reloads 1.5 seconds later with the loading dialog kept
    * up until then; on error the dialog closes without a reload.
    */
   private void releaseTask(final ReportData item) {
      showLoading();
      cancelPendingRequest();
      String tag = UUID.randomUUID().toString();
      taskRepository.release(item.getStatus(), tag, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {
         @Override public void onResult(JSONObject flohFormEntity) {
            // Handler() with no looper argument binds to the calling thread's looper, so the
            // delayed reload runs on that thread.
            new Handler().postDelayed(new Runnable() {
               @Override public void run() {
                  retryLoad();
               }
            }, 1500L);
         }

         private void retryLoad() {
            hideLoading();
            reloadTasks(searchQuery);
         }

         @Override public void onError(ApiException error) {
            showError(error);
            hideLoading();
         }

         @Override public ApiException mapError(ApiException error) {
            return error;
         }

         @Override public JSONObject process(JSONObject entity) {
            if (entity != null) {
               DataStore dataStore = new DataStore(MyTasks.this);
               dataStore.useHelper();
               // Only when removeFormByName reports a removal are the file paths of the task's
               // records collected and passed, with the task id as the single key, to
               // DataSyncHelper.removeSyncedEntries.
               if (dataStore.removeFormByName(item.getStatus())) {
                  JSONArray recordsArray = dataStore.getRecordsWithItems(item.getStatus());
                  List<String> fileList = DataSyncHelper.collectAllFilePaths(new JSONArray(), recordsArray);
                  List<String> keys = new ArrayList<>();
                  keys.add(item.getStatus());
                  DataSyncHelper.removeSyncedEntries(new ArrayList<>(), keys, fileList);
               }
               dataStore.reset();
            }
            return entity;
         }
      });
   }

   /**
    * Reloads with an empty filter for broadcast events; any exception is printed and swallowed so
    * it does not leave the receiver callback.
    */
   private void reloadTasksSafely() {
      try {
         reloadTasks("");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Maps local records into rows and replaces the list with them. Field mapping and state codes
    * follow the same rules as buildTaskList, but nothing is filtered out and removedCount is left
    * untouched.
    */
   private void setTasks(List<Record> results) {
      List<ReportData> data = new ArrayList<>();
      if (results != null) {
         for (Record res : results) {
            ReportData mapped = new ReportData();
            mapped.setTitle(res.getRegion());
            mapped.setSubtitle(res.getCountry());
            mapped.setCode(res.getName());
            mapped.setSource(res.getAddress());
            mapped.setAmount(res.getLongitude());
            mapped.setRatio(res.getHeading());
            mapped.setScore(res.getAltitude());
            // The latitude double is truncated to an int for priority: 12.9 gives 12 and -12.9
            // gives -12.
            mapped.setPriority((int) res.getLatitude());
            mapped.setRevision(res.getSortOrder());
            mapped.setType(res.getPrefix());
            mapped.setStatus(res.getMode());
            mapped.setNote(res.getNotes());
            mapped.setOwner(res.getPostalCode());
            // A blank photo value falls back to the system_user string resource.
            mapped.setDescription(AppUtils2.isBlank(res.getPhoto()) ?  getResources().getString(R.string.system_user) : res.getPhoto());
            mapped.setAuthor(res.getQualifier());
            mapped.setLocation(res.getReference());
            mapped.setCreatedDate(AppUtils2.parseDateTime12h(res.getSummary()));
            mapped.setMessage(res.getText());
            mapped.setTotal(res.getVersion());
            // A record without an owner is put in the "assign" category.
            if (res.getOwner() == null) {
               mapped.setCategory("assign");
            } else {
               mapped.setCategory(res.getOwner());
            }
            // Attachment URIs come from the locally stored work order for this task id; without
            // one, tags stay as a new ReportData leaves them.
            WorkOrder record = findTaskRecord(mapped.getStatus());
            if (record != null) {
               AttachmentMap attachments = new AttachmentMap(record);
               Map<String, String> map = attachments.toMap();
               List<String> values = new ArrayList<>();
               for (Map.Entry<String, String> entry : map.entrySet()) {
                  values.add(entry.getValue());
               }
               mapped.setTags(values);
            }
            // Each tag URI is paired with its DownloadHelper id, and allHaveDownloadIds inspects
            // that map below.
            mapped.setExtras(buildDownloadIds(mapped.getTags()));
            // State code: adhoc rows get 4; rows whose stored work order has a primary task get 3
            // when every attachment already has a download id, otherwise 1; all other rows get 0.
            // startUploads acts on 1 with a file check and on 3 with a download.
            if (mapped.getCategory().equals("adhoc")) {
               mapped.setMinValue(4);
            } else if (record != null && record.getPrimaryTask()!= null) {
               boolean allFilesQueued = allHaveDownloadIds(mapped.getExtras());
               if (allFilesQueued) {
                  mapped.setMinValue(3);
               } else {
                  mapped.setMinValue(1);
               }
            } else {
               mapped.setMinValue(0);
            }
            data.add(mapped);
         }
      }
      // Cleared and refilled in place, so the other methods keep reading the same list object.
      tasks.clear();
      tasks.addAll(data);
      adapter.setItems(tasks);
   }

   /**
    * ErrorHandler gets the error first; only when it returns false is a dialog shown that cannot
    * be dismissed except through its OK button.
    */
   private void showError(ApiException error) {
      if (ErrorHandler.handleError(error, this)) return;
      Dialog dialog = DialogUtils.showErrorDialog(this, error, getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialogInterface, int i) {}
      });
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
   }

   private void showLoading() {
      loadingDialog = new ProgressDialog(this);
      loadingDialog.setMessage("Loading...");
      loadingDialog.setCancelable(false);
      loadingDialog.show();
   }

   /**
    * While a page loads, the progress bar replaces the search close button; showList swaps them
    * back.
    */
   private void showListLoading() {
      searchCloseButton.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);
   }

   /**
    * Offers a refresh action that reloads with the current search text; the message may wrap to
    * two lines.
    */
   private void showRefreshSnackbar() {
      Snackbar snackbar = SnackbarUtils.make(taskList, R.string.label_refresh_task_objects).setAction(R.string.label_task_tab_refresh, new View.OnClickListener() {
         @Override public void onClick(View view) {
            onRefreshClicked(view);
         }
      });
      TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
      textView.setMaxLines(2);
      snackbar.show();
   }

   private void unregisterReceivers() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(queryAnswerReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
   }

   /**
    * A location update does not reload the list by itself; it only offers a refresh through the
    * snackbar.
    */
   private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
         if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.axonator.actions.SEND_LOCATION_UPDATE"))
               showRefreshSnackbar();
         }
      }
   };

   public List<ReportData> buildTaskList(List<Record> records) {
      List<ReportData> jobs = new ArrayList<>();
      if (records != null) {
         for (Record r : records) {
            ReportData task = new ReportData();
            task.setTitle(r.getRegion());
            task.setSubtitle(r.getCountry());
            task.setCode(r.getName());
            task.setSource(r.getAddress());
            task.setAmount(r.getLongitude());
            task.setRatio(r.getHeading());
            task.setScore(r.getAltitude());
            task.setPriority((int) r.getLatitude());
            task.setRevision(r.getSortOrder());
            task.setType(r.getPrefix());
            task.setStatus(r.getMode());
            task.setNote(r.getNotes());
            task.setOwner(r.getPostalCode());
            task.setDescription(AppUtils2.isBlank(r.getPhoto()) ?  getResources().getString(R.string.system_user) : r.getPhoto());
            task.setAuthor(r.getQualifier());
            task.setCreatedDate(AppUtils2.parseDateTime12h(r.getSummary()));
            task.setMessage(r.getText());
            task.setTotal(r.getVersion());
            task.setLocation(r.getReference());
            if (r.getOwner() == null) {
               task.setCategory("assign");
            } else {
               task.setCategory(r.getOwner());
            }
            WorkOrder rec = findTaskRecord(task.getStatus());
            if (rec != null) {
               AttachmentMap mapped = new AttachmentMap(rec);
               Map<String, String> m = mapped.toMap();
               List<String> tags = new ArrayList<>();
               for (Map.Entry<String, String> entry : m.entrySet()) {
                  tags.add(entry.getValue());
               }
               task.setTags(tags);
            }
            task.setExtras(buildDownloadIds(task.getTags()));
            if (task.getCategory().equals("adhoc")) {
               task.setMinValue(4);
            } else if (rec != null && rec.getPrimaryTask()!= null) {
               boolean allQueued = allHaveDownloadIds(task.getExtras());
               if (allQueued) {
                  task.setMinValue(3);
               } else {
                  task.setMinValue(1);
               }
            } else {
               task.setMinValue(0);
            }
            jobs.add(task);
         }
      }
      DataStore storage = new DataStore(this);
      storage.useHelper();
      // Each stored status list is checked in turn; once a row is removed later lists cannot match
      // it again, but two rows sharing a status are both removed and both counted.
      List<TaskItem> items = storage.findTasks(0, "DRAFT", "");
      List<TaskItem> items2 = storage.findTasks(0, "TODO", "");

      for (TaskItem ti : items) {
         Iterator<ReportData> iter = jobs.iterator();
         while (iter.hasNext()) {
            ReportData r = iter.next();
            if (r.getStatus().equals(ti.getTaskId())) {
               iter.remove();
               removedCount++;
            }
         }
      }
      for (TaskItem ti : items2) {
         Iterator<ReportData> iter = jobs.iterator();
         while (iter.hasNext()) {
            ReportData r = iter.next();
            if (r.getStatus().equals(ti.getTaskId())) {
               iter.remove();
               removedCount++;
            }
         }
      }
      List<TaskItem> items3 = storage.findTasks(0, "DONE", "");
      for (TaskItem ti : items3) {
         Iterator<ReportData> iter = jobs.iterator();
         while (iter.hasNext()) {
            ReportData r = iter.next();
            if (r.getStatus().equals(ti.getTaskId())) {
               iter.remove();
               removedCount++;
            }
         }
      }
      List<TaskItem> items4 = storage.findTasks(0, "REJECT", "");
      for (TaskItem ti : items4) {
         Iterator<ReportData> iter = jobs.iterator();
         while (iter.hasNext()) {
            ReportData r = iter.next();
            if (r.getStatus().equals(ti.getTaskId())) {
               iter.remove();
               removedCount++;
            }
         }
      }
      // Closes the store opened above before the filtered rows are returned.
      storage.reset();
      return jobs;
   }

   /**
    * An empty page changes nothing. Otherwise the rows are added, the adapter receives the whole
    * list, and file work starts only for the new rows, so earlier rows are not started again.
    */
   private void appendTasks(List<ReportData> newTasks) {
      if (newTasks.size() > 0) {
         tasks.addAll(newTasks);
         adapter.setItems(tasks);
         startUploads(newTasks);
      }
   }

   /**
    * cancel is called even if the request already finished, and the handle is not cleared
    * afterwards.
    */
   private void cancelPendingRequest() {
      if (pendingRequest != null) {
         pendingRequest.cancel();
      }
   }

   /**
    * Downloads the task's work order behind a progress dialog the user cannot dismiss. process
    * stores the work order when its id is 0 and refreshes the matching row's attachment URIs;
    * onResult then starts a file download job for that row.
    */
   private void downloadTask(ReportData item) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage("Initializing Download");
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
      dialog.show();
      final String tag = UUID.randomUUID().toString();
      final ProgressDialog progress = dialog;
      TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException> callback = new TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException>() {
         @Override public void onResult(WorkOrder entity) {
            progress.dismiss();
            if (entity == null) return;
            // The row is looked up by the work order's primary task id, not by the tapped item,
            // and must still be in the list for the download to start.
            ReportData task = findTask(entity.getPrimaryTask().getTaskId());
            if (task != null) {
               SyncJob job = new SyncJob();
               job.setName(task.getStatus());
               job.setKeys(task.getTags());
               job.setValues(task.getExtras());
               try {
                  fileDownloader.start(entity.getPrimaryTask().getTaskId(), job);
               } catch (SecurityException e) {
                  e.printStackTrace();
                  requestStoragePermission();
               }
            }
         }

         @Override public void onError(ApiException error) {
            progress.dismiss();
            ErrorHandler.handleError(error, MyTasks.this);
         }

         @Override public ApiException mapError(ApiException error) {
            return error;
         }

         @Override public WorkOrder process(WorkOrder entity) {
            if (entity != null) {
               // A work order id of 0 is the case that gets stored locally with syncTask before
               // its attachments are read.
               if (entity.getWorkOrderId() == 0)
                  entity.syncTask(Axonator.getContext());
               AttachmentMap mapped = new AttachmentMap(entity);
               Map<String, String> map = mapped.toMap();
               List<String> fileUris = new ArrayList<>();
               for (Map.Entry<String, String> entry : map.entrySet()) {
                  fileUris.add(entry.getValue());
               }
               ReportData task = findTask(entity.getPrimaryTask().getTaskId());
               if (task != null)
                  task.setTags(fileUris);
               return entity;
            }
            return null;
         }
      };
      // A fresh SyncRequestBuilder is used and the returned handle is dropped, so
      // cancelPendingRequest does not reach this request.
      new SyncRequestBuilder().download(item.getStatus(), tag, callback);
   }

   /**
    * Maps each attachment URI to the id DownloadHelper.findIdByUri returns; duplicate URIs
    * collapse into one key.
    */
   private Map<String, Long> buildDownloadIds(List<String> uris) {
      Map<String, Long> ids = new HashMap<>();
      for (String uri : uris) {
         ids.put(uri, DownloadHelper.findIdByUri(uri));
      }
      return ids;
   }

   /**
    * Linear search by status; returns the first match, or null when no row matches.
    */
   private ReportData findTask(String code) {
      for (ReportData task : tasks) {
         if (task != null && code.equals(task.getStatus())) {
            return task;
         }
      }
      return null;
   }

   /**
    * Applies a change to the row with the given status and redraws only its position; nothing
    * happens when no row has that status.
    */
   private void updateTask(String code, Consumer<ReportData> fun) {
      ReportData item = findTask(code);
      int pos = tasks.indexOf(item);
      if (pos >= 0) {
         ReportData task = tasks.get(pos);
         if (task != null) {
            fun.accept(task);
            adapter.updateItem(task, pos);
         }
      }
   }

   /**
    * Broadcasts a query with an empty current-items extra; queryAnswerReceiver, registered for
    * QUERY_ANSWER while the activity is resumed, handles the replies.
    */
   private void sendSyncQuery() {
      Intent intent = new Intent("com.axonator.actions.QUERY");
      intent.putExtra("com.axonator.extras.CURRENT_SYNC_ITEMS", "");
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   /**
    * Opens a DataStore for a single lookup and resets it before returning; the mappers call this
    * once per row.
    */
   private WorkOrder findTaskRecord(String status) {
      DataStore storage = new DataStore(Axonator.getContext());
      storage.useHelper();
      WorkOrder rec = storage.findRecord(status);
      storage.reset();
      return rec;
   }

   /**
    * Does nothing when no dialog was shown or it is already closed.
    */
   private void hideLoading() {
      if (loadingDialog != null && loadingDialog.isShowing())
         loadingDialog.dismiss();
   }

   private void showList() {
      searchCloseButton.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.INVISIBLE);
   }

   // True when the map is non-empty and no entry holds -1 (no download id).
   public boolean allHaveDownloadIds(Map<String, Long> idMap) {
      if (idMap == null || idMap.isEmpty()) {
         return false;
      }
      boolean allQueued = true;
      for (Map.Entry<String, Long> entry : idMap.entrySet()) {
         if (!allQueued || entry.getValue() == -1L) {
            allQueued = false;
            break;
         }
      }
      return allQueued;
   }
   /**
    * Asks only when storage access is not granted, and the answer arrives in
    * onRequestPermissionsResult under code 99. storagePermissionHelper is created in setupViews,
    * so this must not run before that.
    */
   public  void requestStoragePermission(){
      if(!storagePermissionHelper.isGranted()){
         storagePermissionHelper.requestPermission();
      }
   }


   /**
    * Starts a download job keyed by the row's status, with the tag URIs as keys and the
    * download-id map as values.
    */
   private void startFileDownload(ReportData task) {
      SyncJob job = new SyncJob();
      job.setName(task.getStatus());
      job.setKeys(task.getTags());
      job.setValues(task.getExtras());
      try {
         fileDownloader.start(task.getStatus(), job);
      } catch (SecurityException e) {
         e.printStackTrace();
         requestStoragePermission();
      }
   }

   /**
    * Starts work per row by state code: 1 starts a file check through fileCheckManager, 3 starts a
    * download, and 0, 2 and 4 start nothing.
    */
   private void startUploads(List<ReportData> list) {
      for (ReportData task : list) {
         if (task.getMinValue() == 1) {
            AppFileList fileList = new AppFileList();
            fileList.setAppId(task.getStatus());
            fileList.setFiles(task.getTags());
            fileCheckManager.startCheck(task.getStatus(), fileList);
         } else if (task.getMinValue() == 3) {
            startFileDownload(task);
         }
      }
   }

   /**
    * Used by onSyncProgress. When current reaches max the row becomes 4; otherwise max and
    * progress are recorded and the row becomes 2. Example: 3 of 5 gives state 2 with max 5, while
    * 5 of 5 gives 4.
    */
   private static void applyProgress(int current, int max, int progress, ReportData task) {
      if (current == max) {
         task.setMinValue(4);
      } else {
         task.setMaxValue(max);
         task.setOffset(progress);
         task.setMinValue(2);
      }
   }

   /**
    * Used by onProgress: records current, max and progress and sets state 3 whatever the counts
    * are.
    */
   private static void updateProgressState(int current, int max, int progress, ReportData task) {
      task.setQuantity(current);
      task.setMaxValue(max);
      task.setOffset(progress);
      task.setMinValue(3);
   }

   /**
    * Cancels the outstanding page request before the activity goes away.
    */
   @Override protected void onDestroy() {
      cancelPendingRequest();
      super.onDestroy();
   }

   /**
    * The home arrow finishes the activity, and the item is still passed on to the superclass.
    */
   @Override public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) finish();
      return super.onOptionsItemSelected(item);
   }

   /**
    * While paused, receivers are unregistered and all running downloads cancelled; onResume
    * registers them again and reloads, which restarts work for rows in states 1 and 3.
    */
   @Override protected void onPause() {
      unregisterReceivers();
      fileDownloader.cancelAll();
      super.onPause();
   }

   /**
    * Callbacks identify the task by its status string, which updateTask matches against each row's
    * status.
    */
   @Override public void onProgress(String status, int current, int max, int progress) {
      updateTask(status, task -> updateProgressState(current, max, progress, task));
   }

   @Override public void onSyncProgress(String status, int current, int max, int progress) {
      updateTask(status, task -> applyProgress(current, max, progress, task));
   }

   /**
    * Receivers are registered before reloadTasks, so queryAnswerReceiver is already listening when
    * sendSyncQuery broadcasts; the reload uses an empty filter rather than searchQuery.
    */
   @Override protected void onResume() {
      registerReceivers();
      reloadTasks("");
      super.onResume();
   }

   /**
    * A finished job moves the row to state 4.
    */
   @Override public void onFinished(String status) {
      updateTask(status, task -> clearTaskStatus(task));
   }

   /**
    * The request codes match the helpers built in setupViews: 234 for location and 99 for storage.
    * After a storage grant, components are launched only when legacy storage is in use.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == 234) {
         if(locationPermissionHelper.isGranted()){
            // Location updates start now that they are allowed, so tasks can be ordered by
            // distance.
            locationClient.startTracking();
            locationClient.requestUpdates();
         }
      }else if (requestCode==99){
         if(storagePermissionHelper.isGranted()){
            if(LegacyStorageLauncher.hasLegacyStorage()){
               LegacyStorageLauncher.launchComponents();
            }
         }
      }
   }

    @Override
   protected int getLayoutId() {
      return R.layout.activity_my_tasks;
   }



   /**
    * Wires the toolbar, list, adapter, search box, scroll paging, listeners and permission
    * helpers, then asks for location permission.
    */
   @Override protected void setupViews() {
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar.setNavigationIcon(R.drawable.anx_green_back_arrow);
      taskList = (AxListWithEmptyView) findViewById(R.id.recycler_view);
      searchView = findViewById(R.id.searchBox);
      progressBar = findViewById(R.id.progressBar2);
      searchCloseButton = searchView.findViewById(R.id.search_close_btn);
      adapter = new TaskListAdapter();
      LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
      taskList.setLayoutManager(manager);
      taskList.showEmptyViewWithFab(getString(R.string.empty_screen_my_tasks_description),
              getString(R.string.empty_screen_my_tasks_description_message),
              getString(R.string.empty_screen_my_tasks_description_message), "", R.drawable.form_empty_page, new View.OnClickListener() {
                 @Override public void onClick(View view) {
                    onEmptyRetry(view);
                 }
              });
      taskList.setAdapter(adapter);
      // Change animations are off so the frequent updateItem calls during progress redraw rows in
      // place.
      SimpleItemAnimator animator = ((SimpleItemAnimator) taskList.getRecyclerView().getItemAnimator());
      Objects.requireNonNull(animator).setSupportsChangeAnimations(false);
      adapter.setItemClickListener(new OnItemClickListener() {
         // The adapter position indexes tasks directly, so the adapter must show rows in the same
         // order as tasks.
         @Override public void onItemClick(int i) {
            ReportData model = tasks.get(i);
            // A getTotal of 2 asks for an accept confirmation first; any other value opens the
            // workflow at once.
            if (model.getTotal()!= 0 && model.getTotal()== 2)
               confirmAcceptTask(model);
            else
               openWorkflow(model);
         }
      });
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override public boolean onQueryTextChange(String newText) {
            // Every text change stores the text and rebuilds the list; returning false on submit
            // leaves submission to SearchView's default handling.
            searchQuery = newText;
            reloadTasks(newText);
            return false;
         }
         @Override public boolean onQueryTextSubmit(String s) {
            return false;
         }
      });
      searchView.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            onSearchClicked(view);
         }
      });
      // Loads the next page when scrolling comes within three rows of the end. Example: 20 rows
      // with row 17 the last visible gives 20 <= 20, so a page is requested unless one is already
      // loading.
      taskList.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItemPositions = layoutManager.findLastVisibleItemPosition();
            if (!isLoading) {
               if (totalItemCount <= lastVisibleItemPositions + 3) {
                  loadTasks(searchView.getQuery().toString());
               }
            }
         }
      });
      fileDownloader.setListener(this);
      fileCheckManager.setListener(this);
      adapter.setTaskActionListener(new TaskListAdapter.TaskActionListener() {
         @Override public void onTaskTapped(ReportData model) {
            // Removes the row's failed downloads and tells the user they are being retried.
            DownloadHelper.removeFailedDownloads(model.getTags());
            new ToastHelper(Axonator.getContext()).showShortToast("Retrying failed files");
         }

         @Override public void onTaskAssigned(ReportData model) {
            // Cancels the row's download and clears its selection, quantity, download ids and
            // progress before redrawing it; the state code and tags are kept.
            fileDownloader.cancel(model.getStatus());
            model.setSelected(false);
            model.setQuantity(0);
            model.getExtras().clear();
            model.setMaxValue(0);
            model.setOffset(0);
            int pos = tasks.indexOf(model);
            adapter.updateItem(model, pos);
         }

         // A getTotal of 2 goes through accept confirmation; any other value downloads directly.
         @Override public void onTaskSynced(ReportData model) {
            if(model.getTotal()!= 0 && model.getTotal()== 2)
               confirmAcceptTask(model);
            else
               downloadTask(model);
         }

         @Override public void onTaskLongPressed(ReportData model) { }

         // A getTotal of 2 leads to accept and 3 to release; other values do nothing.
         @Override public void onAssignReleaseClicked(ReportData model) {
            if(model.getTotal()!= 0 && model.getTotal()== 2)
               confirmAcceptTask(model);
            else if(model.getTotal()!= 0 && model.getTotal()== 3)
                confirmRelease(model);
         }
      });
      // These request codes are the ones onRequestPermissionsResult checks.
      storagePermissionHelper = new StoragePermissionActivity(this, searchView, 99);
      locationPermissionHelper = new LocationSortTasksPrompt(this, searchView, 234);
      requestLocationPermission();
   }

   private void onRefreshClicked(View v) {
      reloadTasks(searchView.getQuery().toString());
   }

   /**
    * Release runs only from the confirmation's positive button, which reuses the title string as
    * its label.
    */
   private void confirmRelease(final ReportData item) {
      AppUtils.showConfirmationDialog(this, R.string.dialog_release_task_title, R.string.dialog_release_task_body,
              R.string.dialog_release_task_title, R.string.alert_dialog_cancel, true, new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialog, int which) {
            onReleaseConfirmed(item, dialog, which);
         }
      }, null);
   }

   private void requestLocationPermission(){
      locationPermissionHelper.requestPermission();
   }

   /**
    * Accept runs only from the confirmation's positive button, which reuses the title string as
    * its label.
    */
   private void confirmAcceptTask(final ReportData item) {
      AppUtils.showConfirmationDialog(this, R.string.dialog_accept_task_title, R.string.dialog_accept_task_body,
              R.string.dialog_accept_task_title, R.string.alert_dialog_cancel,
              true, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            onAcceptConfirmed(item, dialog, which);
         }
      }, null);
   }

   @Override public void onRecordSaved(String appId, String file, DownloadInfo info) { }

   @Override public void onRecordFailed(String appId, String file, DownloadInfo info) { }

   private void onAcceptConfirmed(final ReportData item, DialogInterface dialog, int which) {
      acceptTask(item);
   }

   private void onEmptyRetry(View v) {
      reloadTasks(searchQuery);
   }

   private void onSearchClicked(View v) {
      searchView.onActionViewExpanded();
   }

   /**
    * Completion uses state 4, the same code adhoc rows get in the mappers.
    */
   private static void clearTaskStatus(ReportData task) {
      task.setMinValue(4);
   }

   /**
    * Acts only when the reply carries the CURRENT_SYNC_ITEMS extra, then passes a string array
    * extra from the same intent to adapter.markSelected.
    */
   private final BroadcastReceiver queryAnswerReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
         if (intent != null && intent.hasExtra("com.axonator.extras.CURRENT_SYNC_ITEMS")) {
            String[] counters = intent.getStringArrayExtra("com.axonator.extras.CURRENT_SYNC_TFOS");
            adapter.markSelected(counters);
         }
      }
   };

   private void onReleaseConfirmed(ReportData item, DialogInterface dialog, int which) {
      releaseTask(item);
   }

   /**
    * A completed data sync rebuilds the list with an empty filter; a failed one only shows a
    * toast.
    */
   private final BroadcastReceiver syncStatusReceiver = new SyncStatusReceiver() {
      @Override
      protected void onDataSyncCompleted(Intent intent) {
         super.onDataSyncCompleted(intent);
         reloadTasks("");
      }

      @Override
      protected void onDataSyncFailed(Intent intent) {
         super.onDataSyncFailed(intent);
         new ToastHelper(Axonator.getContext()).showShortToast("Failed to sync, try again later");
      }
   };

   /**
    * Each handled notification event runs its superclass handling first and then rebuilds the list
    * through reloadTasksSafely.
    */
   private final BroadcastReceiver notificationReceiver = new NotificationReceiver() {
      @Override protected void onAppDataClear() {
         super.onAppDataClear();
         reloadTasksSafely();
      }

      @Override protected void onAssignTaskFillFormCompleted(Intent intent) {
         super.onAssignTaskFillFormCompleted(intent);
         reloadTasksSafely();
      }

      @Override protected void onCancelTask(Intent intent) {
         super.onCancelTask(intent);
         reloadTasksSafely();
      }

      @Override protected void onFormTask(Intent intent) {
         super.onFormTask(intent);
         reloadTasksSafely();
      }

      @Override
      protected void onTaskReleased(Intent intent) {
         super.onTaskReleased(intent);
         reloadTasksSafely();
      }
   };
}
