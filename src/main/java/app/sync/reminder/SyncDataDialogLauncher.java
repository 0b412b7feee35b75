/*
 * Opens SyncDataDialog with the sync reminder title and body when the network is available and
 * something is pending.
 */
package app.sync.reminder;

import android.content.Intent;

import com.zalretix.Sync.remind.SyncDataDialog;
import com.zalretix.Utilities.audiorecorder.Axonator;

import app.util.AppUtils;

public class SyncDataDialogLauncher implements ReminderNotifier{
    @Override
    public void show() {
        if(!AppUtils.isNetworkAvailable()) return;
        String title = ReminderTexts.getSyncReminderTitle();
        String bigText = ReminderTexts.getSyncReminderBody();
        if(bigText.isEmpty()) return;
        Intent sync = new Intent(Axonator.getContext(), SyncDataDialog.class);
        sync.putExtra("com.axonator.TITLE", title);
        sync.putExtra("com.axonator.Message", bigText);
        // NEW_TASK lets startActivity run from a context that is not an Activity; SINGLE_TOP
        // reuses the dialog if it is already on top.
        sync.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Axonator.getContext().startActivity(sync);
    }
}
