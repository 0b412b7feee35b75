/*
 * Robolectric tests of the manifest's Application subclass. The first test checks what startup
 * leaves behind: the static context, a media folder under the external Downloads files directory,
 * and a registered connectivity receiver. The second drives the static sync log through its
 * storeLogs flag. That flag is static, so it outlives a single test.
 */
package com.zalretix.Utilities.audiorecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.sync2.ConnectivityReceiver;

/** The Application class from the manifest: what its onCreate prepares, and its sync log. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    /**
     * Resets the flag after each test, because the sync-log test expects logging to start off.
     */
    @After
    public void logsOff() {
        Axonator.storeLogs = false;
    }

    @Test
    public void startPreparesContextMediaFolderAndConnectivityWatch() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Axonator);
        assertSame(app, Axonator.getContext());
        assertTrue(new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "media").isDirectory());

        // One matching registration is enough, so the loop ORs the check over every receiver the
        // shadow application recorded.
        boolean watching = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            watching |= w.broadcastReceiver instanceof ConnectivityReceiver
                    && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue("connectivity changes not watched", watching);
    }

    @Test
    public void syncLogKeepsEntriesOnlyWhileEnabledAndClears() {
        File log = new File(Axonator.getSyncDirectory(), "sync_logs.txt");
        Axonator.log("dropped");
        // While storeLogs is false, log writes nothing, so the file is not even created.
        assertFalse(log.exists());

        Axonator.storeLogs = true;
        Axonator.log("first");
        Axonator.log("second");
        assertTrue(log.length() > 0);

        Axonator.clearSyncLogs();
        assertFalse(log.exists());
    }
}
