/*
 * Shows the workflows of one app as a searchable list and keeps that list current. onCreate reads
 * the app id and badge flag that newInstance stored, onCreateView builds the list, search box and
 * scan button, and onViewCreated registers a DataStore listener and two local broadcast receivers,
 * which onDestroyView removes again. Sync, notification and data-change events all lead to
 * reloadOnUi, which rebuilds the list from DataStore on the UI thread. On each resume,
 * checkNotifications reads the app's stored notifications: a deletion shows a closing dialog,
 * otherwise a publish or update notification starts runUpdate, whose response applyUpdate writes
 * into the store before reloading. A QR scan result can fill the search box and open a lone match.
 */
package app.afo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui2.AppGridAdapter;

import app.notifications.BaseNotification;

import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;

import app.api.ApiException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listener.AppActionListener;
import app.home.AppHomeCallbacks;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActNotifications;
import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.db2.DataStore;
import app.db2.SyncUtils;

import app.forms.FormCacheController;
import app.forms.FormCacher;

import app.dorsatia.AppLogEntry;
import app.dorsatia.DorsaTiaRepository;

import app.apps.AppItem;

import app.events.AppChangeListener;

import lists.AppItemComparator;
import app.mapper.ListMapper;

import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.Notification;

import notifications.NotificationCreator;

import app.onboarding.OnboardingFlow;
import app.onboarding.OnboardingPrefs;

import app.permission2.ScannerPrompt;

import app.prefs.UserPrefs;

import app.notification.NotificationReceiver;

import app.remote.RecordService;
import app.remote.RecordServiceImpl;

import app.request.ErrorHandler;
import app.request.TaskCallback;

import app.scanner.ScannerLauncher;
import app.scanner.WorkflowRunner;

import app.sync2.SyncStatusReceiver;

