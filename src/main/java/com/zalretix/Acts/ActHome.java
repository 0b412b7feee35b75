/*
 * Runs the home screen after login: a four-column grid of the user's apps with badge counts, a
 * search box that filters them, a QR scan button, a navigation drawer and a sync action in the
 * toolbar. loadApps rebuilds the tile list from the local DataStore, sorts it, hands it to the
 * grid adapter and rewrites the pending and failed count buffers that the drawer adapter shares.
 * Sync and notification broadcasts, plus DataStore change events, call loadApps and updateHeader
 * again. They are registered in onResume and unregistered in onPause. Sync requests go through
 * syncApps, which may first open a database whose version is not 32, then checkAndSync, which
 * starts the sync and shows progress. Logout calls a remote service, clears local preferences and
 * data, and returns to the login screen.
 */
package com.zalretix.Acts;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.ui2.DrawerAdapter;
import app.ui2.MyAppsAdapter;
import app.notifications.BaseNotification;
import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import base.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.events.AppChangeListener;
import app.callback.ResultCallback;
import app.permission2.ScannerPrompt;
import comparators.AppTileComparator;
import app.db2.DataStore;
import app.db2.SyncUtils;
import app.sync.DataSyncHelper;
import app.api.ApiException;
import app.forms.FormCacheController;
import app.image.ImageLoader;
import app.listener.OnItemClickListener;
import app.model.FormSummary;
import app.model.Notification;
import app.model.UserSession;
import notifications.NotificationCreator;
import app.onboarding.OnboardingFlow;
import app.onboarding.OnboardingPrefs;
import app.permission.BasicAccessPermission;
import app.prefs.SysPrefs;
import app.prefs.ThemePrefs;
import app.prefs.UserPrefs;
import app.notification.NotificationReceiver;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.scanner.ScannerLauncher;
import app.scanner.WorkflowRunner;
import app.sync2.SyncStarter;
import app.sync2.SyncStatusDialog;
import app.sync2.SyncStatusReceiver;
import app.sync.reminder.SyncDataDialogLauncher;
import app.apps.AppTile;
import livetracking.TrackingUtils;
import app.util.AppCleaner;
import app.util.AppEnvironment;
import app.request.TaskExecutor;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceIdentity;
import app.util.ErrorDialogs;
import app.util.RotationAnimator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Home activity.
 */
