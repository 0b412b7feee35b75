/*
 * Shows the selected work order's tasks in a list: locally stored tasks load first, then server
 * pages of 10 are appended as the user scrolls, with server tasks already held locally filtered
 * out. Each row's minValue, set from local data and file lookups, decides whether a file check or
 * a tracked download starts, and the trackers' progress callbacks rewrite it. Row taps, long
 * presses and the accept, release and download actions go through confirmation dialogs and API
 * calls whose callbacks refresh the list. Broadcast receivers active between onResume and onPause,
 * plus the host's callbacks, trigger refreshes.
 */
package app.afo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zalretix.Acts.ActWorkflowInstance;
import com.zalretix.Acts.FinalAFOTabActivity;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.analytics.AnalyticsTracker;
import app.api.ApiException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.ValueCallback;
import app.sync.DataSyncHelper;
import app.db2.DataStore;
import app.download.DownloadHelper;
import app.download.DownloadInfo;
import filecheck.AppFileList;
import filecheck.FileCheckManager;
import filecheck.FileCheckTask;
import app.form.Coordinates;
import host.HostActivity;
import host.HostListener;
import app.input.ReportData;
import app.model.Record;
import app.model.TaskItem;
import app.model.WorkOrder;
import app.notification.NotificationReceiver;
import paging.RetryPolicy;
import app.prefs.LocationPrefs;
import app.request.CancelRequest;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import ui.list.ListActionModeCallback;
import sync.SyncJob;
import sync.SyncManager;
import sync.SyncTask;
import app.sync2.SyncStatusReceiver;
import taskapi.SyncApi;
import taskapi.SyncRequestBuilder;
import taskrepo.LocalTaskRepository;
import app.ui2.TaskListAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.AttachmentMap;
import app.util.DialogUtils;
import app.util.ToastHelper;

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

