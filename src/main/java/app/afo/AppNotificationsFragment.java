/*
 * Shows a list of notifications, either for one app or for all apps, and turns a tap on each
 * notification type into a dialog or action that deletes, updates, clears, syncs or opens a draft
 * for the affected app. onCreate reads the scope and app id from the arguments. onCreateView
 * builds the adapter with a listener that routes each callback to a handler here, and
 * reloadNotifications re-queries the same source whenever a broadcast or a handler changes the
 * data. Updates go through a remote service: runAppUpdate submits the request, and a success
 * response is either applied at once or, if tasks are pending, held until the user confirms a
 * force update. applyUpdateResponse then clears the stored data for the app and reads the new form
 * definitions. Two receivers keep the list current: one is registered from onResume to onPause,
 * the other from onViewCreated to onDestroyView.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActForm;
import com.zalretix.Acts.ActNotifications;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import app.api.ApiException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.db2.DataStore;
import app.db2.SyncUtils;
import app.forms.FormCacheController;
import app.forms.FormCacher;
import app.dorsatia.AppLogEntry;
import app.dorsatia.DorsaTiaRepository;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.Notification;
import app.notification.NotificationBroadcaster;
import app.notification.NotificationReceiver;
import app.notifications.BaseNotification;
import app.prefs.UserPrefs;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.sync.DataSyncHelper;
import app.sync2.SyncStarter;
import app.sync2.SyncStatusDialog;
import app.sync2.SyncStatusReceiver;
import app.ui2.NotificationAdapter;
import app.util.AppUtils;
import app.util.ErrorDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import notifications.NotificationCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNotificationsFragment extends Fragment{

    /**
     * Selects which notifications are loaded: NOTIFICATION_SCOPE_APP loads only those for
     * currentAppId and NOTIFICATION_SCOPE_HOSTAPP loads all of them; a null or any other value
     * leaves the list empty, because items starts as an empty ArrayList.
     */
    private Notification.NotificationScope scope;
    /**
     * Created in setupList during onCreateView; reloadNotifications and the delete and update
     * handlers call it, so they depend on the view having been created first.
     */
    private NotificationAdapter adapter;
    /**
     * The hosting activity, captured in onCreate; handlers test it against ActAppHome and
     * ActNotifications to choose badge refresh, finish and analytics behaviour.
     */
    private Context context;
    /**
     * App id read from the "currentApp" argument; Bundle.getInt returns 0 when that key is absent.
     */
    private int currentAppId;
    /**
     * Remote service that runAppUpdate uses to submit the update request.
     */
    private final RecordService appUpdater =
            new RecordServiceImpl();

    /**
     * Tries startFullSyncWithFallback first. If that returns true, the sync status dialog appears
     * only when the network is available, otherwise the no-internet dialog; if it returns false,
     * the user is asked to confirm and onSyncConfirmed retries with startFullSync.
     */
    private void startSyncCheck() {
        SyncStarter helper = new SyncStarter();

        if (helper.startFullSyncWithFallback()) {
            if (AppUtils.isNetworkAvailable()) {
                showLoadingDialog();
            } else {
                AppUtils.showNoInternetDialog(getActivity());
            }
        } else {
            ErrorDialogs.showSyncConfirmationDialog(getActivity(),
                    (d, w) -> onSyncConfirmed(helper, d, w));
        }
    }


    /**
     * Confirm-button handler from startSyncCheck: a false result from startFullSync is shown as
     * the no-internet dialog, a true one opens the sync status dialog.
     */
    private void onSyncConfirmed(
            SyncStarter helper,
            DialogInterface dialog,
            int which
    ) {
        if (!helper.startFullSync()) {
            AppUtils.showNoInternetDialog(getActivity());
        } else {
            showLoadingDialog();
        }
    }



    /**
     * The "app" object becomes a FormSummary whose id keys every store call, and the app's
     * existing rows, items and cached forms are removed before the "af" array is read into
     * FormField objects. Afterwards the update is logged through DorsaTiaRepository, the system
     * notification is updated, the tapped notification leaves the adapter and the home badge
     * refreshes. A missing "app" or "af" key throws JSONException before the store is opened.
     */
    private void applyUpdateResponse(JSONObject response, Notification notification) throws JSONException {
        JSONObject app = response.getJSONObject("app");
        Log.d("JSON_RESP", response.toString());
        FormSummary summary = new FormSummary(app);
        JSONArray array = app.getJSONArray("af");
        DataStore store = new DataStore(context);
        // Opened with useHelper and released by reset further down, the same bracket the other
        // methods here put around their store calls.
        store.useHelper();
        store.removeEntry(summary.getId());
        store.countForState(summary.getId());
        store.deleteByCode(summary.getId());
        List<FormRecord> allItems = store.getItems(summary.getId());

        // Both loops delete by the form id of each record returned for the app id, first from
        // getItems and then from getItemList.
        for (FormRecord item : allItems) {
            store.deleteItemById(item.getFormId());
        }
        for (FormRecord itemList : store.getItemList(summary.getId())) {
            store.deleteItems(itemList.getFormId());
        }
        // Fields of types "A" and "T" are joined into one list, so a single loop passes every one
        // of them to FormCacher.clearForm.
        List<FormField> formFieldList = store.findTaskList(summary.getId(), "A");
        List<FormField> taskList = store.findTaskList(summary.getId(), "T");
        formFieldList.addAll(taskList);
        for (FormField field : formFieldList) {
            FormCacher.clearForm(field);
        }
        // tasksCount >= 0 gates both the rebuild and the log entry; a negative count skips them,
        // but the store is still reset and the notification still removed.
        int tasksCount = store.countTasksByCode(summary.getId());
        if (tasksCount >= 0) {
            store.getAddressCountFor(summary);
            List<FormField> caches = new ArrayList<>();
            // Each element of "af" becomes a FormField and is passed to getTaskId; an empty array
            // produces none.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                FormField field = new FormField(jsonObject);
                store.getTaskId(field);
                caches.add(field);
            }

            // Caching restarts only when the user preference allows it, and only after the new
            // fields have been processed.
            boolean isCachingEnabled = new UserPrefs(Axonator.getContext()).isFormCachingEnabled();
            if (isCachingEnabled) {
                FormCacheController cacheController = new FormCacheController();
                cacheController.startCaching();
            }
        }
        // Reached on both branches of the tasksCount check, once the JSON loop has finished.
        store.resetCache();
        store.reset();
        if (tasksCount >= 0) {
            // Log fields are filled from the summary as given: the id goes to setAppVersionId, the
            // account id to setVersionStatus and the avatar style to setAccountName.
            AppLogEntry logEntry = new AppLogEntry();
            logEntry.setAppVersionId(summary.getId());
            logEntry.setVersionStatus(summary.getAccountId());
            logEntry.setAppVersion(summary.getVersion());
            logEntry.setAccountName(summary.getAvatarStyle());
            logEntry.setAppName(summary.getName());
            DorsaTiaRepository repository = DorsaTiaRepository.getInstance();
            repository.logAppUpdated(Axonator.getContext(),logEntry);
        }
        // The system notification is updated and the list row removed only after the local data
        // has been replaced.
        NotificationCreator.getInstance(context).updateNotification(notification);
        adapter.removeNotification(notification);
        if (context instanceof ActAppHome)
            ((ActAppHome) context).refreshBadge();
    }

    /**
     * Routes each adapter callback to a handler: onPermissionsChanged and onAppUpdated share
     * confirmUpdate, onUserRemoved goes to confirmDeleteApp and onAppDeleted to confirmDelete.
     */
    private NotificationAdapter.NotificationListener createAdapterListener() {
        return new NotificationAdapter.NotificationListener() {
            @Override
            public void onClearData(Notification notification) {
                openApp(notification);
            }

            @Override
            public void onAppPublished(Notification notification) {
                // Qualified with the outer class because the listener declares its own
                // onAppPublished; an unqualified call would call the listener method itself again.
                AppNotificationsFragment.this.onAppPublished(notification);
            }

            @Override
            public void onUserRemoved(Notification notification) {
                confirmDeleteApp(notification);
            }

            @Override
            public void onPermissionsChanged(Notification notification) {
                confirmUpdate(notification);
            }

            @Override
            public void onDraftCreated(Notification notification) {
                openDraftForm(notification);
            }

            @Override
            public void onUserAdded(Notification notification) {
                refreshAfterUpdate(notification);
            }

            @Override
            public void onAppDeleted(Notification notification) {
                confirmDelete(notification);
            }

            @Override
            public void onAppUpdated(Notification notification) {
                confirmUpdate(notification);
            }


        };
    }

    /**
     * Passes the app id to DataSyncHelper.confirmClearAppData; nothing here starts the app.
     */
    private void openApp(Notification notification) {
        DataSyncHelper.confirmClearAppData(notification.getAppId(), context);
    }

    /**
     * OK runs deleteApp; Cancel has a null listener, so that button only closes the dialog.
     */
    private void confirmDelete(final Notification notification) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> deleteApp(notification, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setMessage(getString(R.string.msg_app_will_be_deleted));
        builder.create().show();
    }

    /**
     * Cancels the "app_published" system notification for the app, records the published type
     * through insertEntry and sends an analytics click before it starts a sync and reloads the
     * list and badge.
     */
    private void onAppPublished(Notification notification) {
        BaseNotification.cancelNotification(this.context, notification.getAppId(),
                "app_published");
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        store.insertEntry(Notification.NotificationType.NOTIFICATION_APP_PUBLISHED);
        store.reset();
        AnalyticsTracker.getInstance().trackDrawerNewAppAlert(notification.getAppId(), notification.getTitle(), AnalyticsKeys.clicked);
        startSyncCheck();
        reloadNotifications();
        if (this.context instanceof ActAppHome)
            ((ActAppHome) this.context).refreshBadge();
    }

    /**
     * The getBoundId result for the app picks the message: any id of 1 or more shows the
     * pending-drafts text. The store is released only after the dialog is shown, and the positive
     * button runs updateApp.
     */
    private void confirmUpdate(final Notification notification) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Update", (dialog, which) -> updateApp(notification, dialog, which));
        builder.setNegativeButton("Cancel", null);
        DataStore store = new DataStore(context);
        store.useHelper();
        long id = store.getBoundId(notification.getAppId());
        if (id >= 1) {
            builder.setMessage(R.string.pending_drafts_dialog_message_text);
        } else {
            builder.setMessage("Application will be updated");
        }
        builder.create().show();
        store.reset();
    }

    /**
     * Handles the user-added callback without changing local data: it only starts a sync, reloads
     * the list and refreshes the badge.
     */
    private void refreshAfterUpdate(Notification notification) {
        startSyncCheck();
        reloadNotifications();
        if (this.context instanceof ActAppHome)
            ((ActAppHome) this.context).refreshBadge();
    }

    /**
     * The app is looked up first so the dialog can say it was not found; OK still runs
     * deleteAppSilently in both cases.
     */
    private void confirmDeleteApp(final Notification notification) {
        DataStore store = new DataStore(context);
        store.useHelper();
        FormSummary appToDelete = store.findForm(notification.getAppId());
        store.reset();
        String message;
        if (appToDelete == null)
            message = getString(R.string.msg_app_not_found_to_delete);
        else
            message = getString(R.string.msg_app_will_be_deleted);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> deleteAppSilently(notification, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setMessage(message);
        builder.create().show();
    }


    /**
     * Loads the first list with the same scope rules as reloadNotifications, then sets the
     * listener and the empty-state view before the adapter is attached.
     */
    private void setupList(final View root) {
        AxListWithEmptyView recyclerView = root.findViewById(R.id.RecyclerViewFragNotification);
        ArrayList<Notification> items = new ArrayList<>();
        Notification notification = new Notification();

        if (Notification.NotificationScope.NOTIFICATION_SCOPE_APP == scope) {
            items = notification.loadForApp(context, currentAppId);
        } else if (Notification.NotificationScope.NOTIFICATION_SCOPE_HOSTAPP == scope) {
            items = notification.loadAll(context);
        }
        adapter = new NotificationAdapter(items);
        adapter.setListener(createAdapterListener());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.showEmptyView(R.string.empty_screen_alerts_description, R.drawable.form_empty_page);

        recyclerView.setAdapter(adapter);

    }

    /**
     * The notification identifier finds the stored record, and its form id finds the field; both
     * go into the ActForm intent with IS_DRAFT set to true.
     */
    private void openDraftForm(Notification notification) {
        DataStore store = new DataStore(getActivity());
        store.useHelper();
        FormRecord record = store.findItem(notification.getIdentifier());
        FormField field = store.findTaskByValue(record.getFormId());
        store.reset();
        Intent intent = new Intent(context, ActForm.class);
        intent.putExtra("IS_DRAFT", true);
        intent.putExtra("FORM", field);
        intent.putExtra("ASSET_FORM_OBJECT", record);
        startActivity(intent);
    }

    /**
     * OK handler of confirmDelete. The count is read before deleteByCode, so the notification is
     * updated and removed from the list only when the app had rows; the toast shows in every case,
     * and inside ActAppHome the activity finishes after the analytics event.
     */
    private void deleteApp(Notification notification, DialogInterface dialog, int which) {
        BaseNotification.cancelNotification(this.context, notification.getAppId(),
                "app_deleted");
        DataStore store = new DataStore(this.context);
        store.useHelper();
        int i = store.getTotalCount(notification.getAppId());
        store.deleteByCode(notification.getAppId());
        store.reset();
        if (i > 0) {
            NotificationCreator.getInstance(this.context).updateNotification(notification);
            adapter.removeNotification(notification);
        }
        if (context instanceof ActAppHome) {
            AnalyticsTracker.getInstance().trackAppDetailsUpdateAlert(notification.getAppId(), notification.getTitle(), AnalyticsKeys.success);
            ((ActAppHome) this.context).finish();
        } else if (context instanceof ActNotifications) {
            AnalyticsTracker.getInstance().trackDrawerAppDeleteAlert(notification.getAppId(), notification.getTitle(), AnalyticsKeys.success);
        }
        Toast.makeText(this.context, getString(R.string.msg_app_deleted), Toast.LENGTH_SHORT).show();
    }

    /**
     * Positive handler of confirmUpdate: it builds the request summary from the app id with the
     * notification identifier as its version, so an identifier of 7 becomes the version "7", and
     * passes the locally stored version to runAppUpdate.
     */
    private void updateApp(Notification notification, DialogInterface dialog, int which) {
        BaseNotification.cancelNotification(this.context, notification.getAppId(),
                "app_published");
        FormSummary summary = new FormSummary();
        summary.setId(notification.getAppId());
        summary.setVersion(String.valueOf(notification.getIdentifier()));
        DataStore store = new DataStore(context);
        store.useHelper();
        FormSummary formSummary = store.findForm(summary.getId());
        store.reset();
        // An app that is not on this device has no stored version to update.
        if (formSummary == null) {
            Toast.makeText(this.context, getString(R.string.msg_app_not_found_to_delete), Toast.LENGTH_SHORT).show();
            return;
        }
        runAppUpdate(summary, formSummary.getVersion(), notification);
    }


    /**
     * OK handler of confirmDeleteApp. Unlike deleteApp, it removes the notification and reloads
     * the list whatever the count, shows no toast and discards the getTotalCount result.
     */
    private void deleteAppSilently(Notification notification, DialogInterface dialog, int which) {
        BaseNotification.cancelNotification(this.context, notification.getAppId(),
                "app_deleted");
        DataStore store = new DataStore(this.context);
        store.useHelper();
        store.getTotalCount(notification.getAppId());
        store.deleteByCode(notification.getAppId());
        store.reset();
        NotificationCreator.getInstance(this.context).updateNotification(notification);
        adapter.removeNotification(notification);
        reloadNotifications();
        if (context instanceof ActAppHome) {
            AnalyticsTracker.getInstance().trackAppDetailsUpdateAlert(notification.getAppId(), notification.getTitle(), AnalyticsKeys.success);
            ((ActAppHome) this.context).finish();
        } else if (context instanceof ActNotifications) {
            AnalyticsTracker.getInstance().trackDrawerAppDeleteAlert(notification.getAppId(), notification.getTitle(), AnalyticsKeys.success);
        }
    }
    /**
     * Builds an app-scoped fragment; the summary's id is stored under "currentApp" and read back
     * in onCreate.
     */
    public static AppNotificationsFragment newInstance(FormSummary summary) {
        AppNotificationsFragment fragment = new AppNotificationsFragment();
        Bundle args = new Bundle();
        args.putSerializable("scope", Notification.NotificationScope.NOTIFICATION_SCOPE_APP);
        args.putInt("currentApp", summary.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the badge-update callback reloads the list; the two completion callbacks just defer to
     * the base class.
     */
    private BroadcastReceiver syncStatusReceiver = new SyncStatusReceiver() {
        @Override
        protected void onAppSyncCompleted(Intent intent) {
            super.onAppSyncCompleted(intent);
        }

        @Override
        protected void onDataSyncCompleted(Intent intent) {
            super.onDataSyncCompleted(intent);
        }

        @Override
        protected void onSyncBadgesUpdated(Intent intent) {
            super.onSyncBadgesUpdated(intent);
            reloadNotifications();
        }
    };

    private void unregisterSyncReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncStatusReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause, so sync broadcasts that arrive while the fragment is in the
        // background do not reload the list.
        unregisterSyncReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is registered once for each
        // resume.
        registerSyncReceiver();
    }

    /**
     * Filters on the one sync-status action through LocalBroadcastManager, so only in-process
     * broadcasts with that action reach syncStatusReceiver.
     */
    private void registerSyncReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.axonator.actions.SYNC_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncStatusReceiver, filter);
    }

    /**
     * The sync receiver is registered in onResume and unregistered in onPause; updateReceiver is
     * registered here and unregistered in onDestroyView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotificationBroadcaster.register(getContext(), updateReceiver);
    }

    /**
     * After the base class handles each data-clear, publish, added, removed or permission-change
     * event, the list is reloaded.
     */
    private final BroadcastReceiver updateReceiver = new NotificationReceiver() {


        @Override
        protected void onAppDataClear() {
            super.onAppDataClear();
            reloadNotifications();
        }

        @Override
        protected void onAppPublished() {
            super.onAppPublished();
            reloadNotifications();
        }

        @Override
        protected void onAddedToApp(Intent intent) {
            super.onAddedToApp(intent);
            reloadNotifications();
        }

        @Override
        protected void onRemovedFromApp(Intent intent) {
            super.onRemovedFromApp(intent);
            reloadNotifications();
        }

        @Override
        protected void onWorkflowPermissionsChanged(Intent intent) {
            super.onWorkflowPermissionsChanged(intent);
            reloadNotifications();
        }
    };

    @Override
    public void onDestroyView() {
        // Unregistered before the view is destroyed, so no broadcast triggers a reload during
        // teardown.
        NotificationBroadcaster.unregister(getContext(),updateReceiver);
        super.onDestroyView();
    }


    /**
     * Re-queries notifications for the current scope and replaces the adapter's data, so it needs
     * the adapter from setupList; it also refreshes the badge when hosted by ActAppHome.
     */
    public void reloadNotifications() {
        ArrayList<Notification> items = new ArrayList<>();
        Notification notification = new Notification();

        if (Notification.NotificationScope.NOTIFICATION_SCOPE_APP == scope) {
            items = notification.loadForApp(context, currentAppId);
        } else if (Notification.NotificationScope.NOTIFICATION_SCOPE_HOSTAPP == scope) {
            items = notification.loadAll(context);
        }

        adapter.setNotifications(items);
        if (context instanceof ActAppHome)
            ((ActAppHome) context).refreshBadge();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no arguments were set, so each
        // instance needs arguments such as those newInstance supplies; the activity kept in
        // context comes from getActivity at this point.
        super.onCreate(savedInstanceState);

        scope = (Notification.NotificationScope)
                requireArguments().getSerializable("scope");

        currentAppId =
                requireArguments().getInt("currentApp");

        context = getActivity();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // its container.
        View root = inflater.inflate(R.layout.frag_notifications, group, false);
        setupList(root);
        return root;
    }
    /**
     * Shown when the server reports pending tasks: Force update applies the response anyway, while
     * Update later leaves the stored data as it is. A JSONException while applying is printed and
     * otherwise ignored.
     */
    private void confirmForceUpdate(JSONObject response, Notification notification) {
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setPositiveButton("Force update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    applyUpdateResponse(response,notification);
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
        builder.setMessage("You have incomplete tasks,"+"On update,"+"you will loose data");
        builder.show();

    }

    /**
     * Opens the sync status dialog on the hosting activity.
     */
    private void showLoadingDialog() {
        SyncStatusDialog.create(getActivity()).show();
    }

    /**
     * Each submission gets a fresh random UUID as its uniqueness id and runs behind a
     * non-cancelable progress dialog that both onResult and onError dismiss.
     */
    private void runAppUpdate(FormSummary form, String version, Notification notification) {
        String uniqueness_id = UUID.randomUUID().toString();

        ProgressDialog loadingDialog=new ProgressDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Updating application please wait !!!");
        loadingDialog.show();
        appUpdater.submitForm(uniqueness_id, form, version,
                new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {

            @Override
            public void onResult(JSONObject response) {

                try {
                    // A missing "status" key does not equal "success", so nothing is applied, but
                    // the analytics, sync and dismiss steps below still run.
                    if(response.optString("status").equals("success")) {
                        // With pending tasks the update waits for the user in confirmForceUpdate,
                        // so the steps below run before it is applied.
                        if (response.optBoolean("are_tasks_pending", false)) {
                            confirmForceUpdate(response, notification);
                        } else {
                            applyUpdateResponse(response,notification);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getActivity is read when the callback fires; if the fragment is no longer
                // attached it returns null and neither branch runs.
                if(getActivity() instanceof ActAppHome){
                    AnalyticsTracker.getInstance().trackAlertAppUpdate(form.getId(), form.getName(), AnalyticsKeys.success);
                    ((ActAppHome)getActivity()).reloadApp();
                }
                else if(getActivity() instanceof ActNotifications){
                    AnalyticsTracker.getInstance().trackDrawerAppUpdateAlert(form.getId(),form.getName(),AnalyticsKeys.success);
                }

                // A sync starts after every result callback, including one where no update was
                // applied.
                SyncUtils.startSync();

                loadingDialog.dismiss();
            }

            // Dismisses the progress dialog first, records a failure event for the hosting
            // activity and then hands the error to ErrorHandler.
            @Override
            public void onError(ApiException error) {
                loadingDialog.dismiss();
                if(getActivity() instanceof ActNotifications)
                {
                    AnalyticsTracker.getInstance().trackDrawerAppUpdateAlert(form.getId(),form.getName(),AnalyticsKeys.failed);
                }
                else if(getActivity() instanceof ActAppHome){
                    AnalyticsTracker.getInstance().trackAlertAppUpdate(form.getId(),form.getName(),AnalyticsKeys.failed);
                }

                ErrorHandler.handleError(error, getActivity());
            }

            // process and mapError pass values through unchanged, so onResult gets the raw JSON
            // and onError the original ApiException.
            @Override
            public JSONObject process(JSONObject response) {
                return response;
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }
        });
    }
}