public class ActHome extends BaseActivity implements MyAppsAdapter.MyAppsListener ,
        OnItemClickListener {

    //region FIELDS
    StringBuffer pendingCountText = new StringBuffer();
    /**
     * Both this buffer and pendingCountText are handed to the drawer adapter in initHomeViews.
     * loadApps empties and refills them in place, so the adapter reads the new counts on refresh
     * without being given new objects.
     */
    StringBuffer failedCountText = new StringBuffer();
    /**
     * Final, so it is the same list object that MyAppsAdapter gets in its constructor and again in
     * setItems. loadApps clears and refills it in place.
     */
    private final List<AppTile> appList = new ArrayList<>();
    /**
     * Remote calls used by logout; no other method here uses it.
     */
    private RecordService syncManager = new RecordServiceImpl();
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private MenuItem syncMenuItem;
    /**
     * Stays null until onCreateOptionsMenu builds it from the sync menu item's action view, so
     * start and stop spinning must check for null.
     */
    private RotationAnimator syncIcon;
    /**
     * Header views showing the organization logo, title and cover
     */
    private ImageView organizationLogo;
    /**
     * Filled by loadOrganizationLogo with the organization name from the current UserSession.
     */
    private TextView organizationTitle;
    private ImageView coverImage;
    /**
     * Held in a field rather than a local, so the callback object stays referenced while the cover
     * bitmap loads asynchronously.
     */
    private ImageLoader.ImageTarget coverTarget;
    /**
     * Replaced on every showSyncProgress call and set back to null by dismissProgressDialog once
     * it has been dismissed.
     */
    private SyncStatusDialog progressDialog;
    private AxListWithEmptyView appsGridView;
    private MyAppsAdapter appsAdapter;
    private BasicAccessPermission scanHelper;
    /**
     * Set in initHomeViews to the inverse of the onboarding flag before the first loadApps. When
     * true and exactly one app exists, loadApps opens that app and clears the flag, so the
     * auto-open happens at most once per activity instance.
     */
    private boolean firstLoad = true;
    private ScannerPrompt cameraPermission;
    /**
     * Set when a scanned code is not taken by the workflow runner. The next filter result that has
     * exactly one tile opens that app, and the flag is then cleared.
     */
    private boolean openOnScanResult;
    private ImageButton qrScanButton;
    private ProgressBar progressBar;
    /**
     * Registered on the adapter in setupAppsGrid; the adapter passes its current tile list here,
     * for example after filtering.
     */
    private ResultCallback<List<AppTile>> appsListener = appTiles -> onAppsLoaded(appTiles);
    //app name search box
    private SearchView searchBox;
    /**
     * This is the broadcast receiver that listens for sync events , if the sync completes it update the UI with new data
     */
    private BroadcastReceiver syncReceiver = new SyncStatusReceiver() {
        // Each completion handler reloads the grid and the header so new apps, badges and
        // organization details appear while the screen is visible.
        @Override
        protected void onAppSyncCompleted(Intent intent) {
            super.onAppSyncCompleted(intent);
            loadApps();
            updateHeader();
        }

        @Override
        protected void onAppSyncFailed(Intent intent) {
            super.onAppSyncFailed(intent);
            // The failure intent carries the error as a serializable extra under this key. The
            // cast assumes it is an ApiException, and ErrorHandler decides how to present it.
            ApiException error = (ApiException) intent.getSerializableExtra("com.axonator.extras.SYNC_FAIL_AX_ERROR_OBJECT");
            ErrorHandler.handleError(error, ActHome.this);
        }

        // Unlike an app-only sync, a finished data sync also closes the progress dialog and stops
        // the toolbar spinner started by checkAndSync.
        @Override
        protected void onDataSyncCompleted(Intent intent) {
            super.onDataSyncCompleted(intent);
            loadApps();
            updateHeader();
            dismissProgressDialog();
            stopSyncAnimation();
        }

        @Override
        protected void onDataSyncFailed(Intent intent) {
            super.onDataSyncFailed(intent);
            dismissProgressDialog();
            stopSyncAnimation();
            ApiException error = (ApiException) intent.getSerializableExtra("com.axonator.extras.SYNC_FAIL_AX_ERROR_OBJECT");
            ErrorHandler.handleError(error, ActHome.this);
        }

        // updateSyncIcon reads SyncService.isRunning, so the spinner follows the service state
        // rather than this event alone.
        @Override
        protected void onDataSyncStarted(Intent intent) {
            super.onDataSyncStarted(intent);
            updateSyncIcon();
        }

        @Override
        protected void onSyncBadgesUpdated(Intent data) {
            super.onSyncBadgesUpdated(data);
            loadApps();
            updateHeader();
        }
    };
    /**
     * Listens for notification-driven changes. Task and data events reload the grid; added-to and
     * removed-from app events go through handleNotifications, which may delete apps and trigger a
     * sync.
     */
    private BroadcastReceiver appReceiver = new NotificationReceiver() {
        @Override
        protected void onCancelTask(Intent data) {
            super.onCancelTask(data);
            loadApps();
            updateHeader();
        }

        @Override
        protected void onAssignTaskFillFormCompleted(Intent data) {
            super.onAssignTaskFillFormCompleted(data);
            loadApps();
            updateHeader();
        }

        @Override
        protected void onFormTask(Intent data) {
            super.onFormTask(data);
            loadApps();
            updateHeader();
        }

        @Override
        protected void onAppDataClear() {
            super.onAppDataClear();
            loadApps();
            updateHeader();
        }

        // handleNotifications rescans every stored notification, not just the one in this intent.
        @Override
        protected void onAddedToApp(Intent data) {
            super.onAddedToApp(data);
            handleNotifications();
        }

        @Override
        protected void onRemovedFromApp(Intent data) {
            super.onRemovedFromApp(data);
            handleNotifications();
        }

        @Override
        protected void onTaskReleased(Intent data) {
            super.onTaskReleased(data);
            loadApps();
            updateHeader();
        }

        // Only the base handling runs here; the grid is not reloaded for this event.
        @Override
        protected void onAppPublished() {
            super.onAppPublished();
        }
    };
    /**
     * Registered with DataStore in registerReceivers and removed in unregisterReceivers. On a
     * change it rebuilds the list and asks the adapter to refresh.
     */
    private final AppChangeListener dataChangeListener = new AppChangeListener() {

        @Override
        public void onAppChanged(Notification notification) {
            loadApps();
            appsAdapter.refresh();
        }

    };
    /**
     * Built in initHomeViews from the string and icon resource arrays and the session profile.
     * updateHeader and loadApps refresh it.
     */
    DrawerAdapter drawerAdapter;
    private String[] navigationTitles;
    private String[] navigationSubTitles;
    private int[] navigationIcons;
    RecyclerView drawerRecycler;
    RecyclerView.LayoutManager drawerLayoutManager;
    //endregion

    private void handleNotifications() {
        // This list is never filled; the method works directly on the full list loaded from
        // storage.
        List<Notification> items = new ArrayList<>();
        List<Notification> all = new Notification().loadAll(this);
        boolean shouldSync = false;

        // First pass: any app-deleted, user-removed or user-added notification means the app list
        // has changed on the server, so a sync is needed. The loop stops at the first match.
        for (Notification notification : all) {
            if (notification.getType() == Notification.NotificationType.NOTIFICATION_APP_DELETED ||
                    notification.getType() == Notification.NotificationType.NOTIFICATION_USER_REMOVED ||
                    notification.getType() == Notification.NotificationType.NOTIFICATION_USER_ADDED) {
                shouldSync = true;
                break;
            }
        }

        // Second pass: only deleted and removed types drop the app locally. A user-added
        // notification only triggers the sync above.
        for (Notification notification : all) {
            if (notification.getType() == Notification.NotificationType.NOTIFICATION_APP_DELETED ||
                    notification.getType() == Notification.NotificationType.NOTIFICATION_USER_REMOVED) {
                removeDeletedApp(notification);
            }
        }

        // Avoids starting a second sync. If one is already running, its completion broadcast
        // reloads the grid.
        if (shouldSync && !SyncService.isRunning()) {
            syncApps();
        }

    }

    /**
     * Starts a full sync and shows its progress, or shows a dialog if the sync cannot be started
     *
     */
    private void checkAndSync() {
        // If a sync is already running, only its progress dialog is shown; no new sync is started.
        if (SyncService.isRunning()) {
            showSyncProgress();
        } else {
            SyncStarter loader = new SyncStarter();
            // When the fallback start succeeds, the network is checked next. If it is offline, the
            // no-internet dialog shows and no progress is displayed.
            if (loader.startFullSyncWithFallback()) {
                if (AppUtils.isNetworkAvailable()) {
                    showSyncProgress();
                    startSyncAnimation();

                } else {
                    AppUtils.showNoInternetDialog(this);
                }
            } else {
                // If the fallback start refuses, the user is asked to confirm. On confirm, a full
                // sync is tried, and a false result is reported as no internet.
                ErrorDialogs.showSyncConfirmationDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncStarter loader = new SyncStarter();
                        if (!loader.startFullSync()) {
                            AppUtils.showNoInternetDialog(ActHome.this);
                        } else {
                            showSyncProgress();
                            startSyncAnimation();
                        }
                    }
                });

            }

        }
    }

    /**
     * Handles the app data clear confirmation notification.
     */
    private boolean handleClearNotification(Intent is) {
        // Returns true only when the intent asks to clear an app's data and carries a valid app
        // id. onNewIntent then stops, so a sync-now flag in the same intent is ignored.
        if (is == null || is.getAction() == null) {
            return false;
        }

        if ("com.axonator.actions.HANDLE_APP_DATA_CLEAR_NOTIFICATION".equals(is.getAction())) {
            int appId = is.getIntExtra("com.axonator.extras.APP_ID", -1);
            // A missing extra gives the default -1, so a clear request without an app id falls
            // through and returns false.
            if (appId != -1) {
                DataSyncHelper.confirmClearAppData(appId, this);
                return true;
            }
        }
        return false;
    }

    /**
     * removes the deleted/removed app from the users list
     *
     * @param notification notificaiton
     */


    private void removeDeletedApp(Notification notification) {
        // Cancels the system notification posted for this app, keyed by the app id and the
        // app_deleted tag, before the local data goes.
        BaseNotification.cancelNotification(ActHome.this, notification.getAppId(), "app_deleted");
        DataStore store = new DataStore(ActHome.this);
        store.useHelper();
        store.getTotalCount(notification.getAppId());
        // Removes the app's stored form data, then reset releases the store before the
        // notification record is updated.
        store.deleteByCode(notification.getAppId());
        store.reset();
        NotificationCreator.getInstance(ActHome.this).updateNotification(notification);
        AnalyticsTracker.getInstance().trackAppDetailsUpdateAlert(notification.getAppId(), notification.getTitle(), AnalyticsKeys.success);
    }

    /**
     * Dismiss the dialog
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so the next showSyncProgress builds a fresh dialog instead of reusing a
            // dismissed one.
            progressDialog = null;
        }
    }


    /**
     * Wires up every view on the home layout. The grid adapter and drawer adapter must exist
     * before loadApps runs, because loadApps calls setItems and drawerAdapter.refresh.
     */
    private void initHomeViews() {

        // load slide menu items
        navigationTitles = getResources().getStringArray(R.array.navigation_title);
        navigationSubTitles = getResources().getStringArray(R.array.navigation_sub_title);

        // load slide menu items icons
        TypedArray drawerIcons = getResources().obtainTypedArray(R.array.navigation_icons);
        // The array has one slot more than there are titles. The loop fills only as many slots as
        // there are icon resources, and getResourceId gives 0 for any missing entry.
        navigationIcons = new int[navigationTitles.length + 1];
        for (int i = 0; i < drawerIcons.length(); i++) {
            navigationIcons[i] = drawerIcons.getResourceId(i, 0);
        }
        // TypedArray instances must be recycled after use; this happens once the ids have been
        // copied out.
        drawerIcons.recycle();

        toolbar = findViewById(R.id.toolBarActHome);
        coverImage = findViewById(R.id.imgcover);

        setToolbar(toolbar);
        UserSession session = UserSession.getInstance(this);
        drawerLayout = findViewById(R.id.DrawerLayoutActHome);
        organizationLogo = findViewById(R.id.organization_logo);
        organizationTitle = findViewById(R.id.organization_title);
        drawerRecycler = findViewById(R.id.RecyclerViewDrawerActHome);
        drawerRecycler.setHasFixedSize(true); // if row is fixed size of elements
        appsGridView = findViewById(R.id.GridViewActHome);
        searchBox = findViewById(R.id.searchBox);
        progressBar = findViewById(R.id.progressBar3);
        progressBar.setVisibility(View.GONE);
        qrScanButton = findViewById(R.id.ib_qrCodeScan);
        searchBox.setQueryHint(getString(R.string.hint_search_apps));
        searchBox.setIconifiedByDefault(false);
        searchBox.clearFocus();

        //style search box
        AppUtils2.styleSearchText(searchBox);

        // Creates appsAdapter; filterApps and loadApps both depend on it.
        setupAppsGrid();

        // The two count buffers are passed by reference so later loadApps calls can update the
        // drawer text in place.
        drawerAdapter = new DrawerAdapter(navigationSubTitles, navigationTitles, navigationIcons, session.getUsername(),
                pendingCountText,failedCountText,
                session.getEmail(), AppUtils.apiV2Url + session.getProfilePic(), this);
        drawerRecycler.setAdapter(drawerAdapter);
        drawerLayoutManager = new LinearLayoutManager(this);
        drawerRecycler.setLayoutManager(drawerLayoutManager);

        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);

            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);


            }
        };
        // With onboarding off, the first loadApps may auto-open a single app. With onboarding on,
        // the user stays on the home screen.
        firstLoad = !new UserPrefs(this).isOnboardingEnabled();

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        //SET CUSTOM MENU ICON
        toolbar.setNavigationIcon(R.drawable.layer_drawer_menu);
        // Fills the grid first so checkEmptyState can tell whether a sync is needed, for example
        // when there are no apps right after first login.
        loadApps();
        checkEmptyState();

        // init scanner
        scanHelper = new BasicAccessPermission(this, toolbar, 111);
        // Camera prompt uses request code 119, which onRequestPermissionsResult matches to resume
        // the scan. The other prompt uses 111.
        cameraPermission = new ScannerPrompt(this, getWindow().getDecorView(), 119);
        initScanHelper();
        setupListeners();

    }

    /**
     * Clicking the scan button resets the search filter before scanning.
     */
    private void onSearchClick(View view) {
        if (searchBox != null) {
            // Submitting an empty query fires the text listener, which clears any active filter on
            // the grid.
            searchBox.setQuery("", true);
        }
        startScan();
    }

    /**
     * Logout The user .
     */
