/*
 * Moves every entry of the legacy storage directory into the current storage directory on the
 * IntentService worker thread, running as a foreground service whose notification counts progress.
 * onHandleIntent sets the static migrating flag, calls migrateFiles, deletes the legacy directory
 * only when no entry failed, clears the flag and broadcasts an end intent. MigrationWaitActivity
 * reads that flag and listens for the broadcast. Each status intent goes out through
 * LocalBroadcastManager from the main looper.
 */
package app.migration;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class StorageMigrationService extends IntentService {

    /**
     * Shared by progress and end broadcasts; receivers tell them apart by their extras.
     */
    static final String ACTION_STORAGE_MIGRATION_STATUS = "com.axonator.extras.STORAGE_MIGRATION_STATUS";
    static final String EXTRA_MIGRATION_ENDED = "com.axonator.extras.MIGRATION_ENDED";
    private static final String EXTRA_MIGRATION_TOTAL_COUNT = "com.axonator.extras.EXTRA_MIGRATION_TOTAL_COUNT";
    private static final String EXTRA_MIGRATION_COMPLETED_COUNT = "com.axonator.extras.MIGRATION_COMPLETED_COUNT";

    private static final String CHANNEL_STORAGE_MIGRATION = "com.axonator.channel.STORAGE_MIGRATION";

    /**
     * The same id on every startForeground call, so each progress update replaces the one
     * notification instead of adding another.
     */
    private int notificationId = 125;
    /**
     * Volatile because the worker thread writes it while the activity reads it on the main thread.
     */
    private static volatile boolean migrating;

    public StorageMigrationService() {
        super("SDK29StorageMigration");
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts to the main looper, so the action is set and the broadcast sent on the main thread
     * while the worker goes on copying.
     */
    private void broadcastStatus(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                intent.setAction(ACTION_STORAGE_MIGRATION_STATUS);
                LocalBroadcastManager.getInstance(StorageMigrationService.this).sendBroadcast(intent);
            }
        });
    }

    private void broadcastProgress(int completed, int to) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MIGRATION_COMPLETED_COUNT, completed);
        intent.putExtra(EXTRA_MIGRATION_TOTAL_COUNT, to);
        broadcastStatus(intent);
    }

    private void showProgressNotification(String title, int completed, int to) {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs on every update; creating a channel whose id already exists adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_STORAGE_MIGRATION, "Directory migration in progress", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Show progress of Directory migration in notifications. Disabling this may cause issues in filling form.");
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_STORAGE_MIGRATION);
        // notification icon drawable
        builder.setSmallIcon(2131230977);

        builder.setContentTitle(title);
        // With to at 0 the text is left out; for completed 2 and to 5 it reads "Migrating 2 of 5",
        // and Locale.ENGLISH keeps the digits Western.
        if (to > 0) {
            builder.setContentText(String.format(Locale.ENGLISH, "Migrating %d of %d", completed, to));
        }

        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setChannelId(CHANNEL_STORAGE_MIGRATION);
        // The first call makes the service foreground; later calls with the same id update that
        // notification.
        startForeground(notificationId, builder.build());
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    public void deleteLegacyDirectory() {
        String dir = Axonator.getLegacyStorageDirectory();
        File file = new File(dir);
        // File.delete removes a directory only when it is empty, so this relies on migrateFiles
        // having deleted each entry it moved.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns true when any entry failed, not on success. A null listing, from a missing path or
     * one that is not a directory, returns false before any notification, so the caller goes on to
     * the delete step.
     */
    public boolean migrateFiles() {
        String srcPath = Axonator.getLegacyStorageDirectory();
        File src = new File(srcPath);
        File[] legacyFiles = src.listFiles();

        if(legacyFiles == null)
            return false;

        String notificationTitle = "Directory migration in progress";
        showProgressNotification(notificationTitle, 0, legacyFiles.length);

        boolean failed = false;
        for(int idx = 0; idx < legacyFiles.length; idx++) {
            File fromFile = legacyFiles[idx];
            String name = fromFile.getName();
            File toFile = new File(Axonator.getStorageDirectory(), name);
            FileChannel fromChannel;
            FileChannel toChannel;
            try {
                if(!toFile.exists()) {
                    // FileOutputStream would create the target anyway; opening it also truncates
                    // any content already there.
                    toFile.createNewFile();
                }
                if(fromFile.exists()) {
                    fromChannel = new FileInputStream(fromFile).getChannel();
                    try {
                        toChannel = new FileOutputStream(toFile).getChannel();
                        try {
                            toChannel.transferFrom(fromChannel, 0, fromChannel.size());
                        } finally {
                            // The nested finally blocks close the output channel first, then the
                            // input, even when the copy throws.
                            toChannel.close();
                        }
                    } finally {
                        fromChannel.close();
                    }
                }
                else
                    failed = true;
                // A source gone since the listing counts as a failure, which keeps the legacy
                // directory. An IOException skips this delete and the progress update: with 3
                // files and an error on the second, updates read 1 of 3 then 3 of 3, and the
                // method returns true.
                fromFile.delete();

                int completed = idx + 1;
                showProgressNotification(notificationTitle, completed, legacyFiles.length);
                broadcastProgress(completed, legacyFiles.length);

            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
        return failed;
    }

    @Override
    public void onDestroy() {
        stopForegroundNotification();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        migrating = true;

        // A true result leaves the legacy directory in place for a later run.
        boolean failed = migrateFiles();
        if(!failed) {
            deleteLegacyDirectory();
        }
        // Cleared before the end broadcast is queued, so an activity that resumes after this point
        // sees no migration and finishes itself.
        migrating = false;

        Intent endIntent = new Intent();
        endIntent.putExtra(EXTRA_MIGRATION_ENDED, true);

        broadcastStatus(endIntent);

        // onDestroy also calls this, so the notification is dropped either way.
        stopForegroundNotification();
    }

    public static boolean isMigrating() {
        return migrating;
    }
}
