/*
 * Robolectric tests of the settings screen that need no server. They check the preference values
 * and the switch states after toggling offline mode, the app sync started by a confirmed hard
 * refresh, and the hidden sync log. That log is turned on through a confirmation dialog and then
 * shared through a chooser. Axonator.storeLogs is a static that outlives a test, so it is switched
 * off after each one.
 */
package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppPrefs;

/** The settings screen, and the sync log that the Application class keeps and settings shares. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @After
    public void logsOff() {
        // Without this reset, a test that enables logging would leave it on for every later test
        // in the same process.
        Axonator.storeLogs = false;
    }

    @Test
    public void goingOfflineStoresItAndTurnsAutoSyncOff() {
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        AppPrefs prefs = new AppPrefs(settings);
        // On a fresh app, online mode and auto sync both start on.
        assertTrue(prefs.isOnlineMode());
        assertTrue(prefs.isAutoSync());

        SwitchCompat offline = settings.findViewById(R.id.toggleSwitchOfflineModeSettingsAct);
        // One click on the offline switch must turn online mode off, turn auto sync off, and
        // uncheck and disable the auto sync switch.
        offline.performClick();

        assertFalse(prefs.isOnlineMode());
        assertFalse(prefs.isAutoSync());
        SwitchCompat autoSync = settings.findViewById(R.id.toggleSwitchAutoSyncSettingsAct);
        assertFalse(autoSync.isChecked());
        assertFalse(autoSync.isEnabled());
    }

    @Test
    public void confirmedHardRefreshStartsAnAppSync() {
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        settings.findViewById(R.id.btn_hard_refresh).performClick();
        // The first idle shows the confirmation dialog. The second runs whatever the positive
        // click posts before the service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no sync started", sync);
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_APPS", false));
    }

    @Test
    public void tenTapsOnServerUrlEnableTheSyncLogAndItCanBeShared() throws Exception {
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        View shareButton = settings.findViewById(R.id.btn_share_log);
        // The share button stays hidden until the sync log is enabled.
        assertEquals(View.GONE, shareButton.getVisibility());

        View serverUrl = settings.findViewById(R.id.server_url);
        // Runs a second of main-looper time before tapping; the ten clicks then follow with no
        // clock advance between them.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (int i = 0; i < 10; i++) {
            serverUrl.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull("no confirmation to enable logs", confirm);
        // Accepts either an AppCompat or a platform AlertDialog, since their getButton methods
        // belong to different classes.
        View yes = confirm instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Axonator.storeLogs);
        assertEquals(View.VISIBLE, shareButton.getVisibility());

        // Writes one line so the log has content before it is shared.
        Axonator.log("sync started");

        shareButton.performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent, a multi-send that carries exactly one stream whose
        // URI ends in sync_logs.txt.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString().endsWith("sync_logs.txt"));
    }
}