public class TaskListFragment extends Fragment implements
        SyncTask.SyncListener, FileCheckTask.ProgressListener {

    /**
     * Backing list shared by the adapter, the selection mode and the id lookups; storeTasks
     * replaces its contents, addTasks appends server pages, and its size feeds the paging offset.
     */
    private final List<ReportData> tasks = new ArrayList<>();
    private final TaskListAdapter taskAdapter = new TaskListAdapter();
    /**
     * Tracks downloads keyed by task status id; this fragment is its listener, onTaskAssigned
     * cancels one entry and onPause cancels all of them.
     */
    private final SyncManager downloadTracker = new SyncManager();
    /**
     * Runs file checks keyed by task status id for rows whose minValue is 1; this fragment is its
     * listener too.
     */
    private final FileCheckManager answerTracker = new FileCheckManager();
    /**
     * Handles the accept, release and paged search calls; it is package-visible and not final, so
     * other code in the package can replace it.
     */
    SyncApi taskApi = new SyncRequestBuilder();
    /**
     * A fresh random id is generated before each local load and each server search and passed
     * along with it.
     */
    String lastRequestId = null;
    /**
     * The hosting activity, cast in onCreate; loads and refreshes read the search text, search
     * config and selected work order from it.
     */
    HostActivity host;
    /**
     * Created in onViewCreated over the tasks list, so it is null before that; onResume and the
     * host callbacks finish it.
     */
    ListActionModeCallback<ReportData> selectionMode;
    /**
     * True while a server page is being requested; set in loadNextPage and cleared by
     * resetLoadingState, it keeps the scroll listener from issuing overlapping page loads.
     */
    private boolean loading;
    private AxListWithEmptyView listView;
    private ProgressDialog loadingDialog;
    /**
     * Number of locally loaded tasks at the last loadFirstPage, subtracted from tasks.size() when
     * the server offset is computed.
     */
    private int serverTaskCount;
    /**
     * Server rows dropped by filterTasks since the last loadFirstPage; added back into the offset
     * because those rows were consumed from the server but not listed.
     */
    private int skippedCount;
    /**
     * Last search text taken from the host callbacks; onResume and the accept and release
     * callbacks refresh with it.
     */
    private String searchText = "";
    /**
     * Holds only the latest paged search; accept, release and download requests are not stored
     * here.
     */
    private CancelRequest pendingRequest;
    private FloatingActionButton fab;
    /**
     * When true, the next loadNextPage clears the list first; resetLoadingState turns it off after
     * a search result or error.
     */
    private boolean refreshRequested;
    /**
     * Blocks refreshTasks and the refresh in onResume while true; cancelPendingRequest sets it
     * back to false.
     */
    private boolean suppressed = false;
    /**
     * Receives each server page: process passes the data through unchanged, and both outcome
     * methods reset the loading state and notify the host before doing their own work.
     */
    TaskCallback<app.model.ReportData, app.model.ReportData, ApiException, ApiException> searchCallback = new TaskCallback<app.model.ReportData, app.model.ReportData, ApiException, ApiException>() {
        @Override
        public app.model.ReportData process(app.model.ReportData input) {
            return input;
        }

        @Override
        public void onResult(app.model.ReportData result) {
            resetLoadingState();
            host.notifyListChanged();
            List<Record> records = result.getRecords();
            // Server tasks already stored locally are removed here, which also raises skippedCount
            // for the next page offset.
            List<ReportData> fbList = filterTasks(records);
            addTasks(fbList);
            // Stored task counts are cleared, this response's links saved and the store helper
            // reset before the tabs refresh; the cast requires the activity to be a
            // FinalAFOTabActivity.
            DataStore HelperAgent = new DataStore(Axonator.getContext());
            HelperAgent.useHelper();
            HelperAgent.clearTaskCounts();
            HelperAgent.saveEntries(result.getLinks());
            HelperAgent.reset();
            ((FinalAFOTabActivity) getActivity()).refreshTabs();
            // With more results available, the whole load restarts through reloadTasks with the
            // host's current text, which reloads local tasks and resets serverTaskCount and
            // skippedCount.
            if (result.isHasMore()) {
                reloadTasks(host.getSearchText());
            }

        }

        @Override
        public void onError(ApiException error) {
            resetLoadingState();
            host.notifyListChanged();
            // Loading is cleared before the error is shown, so scrolling can request the page
            // again.
            ErrorHandler.handleError(error, getActivity());
        }

        @Override
        public ApiException mapError(ApiException error) {
            return error;
        }
    };

    /**
     * Runs the base receiver's handling first, then toasts on a failed data sync or reloads the
     * list when a sync ends.
     */
    private final BroadcastReceiver syncStatusReceiver = new SyncStatusReceiver() {
        @Override
        protected void onDataSyncFailed(Intent intent) {
            super.onDataSyncFailed(intent);
            new ToastHelper(Axonator.getContext()).showShortToast("Failed to sync, try again later");
        }

        @Override
        protected void onSyncEnded(Intent intent) {
            super.onSyncEnded(intent);
            // In the last-used-task mode the list reloads around the host's last used task, and an
            // empty value there loads only local tasks; any other mode reloads with an empty
            // search.
            String mode = host.getSearchConfig().getTaskListSetting();
            if (mode.equals("search_and_last_used_task")) {
                refreshTasks(host.getLastUsedTask());
            } else {
                refreshTasks("");
            }
        }
    };
    /**
     * Marks rows as selected in the adapter from the id array carried by a query answer; intents
     * without the sync-items extra are ignored.
     */
    private final BroadcastReceiver queryAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("com.axonator.extras.CURRENT_SYNC_ITEMS")) {
                String[] tfoIds = intent.getStringArrayExtra("com.axonator.extras.CURRENT_SYNC_TFOS");
                taskAdapter.markSelected(tfoIds);
            }
        }
    };
    /**
     * Each notification kind overridden here leads to the same handleNotification refresh.
     */
    private final BroadcastReceiver notificationReceiver = new NotificationReceiver() {
        @Override
        protected void onCancelTask(Intent intent) {
            handleNotification();
        }

        @Override
        protected void onAssignTaskFillFormCompleted(Intent intent) {
            handleNotification();
        }

        @Override
        protected void onFormTask(Intent intent) {
            handleNotification();
        }

        @Override
        protected void onAppDataClear() {
            handleNotification();
        }

        @Override
        protected void onTaskReleased(Intent intent) {
            handleNotification();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the activity is a HostActivity; host is set
        // here before any view callback uses it.
        host = (HostActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                        ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since a fragment returns its view unattached and the
        // framework adds it to the container.
        View rootView = inflater.inflate(R.layout.fragment_frag_tasks, container, false);

        listView = rootView.findViewById(R.id.task_recycler_view);
        fab = rootView.findViewById(R.id.fab_refresh_task_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        // The empty view gets the same message twice and onEmptyViewClick as its click handler,
        // which checks the network before refreshing.
        listView.showEmptyViewWithFab(getString(R.string.empty_screen_my_tasks_description),
                getString(R.string.empty_screen_my_tasks_description_message),
                getString(R.string.empty_screen_my_tasks_description_message),
                "", R.drawable.form_empty_page,
                this::onEmptyViewClick);

        // Keeps the refresh button hidden whenever the adapter is empty.
        observeAdapterChanges();
        listView.setAdapter(taskAdapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancels any in-flight paged search before destruction; accept, release and download
        // requests are not cancelled here.
        cancelPendingRequest();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are registered in onResume and removed here, so broadcasts are handled only
        // while the fragment is resumed; all tracked downloads are cancelled as well.
        unregisterReceivers();
        downloadTracker.cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
        // Each resume reloads the list with the stored search text unless refreshes are
        // suppressed, and any open selection is ended.
        if (!suppressed) {
            if (searchText.isEmpty()) searchText = "";
            refreshTasks(searchText);
        }
        if (selectionMode != null) selectionMode.finish();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // setupListeners reads fab, which onCreateView has already bound, and it runs before the
        // scroll listener and selection mode are built.
        setupListeners();
        RecyclerView.ItemAnimator pAnimator = listView.getRecyclerView().getItemAnimator();
        ((SimpleItemAnimator) Objects.requireNonNull(pAnimator)).setSupportsChangeAnimations(false);
        listView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@androidx.annotation.NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Paging is skipped in the last-used-task mode while the search text is blank,
                // matching refreshTasks, which loads only local tasks in that case.
                String mode = host.getSearchConfig().getTaskListSetting();

                if (mode.equals("search_and_last_used_task") &&
                        AppUtils2.isBlank(host.getSearchText()))
                    return;

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // Loads the next page when within three rows of the end: with 20 items and the
                // last visible position 17, 20 <= 20 triggers it; at position 16, 20 <= 19 does
                // not.
                if (!loading && (totalItemCount <= (lastVisibleItemPosition + 3))) {
                    String searchText = host.getSearchText();
                    loadNextPage(searchText, false);
                }
            }

            @Override
            public void onScrolled(@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Selection runs over the same tasks list the adapter shows; clearing the selection also
        // clears the adapter's selections.
        selectionMode = new ListActionModeCallback<ReportData>(getActivity(), tasks, R.menu.contextual_menu) {
            @Override
            protected void onSelectionCleared() {
                taskAdapter.clearSelections();
            }
        };
        // The delete menu item runs DeleteTasksAction, which asks for confirmation before anything
        // is removed.
        selectionMode.addAction(R.id.item_delete, new DeleteTasksAction(this));

    }

    /**
     * Clicks the empty view's button and refreshes the tabs; any exception, such as a failed cast
     * when the activity is not a FinalAFOTabActivity, is printed and ignored.
     */
    public void handleNotification() {
        try {
            triggerEmptyViewAction();
            ((FinalAFOTabActivity) getActivity()).refreshTabs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public List<ReportData> filterTasks(List<Record> records) {
        List<ReportData> fbList = convertTasks(records);
        DataStore HelperAgent = new DataStore(getActivity());
        HelperAgent.useHelper();
        List<TaskItem> drafts = HelperAgent.findTasks(host.getSelectedWorkOrder().getFieldId(), "DRAFT", host.getSearchText());
        List<TaskItem> done = HelperAgent.findTasks(host.getSelectedWorkOrder().getFieldId(), "DONE", host.getSearchText());
        List<TaskItem> todo = HelperAgent.findTasks(host.getSelectedWorkOrder().getFieldId(), "TODO", host.getSearchText());
        // Drop server tasks that are already stored locally
        for (TaskItem record : drafts) {
            // Removing through the iterator avoids ConcurrentModificationException; a row matching
            // several local tasks is removed and counted once, because it is gone before the later
            // loops run.
            for (Iterator<ReportData> iterator = fbList.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getStatus().equals(record.getTaskId())) {
                    iterator.remove();
                    skippedCount++;

                }
            }
        }
        for (TaskItem record : todo) {
            for (Iterator<ReportData> iterator = fbList.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getStatus().equals(record.getTaskId())) {
                    iterator.remove();
                    skippedCount++;
                }
            }
        }

        for (TaskItem record : done) {
            for (Iterator<ReportData> iterator = fbList.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getStatus().equals(record.getTaskId())) {
                    iterator.remove();
                    skippedCount++;

                }
            }
        }
        List<TaskItem> rejectd = HelperAgent.findTasks(host.getSelectedWorkOrder().getFieldId(), "REJECT", host.getSearchText());
        for (TaskItem record : rejectd) {
            for (Iterator<ReportData> iterator = fbList.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getStatus().equals(record.getTaskId())) {
                    iterator.remove();
                    skippedCount++;

                }
            }
        }

        HelperAgent.reset();
        return fbList;
    }

    /**
     * Accepts a task on the server; the loading dialog stays up until a result or error, and the
     * stored paged search is cancelled first, which also clears suppressed.
     */
    private void accept(ReportData feedback) {
        showLoadingDialog();
        cancelPendingRequest();
        String requestId = UUID.randomUUID().toString();
        TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException> callback = new TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException>() {
            @Override
            public WorkOrder process(WorkOrder input) {
                // A non-null work order is synced into local storage and its attachment map handed
                // to ensureDownloadedFromMap.
                if (input != null) {
                    input.syncTask(Axonator.getContext());
                    Map<String, String> attachment = new AttachmentMap(input).toMap();
                    DownloadHelper.ensureDownloadedFromMap(attachment);
                    return input;
                }
                return null;
            }

            @Override
            public void onResult(WorkOrder result) {
                // The workflow opens only when process returned a work order; a null result just
                // closes the dialog.
                if (result != null) openTaskWorkflow(feedback);
                dismissLoadingDialog();
            }

            @Override
            public void onError(ApiException error) {
                showError(error);
                dismissLoadingDialog();
                // After an error the list reloads with the stored search text, unlike release,
                // whose error path only closes the dialog.
                if (searchText.isEmpty()) searchText = "";
                refreshTasks(searchText);
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }
        };
        taskApi.accept(feedback.getStatus(), requestId, callback);
    }

    /**
     * Replaces the list with locally stored tasks and starts file checks or downloads for them. It
     * resets skippedCount and records serverTaskCount, so the next server offset starts at zero:
     * with 4 local tasks, offset = 4 - 4 + 0 = 0.
     */
    private void loadFirstPage(String text) {
        LocationPrefs locationPreferences = new LocationPrefs(getActivity());
        long wid = host.getSelectedWorkOrder().getFieldId();
        // In team view the current form's id replaces the work order id.
        long fid = isTeamView() ? host.getCurrentForm().getFieldId() : wid;
        Coordinates locCoords = new Coordinates();
        locCoords.setLatitude(locationPreferences.getLatitude());
        locCoords.setLongitude(locationPreferences.getLongitude());
        RetryPolicy retryPolicy = new RetryPolicy();
        skippedCount = 0;
        LocalTaskRepository taskRepository = new LocalTaskRepository();
        lastRequestId = UUID.randomUUID().toString();
        // Team view calls listTasksInRange with the form id as an extra argument; other views call
        // listNearbyTasks, both with the saved coordinates.
        if ("T".equals(host.getCurrentForm().getFieldType())) {
            List<Record> records = taskRepository.listTasksInRange(text, "f", fid, host.getCurrentForm().getFieldId(), locCoords, retryPolicy, lastRequestId);
            storeTasks(records);
        } else {
            List<Record> records = taskRepository.listNearbyTasks(text, "f", fid, locCoords, retryPolicy, lastRequestId);
            storeTasks(records);
        }
        // Registration runs over the full list, so each row in state 1 or 3 starts a check or
        // download.
        registerTaskItems(tasks);
        serverTaskCount = tasks.size();
    }

    /**
     * Requests the next page of server tasks; results arrive in searchCallback, and loading stays
     * true until then so the scroll listener waits.
     */
    private void loadNextPage(String text, boolean firstLaunch) {
        // A forced refresh or first launch empties both the list and the adapter, so the offset
        // below is computed against an empty list.
        if (refreshRequested || firstLaunch) {
            tasks.clear();
            taskAdapter.setItems(Collections.emptyList());
        }
        cancelPendingRequest();
        loading = true;
        taskAdapter.startLoadMore();
        LocationPrefs locationPreferences = new LocationPrefs(getActivity());
        long wid = host.getSelectedWorkOrder().getFieldId();
        long fid = isTeamView() ? host.getCurrentForm().getFieldId() : wid;
        Coordinates locCoords = new Coordinates();
        locCoords.setLatitude(locationPreferences.getLatitude());
        locCoords.setLongitude(locationPreferences.getLongitude());
        // Offset example: 4 local tasks, then a page of 10 with 2 filtered, leaves 12 rows and
        // skippedCount 2, so offset = 12 - 4 + 2 = 10; a negative result is clamped to 0.
        RetryPolicy retryPolicy = new RetryPolicy();
        // Server offset: listed items minus the locally loaded ones plus the filtered local duplicates
        if ((retryPolicy.offset = tasks.size() - serverTaskCount + skippedCount) < 0) retryPolicy.offset = 0;
        retryPolicy.limit = 10;
        String mode = "f";
        lastRequestId = UUID.randomUUID().toString();
        // Only this request is stored in pendingRequest, so the next cancelPendingRequest can stop
        // it.
        pendingRequest = taskApi.search(text, mode,
                fid, locCoords, retryPolicy, lastRequestId, searchCallback);
    }

    /**
     * Refresh entry used by the host callbacks, receivers and lifecycle. In the last-used-task
     * mode an empty text loads local tasks only; a non-empty text, or any other mode, reloads
     * local tasks and then fetches a server page.
     */
    final void refreshTasks(String text) {
        if (suppressed) {
            return;
        }
        String mode = host.getSearchConfig().getTaskListSetting();
        switch (mode) {
            case "search_and_last_used_task":
                if (text.isEmpty()) {
                    loadFirstPage(text);
                } else {
                    reloadTasks(text);
                }
                break;
            default:
                reloadTasks(text);
        }
    }

    /**
     * Order matters: local tasks load first so serverTaskCount and skippedCount are reset before
     * loadNextPage computes its offset, and a sync query is broadcast in between.
     */
    private void reloadTasks(String text) {
        loadFirstPage(text);
        cancelPendingRequest();
        sendSyncQuery();
        loadNextPage(text, false);
    }

    /**
     * Removes each task's stored data by its status id; DeleteRunnable calls this before posting
     * the list refresh to the UI thread.
     */
    final void removeTaskFiles(List<ReportData> list) {
        for (ReportData task : list) {
            DataSyncHelper.removeTask(task.getStatus());
        }
    }

    /**
     * Starts the workflow screen with the row's quantity as the instance id, its status as the
     * task id and a title "A: B" built from type A and title B.
     */
    private void openTaskWorkflow(ReportData feedback) {
        AnalyticsTracker.getInstance().trackTaskOpened(feedback.getStatus(), feedback.getRevision());
        Intent intent = new Intent(getActivity(), ActWorkflowInstance.class);
        intent.putExtra("com.axonator.extras.WIID", feedback.getQuantity());
        intent.putExtra("com.axonator.extras.TASK_UUID", feedback.getStatus());
        intent.putExtra("com.axonator.extras.CURRENT_TASK_TITLE", feedback.getType() + ": " + feedback.getTitle());
        // Launched from the activity, so the activity, not this fragment, receives the result for
        // request code 127.
        getActivity().startActivityForResult(intent, 127);
    }

    /**
     * Clicks the empty view's button if present, reusing its handler instead of calling
     * refreshTasks directly.
     */
    private void triggerEmptyViewAction() {
        View triggerButton = listView.getEmptyView().getFabButton();
        if (triggerButton != null) {
            triggerButton.performClick();
        }
    }

    /**
     * Three receivers on LocalBroadcastManager: query answers, sync status and notifications.
     * unregisterReceivers must remove the same set.
     */
    private void registerReceivers() {
        IntentFilter queryFilter = new IntentFilter();
        queryFilter.addAction("com.axonator.actions.QUERY_ANSWER");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(queryAnswerReceiver, queryFilter);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncStatusReceiver, new IntentFilter(
                "com.axonator.actions.SYNC_STATUS_CHANGED"));

        IntentFilter notificationFilter = new IntentFilter("com.axonator.actions.NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver,
                notificationFilter);
    }

    /**
     * Called from onPause to balance the registration done in onResume.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(queryAnswerReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncStatusReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
    }

    /**
     * Wires the host callbacks, the row listeners, the refresh button and both trackers; the
     * trackers report back through this fragment's listener methods.
     */
    private void setupListeners() {
        host.registerCallback(new HostListener() {
            @Override
            public void onResult(int resultCode, Intent data) {

            }

            @Override
            public void onSearchTextChanged(String input) {
                searchText = input;
                refreshTasks(searchText);
            }

            @Override
            public void onRefreshRequested() {
                // Refreshes only when the host's text differs from the stored one, so repeated
                // requests with the same text do nothing.
                String pendingSearchText = host.getSearchText();
                if (!searchText.equals(pendingSearchText)) {
                    searchText = pendingSearchText;
                    refreshTasks(searchText);
                }
            }

            @Override
            public void onClearSelection() {
                selectionMode.finish();
            }

            @Override
            public boolean hasTasks() {
                return tasks.size() > 0;
            }
        }, host.getCallbackKey());

        taskAdapter.setItemClickListener(this::onTaskClicked);
        taskAdapter.setTaskActionListener(new TaskListAdapter.TaskActionListener() {
            @Override
            public void onTaskTapped(ReportData feedback) {
                // Clears failed downloads for the row's files and toasts that they are being
                // retried.
                DownloadHelper.removeFailedDownloads(feedback.getTags());
                new ToastHelper(Axonator.getContext()).showShortToast("Retrying failed files");
            }

            @Override
            public void onTaskAssigned(ReportData feedback) {
                // Cancels the row's download and resets its counters and file ids, leaving it in
                // state 2 until progress callbacks rewrite it.
                downloadTracker.cancel(feedback.getStatus());
                feedback.setMinValue(2);
                feedback.setQuantity(0);
                feedback.getExtras().clear();
                feedback.setMaxValue(0);
                feedback.setOffset(0);
                int position = tasks.indexOf(feedback);
                taskAdapter.updateItem(feedback, position);
            }

            @Override
            public void onTaskSynced(ReportData feedback) {
                // A total of 2 asks to accept the task first; any other value downloads its files
                // directly.
                if (feedback.getTotal() != 0 && feedback.getTotal() == 2) {
                    confirmAcceptTask(feedback);
                } else {
                    downloadTaskFiles(feedback);
                }
            }

            @Override
            public void onAssignReleaseClicked(ReportData feedback) {
                // Total 2 leads to accept and total 3 to release; other values do nothing.
                if (feedback.getTotal() != 0 && feedback.getTotal() == 2) {
                    confirmAcceptTask(feedback);
                } else if (feedback.getTotal() != 0 && feedback.getTotal() == 3) {
                    confirmReleaseTask(feedback);
                }
            }

            @Override
            public void onTaskLongPressed(ReportData feedback) {
                // Starting the action mode needs an AppCompatActivity context; the selection is
                // toggled only if the mode actually became active.
                if (feedback == null) return;

                if (!selectionMode.isActive()) {
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    ActionMode actionMode = ((AppCompatActivity) context)
                            .startSupportActionMode(selectionMode);
                    selectionMode.setActionMode(actionMode);
                }

                if (selectionMode.isActive()) toggleSelection(feedback);
            }
        });
        // The refresh button reuses the empty view's action.
        fab.setOnClickListener(this::onFabClicked);

        downloadTracker.setListener(this);
        answerTracker.setListener(this);
    }

    /**
     * Maps each record into a row, replaces the list and pushes it to the adapter; null records
     * leave the list empty. The mapping matches convertTasks, which returns its rows without
     * touching the list.
     */
    private void storeTasks(List<Record> rs) {
        List<ReportData> fbList = new ArrayList<>();
        if (rs != null) {
            for (Record r : rs) {
                ReportData feedback = new ReportData();
                feedback.setTitle(r.getRegion());
                feedback.setSubtitle(r.getCountry());
                feedback.setCode(r.getName());
                feedback.setSource(r.getAddress());
                feedback.setAmount(r.getLongitude());
                feedback.setRatio(r.getHeading());
                feedback.setScore(r.getAltitude());
                // Latitude is truncated to an int for the priority, so 7.9 becomes 7 and -7.9
                // becomes -7.
                feedback.setPriority((int) r.getLatitude());
                feedback.setRevision(r.getSortOrder());
                feedback.setType(r.getPrefix());
                feedback.setStatus(r.getMode());
                feedback.setNote(r.getNotes());
                feedback.setOwner(r.getPostalCode());
                // A blank photo value falls back to the system user label.
                feedback.setDescription(AppUtils2.isBlank(r.getPhoto()) ?
                        getResources().getString(R.string.system_user) : r.getPhoto());
                feedback.setAuthor(r.getQualifier());
                feedback.setLocation(r.getReference());
                feedback.setCreatedDate(AppUtils2.parseDateTime12h(r.getSummary()));
                feedback.setMessage(r.getText());
                feedback.setTotal(r.getVersion());
                // Rows without an owner get the "assign" category.
                if (r.getOwner() == null) {
                    feedback.setCategory("assign");
                } else {
                    feedback.setCategory(r.getOwner());
                }
                String status = feedback.getStatus();
                // Tags come from the locally stored work order's attachments; without a stored
                // work order they are left unset here.
                WorkOrder work = loadTaskDetails(status);
                if (work != null) {
                    AttachmentMap mapper = new AttachmentMap(work);
                    Map<String, String> attachment = mapper.toMap();
                    List<String> tags = new ArrayList<>();
                    for (Map.Entry<String, String> o : attachment.entrySet()) {
                        tags.add(o.getValue());
                    }
                    feedback.setTags(tags);
                }
                // File ids are looked up after the tags are set, since getFileSizes reads them.
                Map<String, Long> fs = getFileSizes(feedback.getTags());
                feedback.setExtras(fs);

                // minValue starts as 4 for adhoc rows, 0 without a stored work order or primary
                // task, 3 when allFilesSynced accepts the file ids and 1 otherwise;
                // registerTaskItems then checks the 1s and downloads the 3s.
                if (feedback.getCategory().equals("adhoc")) {
                    markAdhocTask(feedback);
                } else if (work == null || work.getPrimaryTask() == null) {
                    feedback.setMinValue(0);
                } else {
                    boolean allSynced = allFilesSynced(feedback.getExtras());
                    if (allSynced) {
                        feedback.setMinValue(3);
                    } else {
                        feedback.setMinValue(1);
                    }

                }
                fbList.add(feedback);
            }
        }
        tasks.clear();
        tasks.addAll(fbList);
        taskAdapter.setItems(tasks);
    }

    /**
     * ErrorHandler gets the first chance; only errors it does not handle show a modal dialog that
     * can be closed only through its OK button.
     */
    private void showError(ApiException error) {
        if (ErrorHandler.handleError(error, getActivity())) {
            return;
        }
        Dialog dialog = DialogUtils.showErrorDialog(getActivity(), error,
                getResources().getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * Each call creates a new modal dialog and stores it; dismissLoadingDialog closes the stored
     * one.
     */
    private void showLoadingDialog() {
        loadingDialog = new ProgressDialog(getContext());
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * fab is null until onCreateView binds it; the adapter's item count, not the tasks list,
     * decides visibility.
     */
    private void updateEmptyState() {
        if (fab != null) {
            if (taskAdapter.getItemCount() == 0) {
                fab.hide();
            } else {
                fab.show();
            }
        }
    }

    /**
     * Applies an edit to the row with the given id and redraws it. An unknown id yields null, and
     * indexOf(null) is -1 when the list holds no null, so nothing happens.
     */
    private void updateTask(String taskId, ValueCallback<ReportData> callback) {
        ReportData feedback = findTaskById(taskId);
        int position = tasks.indexOf(feedback);
        if (position >= 0) {
            ReportData source = tasks.get(position);
            if (source != null) {
                callback.accept(source);
                taskAdapter.updateItem(source, position);
            }
        }
    }

    /**
     * Called on each search result or error, so a reply of either kind lets the scroll listener
     * page again.
     */
    private void resetLoadingState() {
        loading = false;
        taskAdapter.stopLoadMore();
        if (refreshRequested) {
            refreshRequested = false;
        }
    }

    /**
     * Appends a filtered page; only the new rows are registered for checks or downloads, and the
     * host is notified even when the page is empty.
     */
    private void addTasks(List<ReportData> list) {
        if (list.size() > 0) {
            tasks.addAll(list);
            taskAdapter.setItems(tasks);
            registerTaskItems(list);
        }
        host.notifyListChanged();
    }

    /**
     * Does nothing when no dialog was created or it is already closed.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The title string doubles as the confirm button label; confirming calls accept.
     */
    private void confirmAcceptTask(final ReportData task) {
        AppUtils.showConfirmationDialog(requireActivity(),
                R.string.dialog_accept_task_title,
                R.string.dialog_accept_task_body,
                R.string.dialog_accept_task_title,
                R.string.alert_dialog_cancel, true,
                (dialog, which) -> accept(task), null);
    }

    /**
     * State 4 is also what onFinished applies to a tracked row.
     */
    private static void markAdhocTask(ReportData feedback) {
        feedback.setMinValue(4);
    }


    /**
     * A complete count sets state 4; otherwise the row records total and balance and stays in
     * state 2. Example: 3 of 5 downloaded gives max 5 and state 2, while 5 of 5 gives state 4.
     */
    private static void applyProgressUpdate(int downloaded, int total, int balance, ReportData feedback) {
        if (downloaded == total) {
            feedback.setMinValue(4);
        } else {
            feedback.setMaxValue(total);
            feedback.setOffset(balance);
            feedback.setMinValue(2);
        }
    }

    /**
     * Records the counts and sets state 3, the same state registerTaskItems hands to
     * registerDownload.
     */
    private static void applyFinishedUpdate(int quantity, int total, int balance, ReportData feedback) {
        feedback.setQuantity(quantity);
        feedback.setMaxValue(total);
        feedback.setOffset(balance);
        feedback.setMinValue(3);
    }

    /**
     * Only rows in state 1 get a file check and only rows in state 3 a download; the tracker keys
     * are the rows' status ids, which the progress callbacks use to find them again.
     */
    private void registerTaskItems(List<ReportData> tasks) {
        for (ReportData task : tasks) {
            if (task.getMinValue() == 1) {
                AppFileList fileList = new AppFileList();
                fileList.setAppId(task.getStatus());
                fileList.setFiles(task.getTags());
                answerTracker.startCheck(task.getStatus(), fileList);
            } else if (task.getMinValue() == 3) {
                registerDownload(task);
            }
        }
    }

    /**
     * Starts a tracked download of the row's files with their ids; a SecurityException is printed
     * and reported to the host instead of propagating.
     */
    private void registerDownload(ReportData feedback) {
        SyncJob common = new SyncJob();
        common.setName(feedback.getStatus());
        common.setKeys(feedback.getTags());
        common.setValues(feedback.getExtras());
        try {
            downloadTracker.start(feedback.getStatus(), common);
        } catch (SecurityException se) {
            se.printStackTrace();
            host.reportFileError();
        }
    }

    /**
     * Linear scan matching the id against each row's status, skipping null rows; uuid must not be
     * null, and the first match wins.
     */
    private ReportData findTaskById(String uuid) {
        for (ReportData feedback : tasks) {
            if (feedback != null && uuid.equals(feedback.getStatus())) {
                return feedback;
            }
        }
        return null;
    }

    /**
     * index is an adapter position used directly on tasks, which is the list the adapter was
     * given.
     */
    private void onTaskClicked(int index) {
        ReportData feedback = tasks.get(index);
        if (selectionMode.isActive()) {
            toggleSelection(feedback);
        } else {
            // Outside selection mode, total 2 asks to accept first; other rows open the workflow
            // directly.
            if (feedback.getTotal() != 0 && feedback.getTotal() == 2) {
                confirmAcceptTask(feedback);
            } else {
                openTaskWorkflow(feedback);
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it; the sync-items
     * extra is an empty string.
     */
    private void sendSyncQuery() {
        Intent broadcastIntent = new Intent("com.axonator.actions.QUERY");
        broadcastIntent.putExtra("com.axonator.extras.CURRENT_SYNC_ITEMS", "");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
    }

    private void onFabClicked(View view) {
        triggerEmptyViewAction();
    }

    /**
     * Same mapping as storeTasks but returns the rows without changing the list; filterTasks uses
     * it for server pages.
     */
    private List<ReportData> convertTasks(List<Record> rs) {
        List<ReportData> fbList = new ArrayList<>();
        if (rs != null) {
            for (Record r : rs) {
                ReportData feedback = new ReportData();
                feedback.setTitle(r.getRegion());
                feedback.setSubtitle(r.getCountry());
                feedback.setCode(r.getName());
                feedback.setSource(r.getAddress());
                feedback.setAmount(r.getLongitude());
                feedback.setRatio(r.getHeading());
                feedback.setScore(r.getAltitude());
                feedback.setPriority((int) r.getLatitude());
                feedback.setRevision(r.getSortOrder());
                feedback.setType(r.getPrefix());
                feedback.setStatus(r.getMode());
                feedback.setNote(r.getNotes());
                feedback.setOwner(r.getPostalCode());
                feedback.setDescription(AppUtils2.isBlank(r.getPhoto()) ?
                        getResources().getString(R.string.system_user) : r.getPhoto());
                feedback.setAuthor(r.getQualifier());
                feedback.setCreatedDate(AppUtils2.parseDateTime12h(r.getSummary()));
                feedback.setMessage(r.getText());
                feedback.setTotal(r.getVersion());
                feedback.setLocation(r.getReference());
                if (r.getOwner() == null) {
                    feedback.setCategory("assign");
                } else {
                    feedback.setCategory(r.getOwner());
                }
                String status = feedback.getStatus();
                WorkOrder work = loadTaskDetails(status);
                if (work != null) {
                    AttachmentMap mapper = new AttachmentMap(work);
                    Map<String, String> attachment = mapper.toMap();
                    List<String> tags = new ArrayList<>();
                    for (Map.Entry<String, String> o : attachment.entrySet()) {
                        tags.add(o.getValue());
                    }
                    feedback.setTags(tags);
                }
                Map<String, Long> fs = getFileSizes(feedback.getTags());
                feedback.setExtras(fs);

                if (feedback.getCategory().equals("adhoc")) {
                    markAdhocTask(feedback);
                } else if (work == null || work.getPrimaryTask() == null) {
                    feedback.setMinValue(0);
                } else {
                    boolean allSynced = allFilesSynced(feedback.getExtras());
                    if (allSynced) {
                        feedback.setMinValue(3);
                    } else {
                        feedback.setMinValue(1);
                    }
                }
                fbList.add(feedback);
            }
        }
        return fbList;
    }

    /**
     * Opens the store helper, reads the work order for the id and resets the helper; callers treat
     * a null result as no stored work order.
     */
    private WorkOrder loadTaskDetails(String uuid) {
        DataStore HelperAgent = new DataStore(Axonator.getContext());
        HelperAgent.useHelper();
        WorkOrder record = HelperAgent.findRecord(uuid);
        HelperAgent.reset();
        return record;
    }


    /**
     * The selected flag mirrors the selection for drawing. The action mode ends when the last row is
     * deselected.
     */
    private void toggleSelection(ReportData feedback) {
        if (selectionMode.isSelected(feedback)) {
            selectionMode.deselect(feedback);
            feedback.setSelected(false);
        } else {
            selectionMode.select(feedback);
            feedback.setSelected(true);
        }

        int position = tasks.indexOf(feedback);
        taskAdapter.updateItem(feedback, position);

        if (selectionMode.isSelectionEmpty()) selectionMode.finish();
    }

    /**
     * Same dialog shape as the accept confirmation; confirming calls release.
     */
    private void confirmReleaseTask(final ReportData task) {
        AppUtils.showConfirmationDialog(requireActivity(),
                R.string.dialog_release_task_title,
                R.string.dialog_release_task_body,
                R.string.dialog_release_task_title,
                R.string.alert_dialog_cancel, true,
                (dialog, which) -> release(task), null);
    }

    /**
     * Fetches the task's work order, attaches its file list to the row and starts a tracked
     * download; a non-cancelable progress dialog covers the request.
     */
    private void downloadTaskFiles(ReportData feedback) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Initializing Download");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        String requestId = UUID.randomUUID().toString();
        TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException> callback = new TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException>() {
            @Override
            public WorkOrder process(WorkOrder input) {
                if (input != null) {
                    // Only a work order whose id is 0 is synced into local storage here.
                    if (input.getWorkOrderId() == 0) {
                        input.syncTask(Axonator.getContext());
                    }
                    AttachmentMap mapper = new AttachmentMap(input);
                    Map<String, String> attachment = mapper.toMap();
                    List<String> tags = new ArrayList<>();
                    for (Map.Entry<String, String> o : attachment.entrySet()) {
                        tags.add(o.getValue());
                    }
                    // The row is found through the work order's primary task id and gets the fresh
                    // tags, which onResult later reads into the download job.
                    ReportData room = findTaskById(input.getPrimaryTask().getTaskId());
                    if (room != null) {
                        room.setTags(tags);
                    }
                    return input;
                }
                return null;
            }

            @Override
            public void onResult(WorkOrder result) {
                progressDialog.dismiss();
                // Without network a toast warns, but the download is still attempted when a result
                // exists.
                if (!AppUtils.isNetworkAvailable()) {
                    new ToastHelper(Axonator.getContext()).showLongToast(
                            getString(R.string.dialog_label_no_internet_for_download));
                }
                if (result == null) return;
                ReportData task = findTaskById(result.getPrimaryTask().getTaskId());
                if (task != null) {
                    SyncJob data = new SyncJob();
                    data.setName(task.getStatus());
                    data.setKeys(task.getTags());
                    data.setValues(task.getExtras());
                    try {
                        downloadTracker.start(result.getPrimaryTask().getTaskId(), data);
                    } catch (SecurityException se) {
                        se.printStackTrace();
                        host.reportFileError();
                    }
                }
            }

            @Override
            public void onError(ApiException error) {
                progressDialog.dismiss();
                if (!AppUtils.isNetworkAvailable()) {
                    new ToastHelper(Axonator.getContext()).showLongToast(
                            getString(R.string.dialog_label_no_internet_for_download));
                }
                ErrorHandler.handleError(error, getContext());
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }
        };
        // Goes through a new SyncRequestBuilder, so replacing taskApi does not change this call.
        new SyncRequestBuilder().download(feedback.getStatus(), requestId, callback);
    }

    /**
     * Maps each file URI to the id DownloadHelper finds for it. If the loop throws, for example on
     * null tags, the error is printed and the pairs gathered so far are returned.
     */
    private Map<String, Long> getFileSizes(List<String> tags) {
        Map<String, Long> result = new HashMap<>();
        try {
            for (String d : tags) {
                long id = DownloadHelper.findIdByUri(d);
                result.put(d, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Releases a task on the server. On success, process removes the locally stored form for it
     * and, when that removal reports true, also its synced entries and files; the list refreshes
     * 1.5 seconds later.
     */
    private void release(ReportData feedback) {
        showLoadingDialog();
        cancelPendingRequest();
        String requestId = UUID.randomUUID().toString();
        TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback = new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {
            @Override
            public JSONObject process(JSONObject input) {
                if (input != null) {
                    DataStore HelperAgent = new DataStore(getActivity());
                    HelperAgent.useHelper();
                    boolean removed = HelperAgent.removeFormByName(feedback.getStatus());
                    if (removed) {
                        JSONArray formItems = HelperAgent.getRecordsWithItems(feedback.getStatus());
                        // File paths are gathered from the task's records with an empty starting
                        // array; the completed-items list stays empty and only this task's id is
                        // listed as completed.
                        List<String> formFiles = DataSyncHelper.collectAllFilePaths(new JSONArray(), formItems);
                        List<String> completedApps = new ArrayList<>();
                        completedApps.add(feedback.getStatus());
                        List<String> completedItems = new ArrayList<>();
                        DataSyncHelper.removeSyncedEntries(completedItems, completedApps, formFiles);
                    }
                    HelperAgent.reset();
                }
                return input;
            }

            @Override
            public void onResult(JSONObject result) {
                // The no-argument Handler binds to the looper of the thread running onResult;
                // after 1500 ms it closes the dialog and refreshes with the stored search text.
                new Handler().postDelayed(() -> refreshList(), 1500);
            }

            private void refreshList() {
                dismissLoadingDialog();
                if (searchText.isEmpty()) {
                    searchText = "";
                }
                refreshTasks(searchText);
            }

            @Override
            public void onError(ApiException error) {
                // Errors close the dialog without refreshing the list.
                showError(error);
                dismissLoadingDialog();
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }
        };
        taskApi.release(feedback.getStatus(), requestId, callback);
    }

    /**
     * A current form field type of "T" selects team view, which changes the id used for loading
     * and paging.
     */
    public boolean isTeamView() {
        return "T".equals(host.getCurrentForm().getFieldType());
    }

    //region Download management
    @Override
    public void onRecordFailed(String keyOrId, String keyOrChannel, DownloadInfo detail) {
    }

    /**
     * Per-record failures and saves are ignored; only progress and completion update rows.
     */
    @Override
    public void onRecordSaved(String keyOrId, String keyOrChannel, DownloadInfo detail) {
    }

    /**
     * Updates arrive keyed by the status id each row was registered with; counts are stored and
     * the row goes to state 3.
     */
    @Override
    public void onSyncProgress(String keyOrId, int quantity, int total, int balance) {
        updateTask(keyOrId, feedback -> applyFinishedUpdate(quantity, total, balance, feedback));
    }

    /**
     * Completion moves the row to state 4.
     */
    @Override
    public void onFinished(String keyOrId) {
        updateTask(keyOrId, feedback -> markAdhocTask(feedback));
    }

    /**
     * Partial progress keeps state 2 with counts; a full count sets state 4.
     */
    @Override
    public void onProgress(String keyOrId, int downloaded, int total, int balance) {
        updateTask(keyOrId, feedback -> applyProgressUpdate(downloaded, total, balance, feedback));
    }
    //endregion

    private void onEmptyViewClick(View v) {
        // Without network the dialog is shown and no refresh happens.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showNoInternetDialog(getActivity());
        } else {
            String text = host.getSearchText();
            refreshTasks(text);
        }
    }

    /**
     * Each insert, removal or data change re-evaluates the refresh button's visibility.
     */
    private void observeAdapterChanges() {
        listView.setOnAdapterDataChangeObserver(new AxListWithEmptyView.AdapterDataChangeObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onDataChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyState();
            }
        });
    }

    /**
     * Besides cancelling the stored search, this re-enables refreshes by clearing suppressed; the
     * reference itself is kept after cancelling.
     */
    private void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        suppressed = false;
    }

    /**
     * False for a null or empty map; otherwise true only when no value is -1, stopping at the
     * first -1. Example: {a=5, b=-1} gives false, {a=5} gives true.
     */
    public boolean allFilesSynced(Map<String, Long> map) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        boolean sync = true;
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        while (iterator.hasNext() && sync) {
            Map.Entry<String, Long> entry = iterator.next();
            sync = entry.getValue() != -1;
        }
        return sync;
    }


}
