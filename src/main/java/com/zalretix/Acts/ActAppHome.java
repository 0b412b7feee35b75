/*
 * Shows the home screen for one form app. The app is read from DataStore by the id in the launch
 * intent, its header, background and alert badge are filled in, and tab clicks swap one fragment
 * at a time into a shared container. The sync button starts a data-only sync through SyncStarter.
 * The progress dialog and spinning indicator are cleared by SyncStatusReceiver callbacks, and that
 * receiver is registered only between onResume and onPause. A DataStore listener, live from
 * onCreate to onDestroy, refreshes the badge, and the current tab lives only in the views'
 * selected flags, which reloadApp reads back.
 */
package com.zalretix.Acts;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.afo.AppHomeFragment;
import app.afo.AppNotificationsFragment;
import base.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.db2.DataStore;
import app.db2.SyncUtils;
import app.events.AppChangeListener;
import app.home.AppHomeCallbacks;
import app.image.ImageLoader;
import app.model.FormSummary;
import app.model.Notification;
import app.sync2.SyncStarter;
import app.sync2.SyncStatusDialog;
import app.sync2.SyncStatusReceiver;
import app.util.AppUtils;
import app.util.ErrorDialogs;
import app.util.RotationAnimator;
import app.util.ViewUtils;

import com.zalretix.Sync.SyncService;
import com.zalretix.badgemanager.BadgeView;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;

public class ActAppHome extends BaseActivity implements AppHomeCallbacks {
    /**
     * The app being shown, null until initViews or reloadApp loads it; the tab, badge and
     * notification code reads it without a null check.
     */
    private FormSummary app;
    private BadgeView alertsBadge;
    private TextView alertsTab;
    private TextView appNameText;
    private LinearLayout container;
    private TextView formsTab;
    private TextView infoTab;
    private TextView testVersionStatus;
    private RotationAnimator syncIndicator;
    /**
     * Current sync progress dialog; set by showProgress and cleared by dismissProgressDialog only
     * when it was showing.
     */
    private SyncStatusDialog progressDialog;

