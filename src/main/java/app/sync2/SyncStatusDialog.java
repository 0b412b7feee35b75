/*
 * Dialog that shows sync progress from local broadcasts. Construction inflates the layout,
 * registers two receivers and broadcasts a QUERY. QUERY_ANSWER replies set the text from a
 * lastSyncStatus extra, while SYNC_STATUS_CHANGED events, dispatched by SyncStatusReceiver, update
 * the text and the progress bar. App-sync states make the bar indeterminate, and data-sync states
 * make it determinate so the reported percentage can show. Completion of app sync dismisses the
 * dialog, and dismissal unregisters both receivers.
 */
package app.sync2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalretix.digitalclipboard.R;

public class SyncStatusDialog extends Dialog {
    private TextView statusText;
    private ProgressBar progressBar;

    public SyncStatusDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Runs in the constructor, so the receivers are live and the query has gone out before
        // show() is ever called.
        initViews();
    }

    private void initViews() {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_app_sync);
        statusText = findViewById(R.id.custom_app_sync_status_text);
        progressBar = findViewById(R.id.progressBar);
        statusText.setText("Checking sync status");

        // Receivers are registered before the query is sent, so a reply cannot arrive while
        // nothing is listening.
        registerReceivers();
        sendStatusQuery();

        // Unregistering on dismiss pairs with the registration in registerReceivers.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterReceivers();
            }
        });
    }

    /**
     * Any status without a case falls back to the app-sync-completed text, including
     * appSyncCompleted itself and syncEnded. A null status throws in the switch.
     */
    private int getStatusMessageRes(String status) {
        switch (status) {
            case "appSyncStarted":
                return R.string.label_sync_dialog_status_app_sync_started;
            case "appSyncInProgress":
                return R.string.label_sync_dialog_status_app_sync_in_progress;
            case "dataSyncStarted":
                return R.string.label_sync_dialog_status_data_sync_started;
            case "dataSyncInProgress":
                return R.string.label_sync_dialog_status_data_sync_in_progress;
            case "dataSyncCompleted":
                return R.string.label_sync_dialog_status_data_sync_completed;
            case "appSyncFailed":
                return R.string.label_sync_dialog_status_app_sync_failed;
            case "dataSyncFailed":
                return R.string.label_sync_dialog_status_data_sync_failed_title;
            default:
                return R.string.label_sync_dialog_status_app_sync_completed;
        }
    }

    /**
     * The literal-first equals makes both checks null-safe. Failed statuses and syncEnded are in
     * neither set, so they leave the bar mode unchanged.
     */
    private boolean isAppSyncStatus(String status) {
        return "appSyncStarted".equals(status)
                || "appSyncInProgress".equals(status)
                || "appSyncCompleted".equals(status);
    }

    private boolean isDataSyncStatus(String status) {
        return "dataSyncStarted".equals(status)
                || "dataSyncInProgress".equals(status)
                || "dataSyncCompleted".equals(status);
    }

    /**
     * Overrides only the started, in-progress and completed hooks. Failed, ended and badge events
     * reach the base class's empty methods.
     */
    private BroadcastReceiver syncStatusReceiver = new SyncStatusReceiver() {
        @Override
        protected void onAppSyncCompleted(Intent intent) {
            statusText.setText(R.string.label_sync_dialog_status_app_sync_completed);
            // Dismissing also fires the dismiss listener, which unregisters both receivers.
            if (isShowing()) {
                dismiss();
            }
        }

        @Override
        protected void onAppSyncInProgress(Intent intent) {
            statusText.setText(R.string.label_sync_dialog_status_app_sync_in_progress);
        }

        @Override
        protected void onAppSyncStarted(Intent intent) {
            statusText.setText(R.string.label_sync_dialog_status_app_sync_started);
            progressBar.setIndeterminate(true);
        }

        @Override
        protected void onDataSyncCompleted(Intent intent) {
            statusText.setText(R.string.label_sync_dialog_status_data_sync_completed);
        }

        @Override
        protected void onDataSyncInProgress(Intent intent) {
            statusText.setText(R.string.label_sync_dialog_status_data_sync_in_progress);

            // The float extra is 0 when absent and is rounded, so 42.6 shows as 43 on the bar.
            float progress = intent.getFloatExtra("com.axonator.extras.DATA_SYNC_PROGRESS", 0f);
            progressBar.setProgress(Math.round(progress));
        }

        @Override
        protected void onDataSyncStarted(Intent intent) {
            statusText.setText(R.string.label_sync_dialog_status_data_sync_started);
            progressBar.setIndeterminate(false);
        }
    };

    private BroadcastReceiver queryAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // Replies without a lastSyncStatus extra are ignored. With one, the text comes from
            // getStatusMessageRes, and the bar mode changes only for the started, in-progress and
            // completed statuses of app or data sync.
            if (intent.hasExtra("lastSyncStatus")) {
                String status = intent.getStringExtra("lastSyncStatus");
                getStatusMessageRes(status);
                statusText.setText(getStatusMessageRes(status));
                if (isAppSyncStatus(status)) {
                    progressBar.setIndeterminate(true);
                } else if (isDataSyncStatus(status)) {
                    progressBar.setIndeterminate(false);
                }
            }
        }
    };

    private void registerReceivers() {
        IntentFilter syncStatusFilter = new IntentFilter();
        syncStatusFilter.addAction("com.axonator.actions.SYNC_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncStatusReceiver, syncStatusFilter);

        IntentFilter queryAnswerFilter = new IntentFilter();
        queryAnswerFilter.addAction("com.axonator.actions.QUERY_ANSWER");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(queryAnswerReceiver, queryAnswerFilter);
    }

    private void sendStatusQuery() {
        Intent intent = new Intent();
        // The query carries an empty lastSyncStatus extra under the QUERY action;
        // queryAnswerReceiver reads replies sent on QUERY_ANSWER.
        intent.putExtra("lastSyncStatus", "");
        intent.setAction("com.axonator.actions.QUERY");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncStatusReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(queryAnswerReceiver);
    }

    /**
     * Builds the dialog with the R.style.Dialog theme.
     */
    public static SyncStatusDialog create(Context context) {
        return new SyncStatusDialog(context, R.style.Dialog);
    }
}
