/*
 * Shows a sync reminder as an AlertDialog hosted by an activity, taking its title and message from
 * the launching intent's extras. The positive button starts a data-only sync when the network is
 * available and otherwise shows a no-internet dialog. Both buttons and cancelling finish the
 * activity. After showing, the dialog's title and message views are kept so that onNewIntent can
 * put in texts from a later intent, and the reminder is marked as shown in preferences.
 */
package com.zalretix.Sync.remind;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalretix.digitalclipboard.R;

import app.prefs.SysPrefs;

import app.sync2.SyncStarter;

import app.util.AppUtils;
import app.util.ErrorDialogs;

public class SyncDataDialog extends AppCompatActivity {

    /**
     * Set in onCreate from the shown dialog and null before that; findViewById can also return
     * null, in which case showIntentTexts does nothing.
     */
    private TextView titleView;
    private TextView messageView;

    private void showIntentTexts(Intent intent) {
        if (titleView == null || messageView == null) {
            return;
        }
        final String title = intent.getStringExtra("com.axonator.TITLE");
        final String message = intent.getStringExtra("com.axonator.Message");

        // A missing extra gives null, which TextView shows as empty text.
        titleView.setText(title);
        messageView.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String title = intent.getStringExtra("com.axonator.TITLE");
        final String message = intent.getStringExtra("com.axonator.Message");

        final AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_data_sync_reminder_sync_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a network no sync is started, but the activity still finishes.
                        if (!AppUtils.isNetworkAvailable()) {
                            ErrorDialogs.showNoInternetDialog();
                            SyncDataDialog.this.finish();
                            return;
                        }
                        new SyncStarter().startDataOnlySyncWithFallback();
                        SyncDataDialog.this.finish();
                    }
                })
                .setNegativeButton(R.string.dialog_data_sync_reminder_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncDataDialog.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back press or a touch outside cancels without either button, so the activity
                    // is finished here too.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SyncDataDialog.this.finish();
                    }
                })
                .show();

        // Looked up after show(), because the dialog's views exist only once it is shown.
        titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        messageView = dialog.findViewById(android.R.id.message);

        // Recorded each time the activity is created, after the dialog is on screen.
        new SysPrefs(this).markDataSyncDialogShown();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the texts change; the open dialog and its buttons are reused.
        showIntentTexts(intent);
    }

}