//    region LOGOUT
    private void logout(final boolean forceLogout) {
        // Logout needs the server, so nothing is cleared locally when the device is offline.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showNoInternetDialog(ActHome.this);
            return;
        }
        // A fresh random id is sent with each logout attempt, so a retry from a failure dialog
        // sends a new id.
        final String logoutRequestId = UUID.randomUUID().toString();
        final ProgressDialog progress = new ProgressDialog(ActHome.this);
        progress.setCancelable(false);
        progress.setMessage("Logging out please wait !!!");
        progress.show();

        // The callback is generic over success and error types. process runs before onResult and
        // does the local cleanup, while onResult handles the UI and navigation.
        syncManager.syncWidgetData(logoutRequestId, DeviceIdentity.getDeviceId(this), forceLogout, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {
            @Override
            public void onError(ApiException error) {
                progress.dismiss();
                AnalyticsTracker.getInstance().trackLogout(AnalyticsKeys.failed);

                // If the shared error handler presents the error itself, the code-specific dialogs
                // below are skipped. The handler's listener shows the retry dialog only for a
                // non-null error.
                if (ErrorHandler.handleErrorWithListener(error, ActHome.this, (dialog) -> {
                    showLogoutError(error, dialog);
                })) {
                    return;
                }
                if (error != null) {
                    // Code -6 offers a retry with forced logout, -5 a retry without force, and any
                    // other code gets the generic error dialog plus a toast.
                    if (error.getCode() == -6) {
                        showSyncFailedDialog();
                    } else if (error.getCode() == -5) {
                        showLogoutFailedDialog();
                    } else {
                        showErrorDialog(error);
                        AppUtils.showToastIfAttached(ActHome.this, ActHome.this.getResources().getString(R.string.logoutFailed));
                    }

                }
            }

            private void showLogoutError(ApiException error, Dialog dialog) {
                if (error != null) {
                    showErrorDialog(error);
                }
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }

            @Override
            public JSONObject process(JSONObject data) {
                // Both flags are read before the preferences file below is cleared.
                boolean deleteAppsOnLogout = new UserPrefs(ActHome.this).isDeleteAppsOnLogout();
                boolean firstSyncComplete = !AppUtils.isEnabled();
                SharedPreferences.Editor preferences = getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit();

                preferences.clear();
                preferences.apply();

                // Local app data is wiped only when this flag holds. deleteAppsOnLogout then
                // chooses a full wipe over clearing only the session.
                if (firstSyncComplete) {
                    if (deleteAppsOnLogout) {
                        AppCleaner.clearAllData(ActHome.this);
                    } else {
                        AppCleaner.clearSessionDataAndDestroy(ActHome.this);
                    }
                }
                AnalyticsTracker.getInstance().trackLogout(AnalyticsKeys.success);

                return data;
            }

            @Override
            public void onResult(JSONObject data) {
                ((Axonator) getApplicationContext()).onLogout();
                // After the application class is told about the logout, notifications are
                // cancelled and tracking and form caching are stopped before the login screen
                // opens.
                progress.dismiss();

                BaseNotification.cancelAll(ActHome.this);

                TrackingUtils.stopTracking(ActHome.this);
                new FormCacheController().stopCaching();
                // The login screen is started and this activity finishes, so Back does not return
                // to the logged-out home screen.
                Intent i = new Intent(ActHome.this, ActLogin.class);
                ActHome.this.startActivity(i);
                finish();
                new SysPrefs(Axonator.getContext()).clear();

            }
        });

    }
    //    endregion


    /**
     * Syncs the app data, upgrading the database first if its version is not the latest
     */
    private void syncApps() {
        // A database version other than 32 is opened once on a background thread before any sync
        // starts, with a non-cancelable dialog shown meanwhile.
        final int currentDatabaseVersion = DataStore.DatabaseHelper.getInstance().getDatabaseVersion();
        if (32 != currentDatabaseVersion) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Updating database. Please wait...");
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            // The open runs off the main thread; checkAndSync is posted back to the UI thread
            // because it shows dialogs.
            TaskExecutor.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    //this will open the database so that new version
                    // is applied
                    DataStore.DatabaseHelper.getInstance().ensureOpen();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            // The dialog is dismissed before checkAndSync so the update dialog and
                            // the sync progress dialog are never shown together.
                            checkAndSync();
                        }
                    });
                }
            });
        } else {
            checkAndSync();
        }

    }

    /**
     * Callback method that is executed when the app list is delivered by the adapter
     */
    private void onAppsLoaded(List<AppTile> appTyles) {
        // Example: a scan of a code the workflow rejects puts that text into the search box. If
        // the filter leaves exactly one tile, that app opens; with zero or two or more tiles the
        // flag stays set.
        if (openOnScanResult && appTyles.size() == 1) {
            openOnScanResult = false;
            onAppSelected(appTyles.get(0).getId());
        }
    }

    /**
     * The sync receiver and the app receiver both list APP_PUBLISHED, so that action reaches both.
     */
    private void registerReceivers() {
        IntentFilter syncIntent = new IntentFilter();
        syncIntent.addAction("com.axonator.actions.SYNC_STATUS_CHANGED");
        syncIntent.addAction("com.axonator.actions.APP_PUBLISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncIntent);
        DataStore.registerListener(dataChangeListener);
        IntentFilter appIntent = new IntentFilter("com.axonator.actions.NOTIFICATION_RECEIVED");
        appIntent.addAction("com.axonator.actions.USER_ADDED");
        appIntent.addAction("com.axonator.actions.APP_PUBLISHED");
        appIntent.addAction("com.axonator.actions.USER_REMOVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(appReceiver, appIntent);
    }

    /**
     * Update the header if it was changed
     */
    private void updateHeader() {
        UserSession session = UserSession.getInstance(this);

        // Logo, title and cover are reloaded from ThemePrefs on each call, so theme changes from a
        // sync appear on the next header update.
        loadOrganizationLogo();
        drawerAdapter.setName(session.getEmail());
        drawerAdapter.setEmail(session.getUsername());
        drawerAdapter.setAvatarUrl(AppUtils.apiV2Url + session.getProfilePic());
        drawerAdapter.refresh();
    }

    /**
     * Called from onResume and onCreateOptionsMenu so the spinner matches the service state
     * whether or not a sync began while the screen was hidden.
     */
    private void updateSyncIcon() {
        if (SyncService.isRunning()) {
            startSyncAnimation();
        } else {
            stopSyncAnimation();
        }
    }

    /**
     * Search text filters the grid on every change. The scan button starts the camera flow.
     */
    private void setupListeners() {

        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                filterApps(s);
                // Returning false lets SearchView apply its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchBox.clearFocus();
                // Submitting only hides the keyboard by dropping focus; filtering already happened
                // as the text changed.
                return true;
            }
        });


        // onSearchClick clears the query first, so the scan starts from an unfiltered list.
        qrScanButton.setOnClickListener(view -> onSearchClick(view));
    }

    private void setupAppsGrid() {
        // Four tiles per row.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        appsGridView.setLayoutManager(manager);
        // The empty view message names the current server URL, and its action button is hidden so
        // the empty screen has no action.
        String message = getString(R.string.empty_screen_apps_description, AppEnvironment.getServerUrl());
        appsGridView.showEmptyViewWithImage(message, R.drawable.form_empty_page);
        appsGridView.getEmptyView().getFabButton().hide();
        // The adapter shares appList and uses this activity as its listener for selection and
        // onboarding calls.
        appsAdapter = new MyAppsAdapter(appList, this);
        appsAdapter.setCallback(appsListener);
        appsGridView.setAdapter(appsAdapter);

    }

    /**
     * Loads organizations logo
     */
    private void loadOrganizationLogo() {

        // Header title and logo come from the session and ThemePrefs. The cover is either a
        // gradient or a downloaded image.
        organizationTitle.setText(UserSession.getInstance(this).getOrganization());
        ImageLoader imageLoader = ImageLoader.getInstance();
        ThemePrefs preference = new ThemePrefs(this);
        imageLoader.loadUrl(AppUtils.apiV2Url + preference.getIcon(), 2131231058, organizationLogo);


        // Background type G draws a two-color gradient instead of loading a cover image.
        if ("G".equals(preference.getBackgroundType())) {
            int colorA;
            int colorB;
            try {
                colorA = Color.parseColor(preference.getColor1());
                colorB = Color.parseColor(preference.getColor2());
            } catch (Exception e) {
                colorA = Color.parseColor("#94a0bb");
                colorB = Color.parseColor("#20278f");
            }

            int[] colors = {colorA, colorB};//an array
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
            // Alpha 250 of 255 leaves the cover almost opaque.
            gd.setAlpha(250);
            coverImage.setImageDrawable(gd);
        } else {
            // load the cover image
            coverTarget = new ImageLoader.ImageTarget() {

                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // The bitmap arrives through the target held in coverTarget, and the same
                    // near-opaque alpha is applied.
                    Drawable drawable = new BitmapDrawable(bitmap);
                    drawable.setAlpha(250);
                    coverImage.setImageDrawable(drawable);
                }
            };
            // load the organisation image
            imageLoader.loadBitmap(AppUtils.apiV2Url + preference.getCover(), R.drawable.background_cover, coverTarget);

        }


    }

    /**
     * Shown for logout error code -5; retry calls logout without force.
     */
    private void showLogoutFailedDialog() {

        AppUtils.showConfirmationDialog(this, R.string.label_sync_dialog_status_logout_failed_title,
                R.string.label_sync_dialog_status_logout_failed_description, R.string.label_sync_dialog_retry_button_text, R.string.label_sync_dialog_cancel_button_text, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // retry logout
                        ActHome.this.logout(false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


    }


    /**
     * Shown for logout error code -6; despite the sync-failed wording, retry calls logout with
     * force set.
     */
    private void showSyncFailedDialog() {

        AppUtils.showConfirmationDialog(this, R.string.label_sync_dialog_status_data_sync_failed_title,
                R.string.label_sync_dialog_status_data_sync_failed_description, R.string.label_sync_dialog_retry_button_text, R.string.label_sync_dialog_cancel_button_text, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // retry logout
                        ActHome.this.logout(true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


    }

    /**
     * Both callers check for null before calling, because the message reads error.getMessage.
     */
    private void showErrorDialog(ApiException error) {
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logout(false);
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        };

        // The positive button is labeled with the logout title and retries logout without force;
        // the dialog's false argument is passed as the cancelable-style flag the helper expects.
        AppUtils.showTwoButtonDialog(
                this,

                getString(R.string.label_sync_dialog_status_data_sync_failed_title),
                getString(R.string.label_sync_dialog_status_logout_confirmation_description)+
                "\n\nReason: " + error.getMessage(),
                R.string.label_sync_dialog_status_logout_title,
                R.string.label_sync_dialog_cancel_button_text,
                false,
                retryListener,
                cancelListener

        );
    }

    /**
     * Shows the progress dialog
     */
    private void showSyncProgress() {
        // A new dialog is created on each call and replaces the field, so dismissProgressDialog
        // only closes the latest one.
        progressDialog = SyncStatusDialog.create(this);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    /**
     * Start the qr/bar code scan activity
     */
    private void startScan() {
        // Without camera permission, the request goes out. onRequestPermissionsResult calls
        // startScan again once code 119 is granted.
        if (!cameraPermission.isGranted()) {
            cameraPermission.requestPermission();
        } else {
            ScannerLauncher.startQrScanner(this);
        }
    }

    /**
     * Does nothing until the options menu has been created.
     */
    private void startSyncAnimation() {
        if (syncIcon != null) {
            syncIcon.startSpinning();
        }
    }

    private void stopSyncAnimation() {
        if (syncIcon != null) {
            syncIcon.stopSpinning();
        }
    }

    /**
     * Mirror of registerReceivers, called from onPause, so no broadcast reaches a paused activity.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appReceiver);
        DataStore.unregisterListener(dataChangeListener);
    }

    /**
     * Handle the click events of the drawer
     */
    @Override
    public void onItemClick(int position) {

        // Positions follow the drawer adapter rows. Any position not listed here is ignored.
        switch (position) {
            // Position 1 only closes the drawer.
            case 1:
                drawerLayout.closeDrawers();

                break;
            case 2:
                drawerLayout.closeDrawers();
                Intent intent2 = new Intent(this, MyProfile.class);
                startActivity(intent2);
                break;
            case 3:
                drawerLayout.closeDrawers();
                Intent intent3 = new Intent(this, ActNotifications.class);
                startActivity(intent3);
                break;
            case 4:
                drawerLayout.closeDrawers();
                Intent intent4 = new Intent(this, MyTasks.class);
                startActivity(intent4);
                break;
            case 5:
                drawerLayout.closeDrawers();
                Intent intent5 = new Intent(this, ActSettings.class);
                startActivity(intent5);
                break;
            case 6:
                drawerLayout.closeDrawers();

                // Logout from the drawer asks for confirmation first. Only the positive button
                // logs out, with force set.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                        this,
                        R.style.AlertDialogTheme);

                builder.setIcon(R.drawable.ic_warning_yellow_24dp);
                builder.setPositiveButton(
                        "Logout",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int id) {
                                ActHome.this.logout(true);
                            }
                        });
                builder.setNegativeButton("Cancel", null);
                builder.setTitle(R.string.logout_title);
                builder.setMessage(R.string.logout_warning_message);
                builder.show();
                break;
            // Finishes this activity and removes its task from recents.
            case 7:
                drawerLayout.closeDrawers();
                closeApp();
                break;
        }

    }


    /**
     * Filter apps based on search text inputted in apps list
     *
     * @param query
     */
    private void filterApps(String query) {
        // Runs the adapter's filter. The filtered result comes back through appsListener into
        // onAppsLoaded.
        appsAdapter.getFilter().filter(query);
    }


    /**
     * Show onboarding if needed
     *
     * @param view
     */
    private void showOnboarding(View view) {
        OnboardingFlow.showLaunchAppPrompt(this, view);
    }

    /**
     * Syncs now !
     */
    private void syncNow() {
        // Same entry point as the toolbar sync action, including the database version check.
        syncApps();
    }

    @Override
    public void onShowOnboardingWithView(final View view) {
        // The Handler binds to the calling thread's looper. The onboarding prompt is shown 200 ms
        // later on that thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> showOnboarding(view), 200);
    }

    /**
     * Loads all the apps into the list view if available
     */
    public void loadApps() {
        // Rebuilds the list from scratch on each call, so repeated calls from receivers do not
        // duplicate tiles.
        appList.clear();
        DataStore store = new DataStore(this);
        store.useHelper();
        Collection<FormSummary> items = store.getAllForms();
        List<Integer> ids = new ArrayList<Integer>();
        for (FormSummary item : items) {
            ids.add(item.getId());
            appList.add(AppTile.from(item));
        }
        store.reset();
        // Badge counts are looked up in one batch for all collected ids.
        Map<Integer, Integer> badges = SyncUtils.getCountsForApps(this, ids);
        for (AppTile tile : appList) {
            Integer count = badges.get(tile.getId());
            // Apps with no entry in the map get a badge of 0 instead of a null unboxing.
            if (count == null) {
                count = 0;
            }
            tile.setBadgeCount(count);
        }
        // The drawer's pending total comes from its own database query rather than the sum of the
        // tile badges.
        int totalBadgeCount = SyncUtils.getBadgeCountFromDb(this,store);

        // Sorted before handing to the adapter, so the grid order is set by AppTileComparator and
        // not by storage order.
        Collections.sort(appList, new AppTileComparator());
        appsAdapter.setItems(appList);

        // setLength(0) then append replaces the text inside the shared buffer. For example, 12
        // pending and 3 failed give the texts 12 and 3.
        pendingCountText.setLength(0);
        pendingCountText.append(totalBadgeCount);

        int badgeFailed = SyncUtils.getBadgeDifference(this, ids);

        failedCountText.setLength(0);
        failedCountText.append(badgeFailed);

        drawerAdapter.refresh();
        // Auto-open needs exactly one app and firstLoad still true. With no apps or with several,
        // the grid is just shown.
        if (appList.size() == 1) {
            if (firstLoad) {
                AppTile tile = appList.get(0);
                onAppSelected(tile.getId());
                firstLoad = false;
            }
        }

    }

    /**
     * Starts a sync if required :
     * If there are no apps on the device we should sync them.
     * We first make sure that we have valid internet connection, if there is
     * none we then show a dialog.
     */
    public void checkEmptyState() {
        // Runs only when loadApps found no apps. With no network, the no-internet dialog shows
        // instead of a sync.
        if (appList.isEmpty()) {
            if (AppUtils.isNetworkAvailable()) {
                // While onboarding is enabled, no automatic sync starts here.
                if (!new UserPrefs(this).isOnboardingEnabled()) {
                    this.syncNow();
                }
            } else {
                AppUtils.showNoInternetDialog(this);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 is handled as a scan result; other codes only reach the base
        // class.
        switch (requestCode) {
            case 111:
                if (resultCode == Activity.RESULT_OK) {
                    // Without result data the scan text stays empty; getStringExtra can still
                    // return null when the extra is absent.
                    String scanResult = "";
                    if (data != null) {
                        scanResult = data.getStringExtra("resultString");
                    }
                    final String finalContent = scanResult;

                    WorkflowRunner workflow = WorkflowRunner.newInstance();
                    // The workflow runner decides whether the scanned text starts a workflow.
                    // Rejected and ambiguous results fall back to searching the grid for it.
                    workflow.runWorkflow(ActHome.this, scanResult, new WorkflowRunner.WorkflowCallback() {
                        @Override
                        public void onRejected() {
                            // The flag must be set before setQuery, because submitting the query
                            // triggers filtering and may call onAppsLoaded at once.
                            openOnScanResult = true;
                            searchBox.setQuery(finalContent, true);
                            searchBox.requestFocus();
                        }

                        @Override
                        public void onAccepted() {
                        }

                        // Treated the same as a rejection: the scanned text is searched in the app
                        // grid.
                        @Override
                        public void onAmbiguous() {
                            onRejected();
                        }
                    });
                } else {
                    AppUtils.showToastIfAttached(this, "No scan data received!");
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_home, menu);
        // The sync item uses a custom action view, so its click is forwarded below to reach
        // onOptionsItemSelected.
        syncMenuItem = menu.findItem(R.id.action_sync_apps);
        // With no apps loaded, onboarding points the user at the sync button.
        if (appList == null || appList.size() == 0) {
            OnboardingFlow.showAppSyncPrompt(this, syncMenuItem.getActionView());
        }
        // Clicks on a custom action view do not select the menu item by themselves;
        // performIdentifierAction routes them through onOptionsItemSelected.
        syncMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(syncMenuItem.getItemId(), 0);
            }
        });


        // The spinner exists only after the menu is built. updateSyncIcon then matches it to any
        // sync already running.
        syncIcon = new RotationAnimator(syncMenuItem.getActionView().findViewById(R.id.imgsync));
        updateSyncIcon();


        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A handled clear-data intent ends processing here.
        if (handleClearNotification(intent)) {
            return;
        }

        // A sync-now extra starts a sync and then cancels every notification this app has posted.
        if (intent.getBooleanExtra("com.axonator.extras.SYNC_NOW", false)) {
            syncNow();

            // clear all notifications
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_sync_apps) {
            AnalyticsTracker.getInstance().trackSyncStep(AnalyticsKeys.home);
            syncApps();

        }
        // The base class still receives every item, including the sync action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Receivers and the data listener are removed on every pause, and the spinner stops;
        // onResume restores both.
        super.onPause();
        // deregister the receivers
        unregisterReceivers();
        stopSyncAnimation();

    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 111 is the general access prompt, which is dismissed once granted. Code 119 is the
        // camera prompt, which restarts the scan.
        if (requestCode == 111
                && scanHelper.isGranted()) {
            scanHelper.dismissPrompt();
        } else if (requestCode == 119 && cameraPermission.isGranted()) {
            // Permission is granted now, so startScan goes straight to the scanner.
            startScan();
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume: refresh the header, start listening, rebuild the grid, act
        // on stored notifications and match the spinner to the sync state.
        updateHeader();
        registerReceivers();
        loadApps();
        handleNotifications();
        updateSyncIcon();
        super.onResume();
    }

    @Override
    public void onAppSelected(final int appId) {
        AnalyticsTracker.getInstance().trackAppStep(AnalyticsKeys.home, appId);
        Intent intent = new Intent(ActHome.this, ActAppHome.class);
        // The app id goes under the same extra key that handleClearNotification reads.
        intent.putExtra("com.axonator.extras.APP_ID", appId);
        ActHome.this.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_act_home;
    }

    @Override
    protected void initActivity() {
        initHomeViews();
        // The launching intent is handled through the same path as later intents, so clear-data
        // and sync-now requests also work when the activity is first created.
        onNewIntent(getIntent());
        // A sync data dialog launcher is built and shown after the views and launching intent are
        // set up.
        SyncDataDialogLauncher launcher = new SyncDataDialogLauncher();
        launcher.show();

    }

    private void initScanHelper() {
        // The access permission is requested as soon as the home views are built, with request
        // code 111.
        this.scanHelper.requestPermission();
    }

    private void closeApp() {
        // finishAndRemoveTask ends the activity and removes its task from the recent tasks list.
        this.finishAndRemoveTask();
    }

}
