/*
 * Holds the user behind a non-cancelable progress dialog while StorageMigrationService runs, and
 * closes itself when the migration ends. onResume reads the service's static migrating flag: if no
 * migration is running it finishes at once, otherwise it registers a local receiver that finishes
 * on the end broadcast. onPause unregisters that receiver, so it is only live while the activity
 * is in the foreground.
 */
package app.migration;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MigrationWaitActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        // Back presses can't dismiss the dialog; it goes away only in onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Migration is in process");
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The dialog belongs to this window, so it goes before the activity does.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(migrationReceiver);
    }

    private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;

            String action = intent.getAction();
            // Progress broadcasts share this action but carry only count extras, so only the end
            // broadcast, which has EXTRA_MIGRATION_ENDED, closes the screen.
            if(StorageMigrationService.ACTION_STORAGE_MIGRATION_STATUS.equals(action)) {
                if(intent.hasExtra(StorageMigrationService.EXTRA_MIGRATION_ENDED)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        if(StorageMigrationService.isMigrating()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StorageMigrationService.ACTION_STORAGE_MIGRATION_STATUS);

            LocalBroadcastManager.getInstance(this).registerReceiver(migrationReceiver, filter);
        } else {
            finish();
        }
    }
}