import app.util.AppUtils;
import app.util.AppUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHomeFragment extends Fragment implements AppGridAdapter.AppClickListener, AppActionListener, View.OnClickListener {

    /**
     * Set in onAttach from the host context; onAppClick opens the chosen workflow through it.
     */
    private AppHomeCallbacks listener;
    private AppGridAdapter assetAdapter;
    /**
     * Id of the app whose workflows and notifications are loaded, read from the "currentApp"
     * argument in onCreate.
     */
    private int appId;
    /**
     * Read from the arguments in onCreate, before onCreateView hands it to the adapter in
     * bindViews; newInstance always stores false.
     */
    boolean hideBadgeCount;
    private SearchView searchView;
    private ImageButton qrCodeButton;
    private ScannerPrompt scanPermissions;
    /**
     * Set just before a scanned query is submitted; openIfSingle clears it only when it opens a
     * lone item, so it stays set while more than one item remains.
     */
    private boolean openOnSingleResult;
    /**
     * The initial true is replaced in onCreate by OnboardingPrefs. While true, reloadList may open
     * a single workflow on its own and then clears it; onAppClick also reads it to choose the
     * onboarding transition.
     */
    private boolean firstLoad = true;
    /**
     * Sends the update request built in runUpdate.
     */
    private final RecordService updateRequester = new RecordServiceImpl();
    /**
     * True between onResume and onPause; publish and permission-change broadcasts check
     * notifications only while it is set.
     */
    private boolean resumed = false;

    /**
     * Registered for the sync-status action in registerReceivers. A finished data sync or a badge
     * change reloads the list; a failed sync hands the ApiException carried in the intent extra to
     * ErrorHandler.
     */
    private final BroadcastReceiver syncReceiver = new SyncStatusReceiver() {
        @Override
        protected void onDataSyncCompleted(Intent intent) {
            super.onDataSyncCompleted(intent);
            reloadOnUi();

        }

        @Override
        protected void onDataSyncFailed(Intent intent) {
            super.onDataSyncFailed(intent);
            ApiException txError =
                    (ApiException) intent.getSerializableExtra("com.axonator.extras.SYNC_FAIL_AX_ERROR_OBJECT");
            ErrorHandler.handleError(txError, getActivity());

        }


        @Override
        protected void onSyncBadgesUpdated(Intent intent) {
            super.onSyncBadgesUpdated(intent);
            reloadOnUi();

        }

        @Override
        protected void onAppSyncCompleted(Intent intent) {
            super.onAppSyncCompleted(intent);
        }

        @Override
        protected void onDataSyncStarted(Intent intent) {
            super.onDataSyncStarted(intent);
        }
    };

    /**
     * Task and data-clear events just reload the list, while publish, removal and permission
     * events re-run checkNotifications, because they may require an app update or closing the
     * screen.
     */
    private final BroadcastReceiver notificationReceiver = new NotificationReceiver() {
        @Override
        protected void onCancelTask(Intent intent) {
            super.onCancelTask(intent);
            reloadOnUi();

        }

        @Override
        protected void onAssignTaskFillFormCompleted(Intent intent) {
            super.onAssignTaskFillFormCompleted(intent);
            reloadOnUi();

        }

        @Override
        protected void onFormTask(Intent intent) {
            super.onFormTask(intent);
            reloadOnUi();

        }

        @Override
        protected void onAppDataClear() {
            super.onAppDataClear();
            reloadOnUi();

        }

        @Override
        protected void onAppPublished() {
            super.onAppPublished();
            if (resumed)
                checkNotifications();
        }

        // Unlike the publish and permission callbacks, this one checks notifications even while
        // the fragment is paused.
        @Override
        protected void onRemovedFromApp(Intent intent) {
            super.onRemovedFromApp(intent);
            checkNotifications();
        }

        @Override
        protected void onWorkflowPermissionsChanged(Intent intent) {
            super.onWorkflowPermissionsChanged(intent);
            if (resumed)
                checkNotifications();
        }

        @Override
        protected void onTaskReleased(Intent intent) {
            super.onTaskReleased(intent);
            reloadOnUi();

        }
    };

    /**
     * Registered in onViewCreated and removed in onDestroyView; any app change reported by
     * DataStore reloads the list.
     */
    private final AppChangeListener appChangeListener = new AppChangeListener() {
        @Override
        public void onAppChanged(Notification notification) {
            reloadOnUi();

        }
    };

    // Starts an app update for a publish notification unless a removal notification is pending.
    private boolean checkNotifications() {
        // The empty list is replaced straight away by the result of loadForApp.
        List<Notification> notifications = new ArrayList<Notification>();
        Notification notification = new Notification();
        notifications = notification.loadForApp(getActivity(), appId);
        boolean updateNotification = false;
        boolean removedNotification = false;
        Notification appPublished = null;
        // Keeps the first notification that is a test publish, an app publish, an app update or a
        // permission change, and stops looking at that match.
        for (Notification n : notifications) {
            if (n.getType() == Notification.NotificationType.NOTIFICATION_PUBLISHED_FOR_TEST) {
                appPublished = n;
                updateNotification = true;
                break;
            }
            if (n.getType() == Notification.NotificationType.NOTIFICATION_APP_PUBLISHED
                    || n.getType() == Notification.NotificationType.NOTIFICATION_APP_UPDATED
                    || n.getType() == Notification.NotificationType.NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED) {
                appPublished = n;
                updateNotification = true;
                break;
            }
        }
        // Separately looks for a deletion or user removal; the first one found opens the closing
        // dialog, and no further notifications are checked.
        for (Notification n : notifications) {
            if (n.getType() == Notification.NotificationType.NOTIFICATION_APP_DELETED || n.getType() == Notification.NotificationType.NOTIFICATION_USER_REMOVED) {
                confirmDelete(n);
                removedNotification = true;
                break;
            }
        }


        // An update starts only when no sync is running and no removal was found. Example:
        // notifications [APP_UPDATED, APP_DELETED] show the dialog, start no update and still
        // return true.
        if (updateNotification && !SyncService.isRunning()) {
            if (appPublished != null && !removedNotification) {
                handlePublished(appPublished);
            }
        }

        // Returns whether an update notification exists even when the update was skipped; onResume
        // passes this as reloadList's reload flag, which blocks the single-workflow auto-open.
        return updateNotification;
    }

    /**
     * Rewrites the app's stored data from the "app" object of the server response: calls the
     * store's delete methods for the app id, clears the form cache for its "A" and "T" task lists,
     * turns each entry of the "af" array into a FormField, then logs the new version, updates the
     * notification and reloads. A JSONException from parsing stops it before any store call and
     * goes to the caller.
     */
    private void applyUpdate(JSONObject resp, Notification finalAppPublished) throws JSONException {
        JSONObject formJson = resp.getJSONObject("app");
        Log.d("JSON_RESP", resp.toString());
        FormSummary updatedSummary = new FormSummary(formJson);
        JSONArray updatedForms = formJson.getJSONArray("af");
        DataStore store = new DataStore(getActivity());
        store.useHelper();
        // Delete previous app
        store.removeEntry(updatedSummary.getId());
        store.countForState(updatedSummary.getId());
        store.deleteByCode(updatedSummary.getId());
        // Records are read for the app id first and then deleted one by one by their form id; the
        // same is done for the item list below.
        List<FormRecord> recordList = store.getItems(updatedSummary.getId());
        for (FormRecord s : recordList) {
            store.deleteItemById(s.getFormId());
        }

        List<FormRecord> newTaskList = store.getItemList(updatedSummary.getId());
        for (FormRecord t : newTaskList) {
            store.deleteItems(t.getFormId());
        }

        // Delete caching
        final ArrayList<FormField> tempList2 = store.findTaskList(updatedSummary.getId(), "A");
        tempList2.addAll(store.findTaskList(updatedSummary.getId(), "T"));
        for (FormField t : tempList2) {
            FormCacher.clearForm(t);
        }

        int taskCount = store.countTasksByCode(updatedSummary.getId());

        // Both this block and the log block below run only when countTasksByCode returns zero or
        // more.
        if (taskCount >= 0) {
            store.getAddressCountFor(updatedSummary);

            final List<FormField> newTaskList2 = new ArrayList<>();
            // Each entry of "af" becomes a FormField that is passed to store.getTaskId; the list
            // built here is not read afterwards in this method.
            for (int i = 0; i < updatedForms.length(); i++) {
                JSONObject task = updatedForms.getJSONObject(i);
                FormField newField = new FormField(task);
                store.getTaskId(newField);
                newTaskList2.add(newField);
            }

            UserPrefs prefs = new UserPrefs(Axonator.getContext());
            // The caching controller is restarted only when the user preference enables form
            // caching.
            if (prefs.isFormCachingEnabled()) {
                FormCacheController cachingService = new FormCacheController();
                cachingService.startCaching();
            }
        }
        // Both reset calls run on every path that gets past the JSON parsing, after all store
        // reads and writes.
        store.resetCache();
        store.reset();
        if (taskCount >= 0) {
            // The log entry's fields are filled from the summary parsed out of the response, using
            // the getter-to-setter pairs exactly as shown.
            AppLogEntry appLogEntry = new AppLogEntry();
            appLogEntry.setAppVersionId(updatedSummary.getId());
            appLogEntry.setAppVersion(updatedSummary.getVersion());
            appLogEntry.setVersionStatus(updatedSummary.getAccountId());
            appLogEntry.setAccountName(updatedSummary.getAvatarStyle());
            appLogEntry.setAppName(updatedSummary.getName());

            DorsaTiaRepository.getInstance().logAppUpdated(Axonator.getContext(), appLogEntry);

        }

        // The notification is updated before the reload, so the list is rebuilt after the store
        // changes are done.
        NotificationCreator.getInstance(getActivity())
                .updateNotification(finalAppPublished);
        // The old workflows are gone from the store: the list shows the new ones at once.
        reloadNow();
    }


    /**
     * Rebuilds the adapter from the store's tasks for appId, mapped through toAssetItem and sorted
     * by AppItemComparator, then re-applies any non-blank query so a filter survives the reload.
     * Example: on the first load with exactly one workflow and reload false, firstLoad is cleared
     * and that item is opened; later calls then skip the auto-open.
     */
    private void reloadList(boolean reload) {
        DataStore store = new DataStore(getContext());
        store.useHelper();
        List<FormField> taskList = store.findTasksByCode(appId);
        List<AppItem> assetItems = ListMapper.map(taskList, this::toAssetItem);
        Collections.sort(assetItems, new AppItemComparator());
        assetAdapter.setItems(assetItems);
        store.reset();
        if (searchView != null) {
            String search = searchView.getQuery().toString();
            if (!AppUtils2.isBlank(search)) {
                applySearch(searchView.getQuery().toString());
            }
        }
        // The check uses the unfiltered task count, not the number of items left after the search
        // filter.
        if (taskList.size() == 1 && firstLoad && !reload) {
            firstLoad = false;
            onAppClick(assetItems.get(0));
        }
    }

    /**
     * Cancels the posted publish notification, then sends runUpdate a summary holding only the app
     * id and the notification's identifier as version, together with the version currently stored
     * for the app.
     */
    private void handlePublished(Notification appPublished) {
        BaseNotification.cancelNotification(getActivity(), appPublished.getAppId(), "app_published");
        FormSummary editedSummary = new FormSummary();
        editedSummary.setId(appPublished.getAppId());
        editedSummary.setVersion(String.valueOf(appPublished.getIdentifier()));
        final Notification finalAppPublished = appPublished;
        DataStore store = new DataStore(getActivity());
        store.useHelper();
        FormSummary currentSummary = store.findForm(editedSummary.getId());
        store.reset();

        runUpdate(editedSummary, currentSummary.getVersion(), finalAppPublished);
    }

    /**
     * Shows a dialog that can't be cancelled; its only button finishes the host activity through
     * closeOnDelete.
     */
    private void confirmDelete(Notification notification) {
        DataStore store = new DataStore(requireContext());
        store.useHelper();
        store.findForm(notification.getAppId());
        store.reset();
        String message = getString(R.string.msg_app_will_be_deleted);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> closeOnDelete(dialog, which));
        builder.setCancelable(false);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a list item from a field together with its badge count from SyncUtils.
     */
    private AppItem toAssetItem(FormField asset) {
        return AppItem.fromField(asset, SyncUtils.getBadgeCount(asset, getContext()));
    }

    /**
     * Stores the app id under "currentApp" and false for hideBadgeCount; onCreate reads them with
     * requireArguments, which throws when a fragment is created without arguments.
     */
    public static AppHomeFragment newInstance(FormSummary summary) {
        Bundle bundle = new Bundle();
        bundle.putInt("currentApp", summary.getId());
        bundle.putBoolean("hideBadgeCount", false);
        AppHomeFragment fragment = new AppHomeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Given to AppGridAdapter in bindViews. When openOnSingleResult is set and the list received
     * has exactly one item, it clears the flag and opens that item.
     */
    private void openIfSingle(List<AppItem> items) {
        if (openOnSingleResult && items.size() == 1) {
            openOnSingleResult = false;
            onAppClick(items.get(0));
        }
    }

    /**
     * Both receivers listen through LocalBroadcastManager, so only broadcasts sent inside the app
     * through it reach them; unregisterReceivers removes the same two.
     */
    private void registerReceivers() {
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("com.axonator.actions.SYNC_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(syncReceiver, syncFilter);
        IntentFilter notificationFilter = new IntentFilter("com.axonator.actions.NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(notificationReceiver, notificationFilter);
    }

    /**
     * Does nothing when getActivity() returns null, so late broadcasts do not call a null activity.
     */
    private void runOnUi(Runnable r) {
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(r);
        }
    }

    /**
     * Uses the views and adapter created in bindViews, so it must run after it. Each text change
     * filters the list; submitting only clears focus and returns true, which tells SearchView the
     * submit is handled.
     */
    private void setListeners() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                applySearch(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }
        });
        qrCodeButton.setOnClickListener(this);
        assetAdapter.setClickListener(this);

        // The fragment also receives the adapter's onboarding requests through showOnboarding.
        assetAdapter.setOnboardingHelper(this);
    }

    /**
     * Creates the adapter and the scan prompt; both must exist before setListeners, reloadList or
     * startQrScan use them.
     */
    private void bindViews(View rootView) {
        searchView = (SearchView) rootView.findViewById(R.id.searchBox);
        ((ProgressBar) rootView.findViewById(R.id.progressBar3)).setVisibility(View.GONE);
        qrCodeButton = (ImageButton) rootView.findViewById(R.id.ib_qrCodeScan);
        AxListWithEmptyView assetList = (AxListWithEmptyView) rootView.findViewById(R.id.recyclerViewAssetsActAppHome);
        assetAdapter = new AppGridAdapter((x) -> openIfSingle(x), hideBadgeCount);
        assetList.setLayoutManager(new LinearLayoutManager(getActivity()));
        assetList.showEmptyView(R.string.empty_screen_app_assets_description, R.drawable.form_empty_page);
        assetList.getEmptyView().getFabButton().hide();
        assetList.setAdapter(assetAdapter);
        // 119 is the request code that onRequestPermissionsResult checks before retrying the scan.
        scanPermissions = new ScannerPrompt(getActivity(), searchView, 119);
        searchView.setQueryHint(getString(R.string.search_workflows_hint));
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        AppUtils2.styleSearchText(searchView);

    }

    /**
     * Asks before applying an update while tasks are pending: "Force update" runs applyUpdate, and
     * "Update later" closes the dialog and leaves the stored workflows unchanged.
     */
    private void askForcedUpdate(JSONObject resp, final Notification finalAppPublished) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("Force update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    applyUpdate(resp, finalAppPublished);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Update later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setMessage("You have incomplete tasks," +
                "On update," +
                "you will loose data");
        builder.show();
    }

    /**
     * Without camera permission it only requests it; onRequestPermissionsResult calls back here
     * once it is granted.
     */
    private void startQrScan() {
        if (scanPermissions.isGranted() == false) {
            scanPermissions.requestPermission();
            return;
        }
        ScannerLauncher.startQrScannerFragment(this);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(notificationReceiver);
    }

    /**
     * Shows a progress dialog that can't be cancelled and submits the update under a random
     * request id. mapError and process pass values through unchanged, so onResult gets the raw
     * response and onError the raw ApiException.
     */
    private void runUpdate(FormSummary editedSummary, String currentVersion, Notification appPublished) {
        String requestId = UUID.randomUUID().toString();
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Updating application please wait !!!");
        progressDialog.show();
        updateRequester.submitForm(requestId, editedSummary, currentVersion,
                new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {
                    @Override
                    public void onResult(JSONObject resp) {
                        try {
                            // Only a "success" status changes data; when are_tasks_pending is true
                            // the user is asked first. Analytics, startSync and dismissing the
                            // dialog run after any response, including a non-success status or a
                            // JSONException.
                            if (resp.optString("status").equals("success")) {
                                if (resp.optBoolean("are_tasks_pending", false)) {
                                    askForcedUpdate(resp, appPublished);
                                } else {
                                    applyUpdate(resp, appPublished);
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // The analytics event depends on the host activity type; any other host
                        // records nothing.
                        if (getActivity() instanceof ActAppHome) {
                            AnalyticsTracker.getInstance().trackAlertAppUpdate(editedSummary.getId(),
                                    editedSummary.getName(), AnalyticsKeys.success);
                        } else if (getActivity() instanceof ActNotifications) {
                            AnalyticsTracker.getInstance().trackDrawerAppUpdateAlert(editedSummary.getId(),
                                    editedSummary.getName(), AnalyticsKeys.success);
                        }
                        SyncUtils.startSync();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(ApiException error) {
                        // On failure the dialog is dismissed first, and the failure is recorded
                        // before ErrorHandler is called.
                        progressDialog.dismiss();
                        if (getActivity() instanceof ActNotifications) {
                            AnalyticsTracker.getInstance().trackDrawerAppUpdateAlert(editedSummary.getId(),
                                    editedSummary.getName(), AnalyticsKeys.failed);
                        } else if (getActivity() instanceof ActAppHome) {
                            AnalyticsTracker.getInstance().trackAlertAppUpdate(editedSummary.getId(),
                                    editedSummary.getName(), AnalyticsKeys.failed);
                        }
                        ErrorHandler.handleError(error, getActivity());
                    }

                    @Override
                    public ApiException mapError(ApiException error) {
                        return error;
                    }

                    @Override
                    public JSONObject process(JSONObject resp) {
                        return resp;
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement AppHomeCallbacks; if it does not, a ClassCastException naming
        // the host class is thrown.
        super.onAttach(context);
        try {
            listener = (AppHomeCallbacks) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.getClass().getSimpleName()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBadgeCount = requireArguments().getBoolean("hideBadgeCount", false);
        appId = requireArguments().getInt("currentApp");
        // The onboarding preference decides whether the first load may open a single workflow on
        // its own.
        firstLoad = OnboardingPrefs.canShowLaunchApp(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // bindViews must come before setListeners, which uses the views and adapter it creates.
        View v = inflater.inflate(R.layout.frag_app_home_assets,
                container, false);
        bindViews(v);
        setListeners();
        return v;
    }

    @Override
    public void showOnboarding(View view) {
        OnboardingFlow.showAssetPrompt(getActivity(), view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 111 and its OK result; a missing intent passes an empty string
        // to WorkflowRunner.
        if (requestCode == 111) {

            if (resultCode == Activity.RESULT_OK) {
                final String scanResult = data != null ? data.getStringExtra
                        ("resultString") : "";
                WorkflowRunner
                        .newInstance()
                        .runWorkflow(
                                getActivity(),
                                scanResult,
                                new WorkflowRunner.WorkflowCallback() {
                                    @Override
                                    public void onAccepted() {

                                    }

                                    @Override
                                    public void onRejected() {
                                        // Puts the scanned text into the search field and submits
                                        // it. openOnSingleResult then opens the match if exactly
                                        // one remains. The flag is set first: a filter that
                                        // publishes at once must see it too.
                                        openOnSingleResult = true;
                                        searchView.setQuery(
                                                scanResult,
                                                true);
                                        searchView.requestFocus();

                                    }

                                    @Override
                                    public void onAmbiguous() {
                                        onRejected();
                                    }
                                });
            } else {
                // A cancelled or failed scan only shows a toast, if the fragment is attached.
                AppUtils.showToastIfAttached(getActivity(), "No scan data received!");
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Retries the scan only for the request code given to ScannerPrompt, and only if
        // permission is now granted.
        if (requestCode == 119 && scanPermissions.isGranted()) {
            startQrScan();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_qrCodeScan) {
            startQrScan();


        }
    }

    @Override
    public void onAppClick(AppItem appItem) {
        AnalyticsTracker.getInstance().trackSelectFormStep(appItem);
        // The onboarding transition is true only for type "A" items opened after the first load
        // while the preference allows it. Example: during the first-load auto-open firstLoad is
        // still true, so the transition is false.
        boolean onboardingTransition = !firstLoad && appItem.getType().equals("A")
                && OnboardingPrefs.canShowLaunchApp(getActivity());
        listener.openAfo(appItem.getId(), onboardingTransition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A confirmed deletion elsewhere finishes the host activity and skips the notification
        // check and the reload; the flag is cleared first so it acts only once.
        if (AssetListFragment.deleteConfirmed) {
            AssetListFragment.deleteConfirmed = false;

            getActivity().finish();
            return;
        }
        resumed = true;
        // runOnUiThread runs the action at once when called on the UI thread, so the reload
        // happens right after the notification check.
        final boolean uodating = checkNotifications();
        requireActivity().runOnUiThread(() -> reloadWithFlag(uodating));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration follows the view's lifetime and is undone in onDestroyView.
        DataStore.registerListener(appChangeListener);
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing this stops publish and permission broadcasts from checking notifications while
        // paused.
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceivers();
        DataStore.unregisterListener(appChangeListener);
    }

    private void applySearch(String text) {
        // Android's Filter runs asynchronously, so the adapter gets its results after this call
        // returns.
        assetAdapter.getFilter().filter(text);
    }

    private void closeOnDelete(DialogInterface dialog, int which) {
        // Finishes the host activity; the dialog and button arguments are ignored.
        getActivity().finish();
    }

    private void reloadWithFlag(boolean updateNotice) {
        // Passes the update-notification result on, so the auto-open is blocked when an update is
        // pending.
        reloadList(updateNotice);
    }

    private void reloadNow() {
        // Used after data changes; false allows the first-load auto-open.
        reloadList(false);
    }

    private void reloadOnUi() {
        // Posts the reload to the UI thread and does nothing once the fragment has no activity.
        runOnUi(this::reloadNow);
    }


}
