/*
 * Checks whether the legacy storage directory still exists and, when asked, starts the migration
 * wait screen together with the storage migration service.
 */
package app.launcher;

import android.content.Intent;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;

import app.migration.MigrationWaitActivity;
import app.migration.StorageMigrationService;

public class LegacyStorageLauncher {
    public static boolean hasLegacyStorage() {
        String legacyPath = Axonator.getLegacyStorageDirectory();
        File file = new File(legacyPath);
        return file.exists();
    }

    public static void launchComponents() {
        Intent intent = new Intent(Axonator.getContext(), MigrationWaitActivity.class);
        // NEW_TASK lets the start succeed even when the context is not an Activity, and SINGLE_TOP
        // reuses the wait screen if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Axonator.getContext().startActivity(intent);

        Intent intent1 = new Intent(Axonator.getContext(), StorageMigrationService.class);
        Axonator.getContext().startService(intent1);
    }
}