    private void dismissProgressDialog() {
        // The field is nulled only inside the showing branch, so a dialog that was created but is
        // already hidden keeps its reference until the next showProgress replaces it.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Returns null when there is no intent; a missing APP_ID extra falls back to id 0, and
     * whatever findForm returns goes to callers that finish or show the not-found dialog on null.
     */
    private FormSummary loadApp() {
        if (getIntent() == null) {
            return null;
        }
        DataStore dataStore = new DataStore(this);
        // The lookup sits between useHelper and reset on a DataStore created just for this call.
        dataStore.useHelper();
        FormSummary formSummary = dataStore.findForm(getIntent().getIntExtra("com.axonator.extras.APP_ID", 0));
        dataStore.reset();
        return formSummary;
    }

    /**
     * Runs when the user confirms the sync prompt from startSync; a false return from
     * startDataOnlySync means no sync started, so only the no-internet dialog appears and the
     * spinner stays still.
     */
    private void onSyncDialogConfirm(DialogInterface dialogInterface, int i) {
        if (!new SyncStarter().startDataOnlySync()) {
            AppUtils.showNoInternetDialog(this);
        } else {
            showProgress();
            startSyncAnimation();
        }
    }

    /**
     * Three cases: a sync already running only brings up the progress dialog; a started fallback
     * sync shows dialog and spinner when the network is up, or the no-internet dialog when it is
     * not; a refused start asks for confirmation and then retries with startDataOnlySync.
     */
    private void startSync() {
        if (SyncService.isRunning()) {
            showProgress();
        } else if (new SyncStarter().startDataOnlySyncWithFallback()) {
            if (AppUtils.isNetworkAvailable()) {
                showProgress();
                startSyncAnimation();
            } else {
                AppUtils.showNoInternetDialog(this);
            }
        } else {
            ErrorDialogs.showSyncConfirmationDialog(this, (dialogInterface, i) -> onSyncDialogConfirm(dialogInterface, i));
        }
    }

    private void showAssets() {
        // Tab clicks call this again, so each press builds a new fragment from the current app
        // rather than reusing the old one.
        AppHomeFragment fragment = AppHomeFragment.newInstance(this.app);
        selectFormsTab();
        // replace() removes whatever tab fragment is in the container, so the forms and alerts
        // fragments never sit there together.
        getSupportFragmentManager().beginTransaction().replace(R.id.containerActNotification, fragment, "APP_ASSETS_TAG").commit();
    }

    private void showNotifications() {
        selectAlertsTab();
        showAlerts();
    }

    private void showAlerts() {
        AppNotificationsFragment fragment = AppNotificationsFragment.newInstance(this.app);
        getSupportFragmentManager().beginTransaction().replace(R.id.containerActNotification, fragment, "NOTIFICATION_FRAG_TAG").commit();
    }

    private void registerSyncReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Only this action reaches syncStatusReceiver, and through LocalBroadcastManager only
        // broadcasts sent inside this app process arrive.
        intentFilter.addAction("com.axonator.actions.SYNC_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.syncStatusReceiver, intentFilter);
    }

    /**
     * The int app id is widened to long for the PRIORITY_APP_ID extra; this activity only sends
     * the QUERY broadcast and waits for no answer.
     */
    private void requestPriorityApp(long appId) {
        Intent intent = new Intent("com.axonator.actions.QUERY");
        intent.putExtra("com.axonator.extras.PRIORITY_APP_ID", appId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void selectAlertsTab() {
        // Both tab selectors leave the info tab unselected; reloadApp later reads these flags to
        // decide which tab to re-click.
        this.formsTab.setSelected(false);
        this.alertsTab.setSelected(true);
        this.infoTab.setSelected(false);
    }

    private void updateHeader() {
        this.appNameText.setText(this.app.getName());
        // The test-version label shows only when isAvatarEnabled() is true.
        this.testVersionStatus.setVisibility(this.app.isAvatarEnabled() ? View.VISIBLE : View.GONE);
    }

    private void updateBadge() {
        // Any count above zero shows as text, for example 3 becomes "3"; zero or a negative count
        // hides the badge.
        int countForApp = SyncUtils.getCountForApp(this, this.app.getId());
        if (countForApp > 0) {
            this.alertsBadge.setVisibility(View.VISIBLE);
            this.alertsBadge.setText(String.valueOf(countForApp));
            return;
        }
        this.alertsBadge.setVisibility(View.GONE);
    }

    private void selectFormsTab() {
        this.formsTab.setSelected(true);
        this.alertsTab.setSelected(false);
        this.infoTab.setSelected(false);
    }

    private void refreshSyncState() {
        // Also runs from onResume because the receiver is unregistered while paused, so a sync
        // that ended meanwhile would otherwise leave the dialog and spinner up.
        if (SyncService.isRunning()) {
            startSyncAnimation();
        } else {
            dismissProgressDialog();
            stopSyncAnimation();
        }
    }

    // Gradient background ("G") from the app's colors, otherwise a cover image
    private void loadBackground() {
        FormSummary.BackgroundStyle style = this.app.getStyle();
        if ("G".equals(style.getBackgroundType())) {
            int startColor;
            int endColor;
            // Both colors are parsed in one try, so if only the secondary fails, the primary is
            // replaced too and the whole fallback pair is used; parseColor throws
            // IllegalArgumentException on strings it cannot read, and the broad catch also covers
            // other failures.
            try {
                startColor = Color.parseColor(style.getPrimaryColor());
                endColor = Color.parseColor(style.getSecondaryColor());
            } catch (Exception e) {
                int parseColor = Color.parseColor("#94a0bb");
                startColor = parseColor;
                endColor = Color.parseColor("#20278f");
            }
            int[] colors = {startColor, endColor};
            Drawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
            // Alpha 250 out of 255 keeps the background almost opaque; the bitmap branch uses the
            // same value.
            gradientDrawable.setAlpha(250);
            ViewUtils.setBackground(this.container, gradientDrawable);
            return;
        }
        // The container background changes only when ImageLoader hands a bitmap to this target;
        // the URL is the API base plus the style's cover path, with background_cover passed as the
        // fallback resource.
        ImageLoader.ImageTarget target = new ImageLoader.ImageTarget() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                Drawable bitmapDrawable = new BitmapDrawable(bitmap);
                bitmapDrawable.setAlpha(250);
                ViewUtils.setBackground(ActAppHome.this.container, bitmapDrawable);
            }
        };
        ImageLoader.getInstance().loadBitmap(AppUtils.apiV2Url + style.getCover(), R.drawable.background_cover, target);
    }

    private void showAppNotFoundDialog() {
        Dialog dialog = new AlertDialog.Builder(this).setTitle("Application not found")
                .setMessage("Application might be deleted. Try sync and check again.").setPositiveButton("Ok", (dialogInterface, i) -> onAppNotFoundOk(dialogInterface, i)).show();
        // Both flags block back-press and outside taps, so the Ok button, which finishes the
        // activity, is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showProgress() {
        // A new dialog is created on every call; show() is skipped only when create returns one
        // that is already showing.
        this.progressDialog = SyncStatusDialog.create(this);
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    private void startSyncAnimation() {
        // syncIndicator exists only after initViews ran with a loaded app, so earlier calls, such
        // as from onPause after an early finish, do nothing.
        if (this.syncIndicator != null) {
            this.syncIndicator.startSpinning();
        }
    }

    private void stopSyncAnimation() {
        if (this.syncIndicator != null) {
            this.syncIndicator.stopSpinning();
        }
    }

    /**
     * Re-reads the app from DataStore; re-clicking the selected tab rebuilds its fragment from the
     * fresh FormSummary, while a selected info tab would open the settings screen instead.
     */
    public void reloadApp() {
        this.app = loadApp();
        if (this.app == null) {
            showAppNotFoundDialog();
            return;
        }
        updateBadge();
        setAppName(this.app.getName());
        if (this.formsTab.isSelected()) {
            this.formsTab.performClick();
        } else if (this.alertsTab.isSelected()) {
            this.alertsTab.performClick();
        } else if (this.infoTab.isSelected()) {
            this.infoTab.performClick();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered here and removed in onDestroy, so DataStore badge updates stop once the
        // activity is destroyed.
        DataStore.registerListener(this.appEventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataStore.unregisterListener(this.appEventListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        String action;
        // A switch on a null String throws NullPointerException, so a missing action becomes ""
        // and falls to the default case.
        if (intent.getAction() == null) {
            action = "";
        } else {
            action = intent.getAction();
        }
        switch (action) {
            case "com.axonator.actions.HANDLE_APP_DELETE_NOTIFICATION":
                onAppDeleted();
                if (notificationManager != null) {
                    // Cancelling uses the tag together with the current app id as the notification
                    // id, so only the entry with that exact pair is removed.
                    notificationManager.cancel("app_deleted", this.app.getId());
                }
                break;
            case "com.axonator.actions.HANDLE_APP_UPDATE_NOTIFICATION":
                onAppUpdated();
                if (notificationManager != null) {
                    notificationManager.cancel("app_updated", this.app.getId());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Both handled items still fall through to super, whose result is returned.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.actionSearchActAppHomeNew:
                onSearchRequested();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Pairs with registerSyncReceiver in onResume, so no sync status broadcasts are handled
        // while the screen is paused.
        unregisterSyncReceiver();
        stopSyncAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerSyncReceiver();
        refreshSyncState();
        super.onResume();
        // Any exception from the badge refresh is caught and dropped, so onResume completes even
        // if the count cannot be read.
        try {
            refreshBadge();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The SCOPE extra travels as app search data; startSearch opens with no initial query as a
        // local, not global, search, and returning true marks the request as handled.
        Bundle bundle = new Bundle();
        bundle.putString("SCOPE", "a");
        startSearch(null, false, bundle, false);
        return true;
    }

    @Override
    public void openAfo(int afoId, boolean canCreateNewAFO) {
        Intent intent = new Intent(this, FinalAFOTabActivity.class);
        intent.putExtra("currentAFOID", afoId);
        intent.putExtra("currentAppID", this.app.getId());
        intent.putExtra("canCreateNewAFO", canCreateNewAFO);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_home;
    }

    @Override
    protected void initViews() {
        // finish() does not end this method, so the following null check is what skips all view
        // setup when no app loads.
        this.app = loadApp();
        if (this.app == null) {
            finish();
        }
        if (this.app != null) {
            requestPriorityApp(this.app.getId());
            this.appNameText =  findViewById(R.id.txtappname);
            ImageView appIcon =  findViewById(R.id.imgappicon);
            ImageView closeButton =  findViewById(R.id.imgclose);
            ImageView syncButton = findViewById(R.id.dataSync);
            this.alertsTab =  findViewById(R.id.imgappalerts);
            this.infoTab =  findViewById(R.id.imgappinfo);
            this.container =  findViewById(R.id.container);
            this.formsTab =  findViewById(R.id.imgappforms);
            this.alertsBadge =  findViewById(R.id.alerts_tab_badge);
            this.testVersionStatus = (TextView) findViewById(R.id.tv_test_version_status);
            // The forms tab is shown first, before any click listeners are attached.
            showAssets();
            closeButton.setOnClickListener((v) -> this.onCloseClicked(v));
            formsTab.setOnClickListener((view) -> this.onFormsClicked(view));
            alertsTab.setOnClickListener((view) -> this.onAlertsClicked(view));
            infoTab.setOnClickListener((view) -> this.onInfoClicked(view));
            // Created before the refreshSyncState call below, so a sync already running when the
            // screen opens starts the spinner.
            this.syncIndicator = new RotationAnimator(syncButton);
            syncButton.setOnClickListener((view) -> this.onSyncClicked(view));
            // The icon URL is getInfoText appended to the API base, with ic_default_app as the
            // fallback image.
            ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url + this.app.getInfoText(), R.drawable.ic_default_app, appIcon);
            updateBadge();
            updateHeader();
            refreshSyncState();
            loadBackground();
            // Runs last, after alertsTab has its listener and app is set, so a launch intent with
            // an app-deleted or app-updated action opens the alerts tab and clears its
            // notification just as a later intent would.
            onNewIntent(getIntent());
        }
    }

    private void onAppDeleted() {
        // performClick goes through the listener set in initViews, which selects the alerts tab
        // and shows the notifications fragment.
        this.alertsTab.performClick();
    }

    private void onAppUpdated() {
        this.alertsTab.performClick();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onFormsClicked(View view) {
        showAssets();
    }

    private void onAlertsClicked(View view) {
        showNotifications();
    }

    private void onInfoClicked(View view) {
        ActAppSetting.openSettings(this, this.app);
    }

    private void onSyncClicked(View view) {
        startSync();
    }

    private void onAppNotFoundOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void setAppName(String name) {
        this.appNameText.setText(name);
    }

    private void unregisterSyncReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncStatusReceiver);
    }

    public void refreshBadge() {
        updateBadge();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_app_home_new, menu);
        return true;
    }

    private final AppChangeListener appEventListener = new AppChangeListener() {
        @Override
        public void onAppChanged(Notification notification) {
            // Notifications for other apps are ignored, so only this app's badge is recounted.
            if (notification.getAppId() == ActAppHome.this.app.getId()) {
                ActAppHome.this.updateBadge();
            }
        }
    };

    private final BroadcastReceiver syncStatusReceiver = new SyncStatusReceiver() {

        @Override
        protected void onAppSyncCompleted(Intent intent) {
            super.onAppSyncCompleted(intent);
            // Stops the spinner but leaves the progress dialog to the data-sync callbacks.
            ActAppHome.this.stopSyncAnimation();
            if (intent != null && intent.hasExtra("com.axonator.extras.CURRENT_SYNC_UPDATED_APP_IDS")) {
                ArrayList<Integer> updatedAppIds = intent.getIntegerArrayListExtra("com.axonator.extras.CURRENT_SYNC_UPDATED_APP_IDS");
                // contains boxes the int id to an Integer and compares by value; when this app is
                // in the updated list, the dialog's OK recreates the activity so the screen is
                // rebuilt.
                if (ActAppHome.this.app != null && updatedAppIds.contains(ActAppHome.this.app.getId())) {
                    AppUtils.showCancelableDialog(ActAppHome.this, R.string.dialog_label_title_app_updated, R.string.dialog_label_app_updated_message, R.string.alert_dialog_ok, true, (dialogInterface, i) -> recreateApp(dialogInterface, i));
                }
            }
        }

        private void recreateApp(DialogInterface dialogInterface, int i) {
            ActAppHome.this.recreate();
        }

        @Override
        protected void onDataSyncCompleted(Intent intent) {
            super.onDataSyncCompleted(intent);
            ActAppHome.this.dismissProgressDialog();
            ActAppHome.this.stopSyncAnimation();
        }

        @Override
        protected void onDataSyncFailed(Intent intent) {
            // Failure ends the same way as success, with the dialog closed and the spinner stopped
            // and no error shown here.
            super.onDataSyncFailed(intent);
            ActAppHome.this.dismissProgressDialog();
            ActAppHome.this.stopSyncAnimation();
        }

        @Override
        protected void onDataSyncStarted(Intent intent) {
            super.onDataSyncStarted(intent);
            // Delegates to refreshSyncState, which spins the indicator while SyncService reports
            // running and otherwise clears the dialog and spinner.
            ActAppHome.this.refreshSyncState();
        }

        @Override
        protected void onSyncBadgesUpdated(Intent intent) {
            super.onSyncBadgesUpdated(intent);
            ActAppHome.this.updateBadge();
        }
    };
}
