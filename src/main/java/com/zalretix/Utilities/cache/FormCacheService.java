/*
 * Caches forms one at a time for each intent it handles: it picks a form, passes it to FormCacher,
 * marks it active in the DataStore and broadcasts its id locally. While the loop runs, a local
 * query receiver can change the priority form id, the priority app id or the stop flag.
 * nextFormToCache reads and clears the priority fields under the service's own monitor, which the
 * receiver also locks. A foreground notification names the form being cached. A static flag tells
 * other code whether a loop is between its start and its end.
 */
package com.zalretix.Utilities.cache;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.db2.DataStore;
import app.forms.FormCacher;
import app.logging.Logger;
import app.model.FormField;

/**
 * Form Caching Service Class
 * Caches forms one after another, preferring forms requested through query broadcasts
 */
public class FormCacheService extends IntentService {
    private int notificationId = 124;
    private long priorityFormId = 0;
    private long priorityAppId = 0;
    /**
     * Only the query receiver changes this. A broadcast whose extra is false clears it again, and
     * the loop checks it after each form.
     */
    private boolean stopCaching = false;

    /*
        Shared variable to check whether caching is going on or not
     */
    private static boolean cachingActive;
    /**
     * Posts the completion broadcasts onto the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public FormCacheService() {
        super("FormCacheService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Opens a fresh DataStore for each call and resets it afterwards, so no store handle outlives
     * one status write.
     */
    private void updateCacheStatus(FormField formField) {
        DataStore store = new DataStore(this);
        store.useHelper();
        store.setTaskFlag(formField.getFieldId(), formField.isActive());
        store.reset();
    }

    /**
     * LocalBroadcastManager delivers this on the main thread while onHandleIntent runs on the
     * worker thread, hence the lock. Each extra replaces its field only when present, so a query
     * carrying only an app id keeps the earlier form id.
     */
    private BroadcastReceiver queryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.axonator.actions.QUERY".equals(action)) {
                    synchronized (FormCacheService.this) {
                        if (intent.hasExtra("com.axonator.extras.PRIORITY_FORM_ID")) {
                            priorityFormId = intent.getLongExtra("com.axonator.extras.PRIORITY_FORM_ID", 0);
                        }
                        if (intent.hasExtra("com.axonator.extras.PRIORITY_APP_ID")) {
                            priorityAppId = intent.getLongExtra("com.axonator.extras.PRIORITY_APP_ID", 0);
                        }
                    }
                    // A later query without this extra leaves the flag as it was.
                    if(intent.hasExtra("com.axonator.extras.STOP_CACHING")) {
                        stopCaching = intent.getBooleanExtra("com.axonator.extras.STOP_CACHING", false);
                    }
                }
            }
        }
    };

    /**
     * This function register Query receiver
     */
    private void registerQueryReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.axonator.actions.QUERY");
        LocalBroadcastManager.getInstance(this).registerReceiver(queryReceiver, filter);
    }

    /**
     * This function unregister Query receiver
     */
    private void unregisterQueryReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(queryReceiver);
    }

    /**
     * This Function decides which form is to be cached, forms to be cached are -
     * (1) The form whose ID was sent as priority form ID
     * (2) If that form is missing or already cached, or the ID is zero, then a form of the priority app is retrieved
     * (3) If neither gave a form, then the next form from the data store is chosen
     *
     * @return the form that is to be cached
     */
    private FormField nextFormToCache() {
        DataStore _task = new DataStore(this);
        _task.useHelper();
        FormField form = null;
        long formId;
        long appId;
        // Takes a snapshot of both priority values, so the lookups below work on one consistent
        // pair even if a query arrives meanwhile.
        synchronized (this) {
            formId = priorityFormId;
            appId = priorityAppId;
        }

        if(formId != 0) {
            form = _task.findTaskByValue(formId);
            // A priority form that is missing or already active is dropped. The field is cleared
            // only if it still holds the snapshot: if it was 5 and a query set it to 7 during the
            // lookup, 7 survives for the next call.
            if(form == null || form.isActive()) {
                synchronized (this) {
                    if (priorityFormId == formId) priorityFormId = 0;
                }
                formId = 0;
                form = null;
            }
        }

        if(form == null && appId != 0) {
            form = _task.findProfile(appId);
        }

        // Neither priority gave a form, so both fields are cleared if unchanged and the store's
        // next form is used. A null result here ends the caching loop.
        if(form == null) {
            synchronized (this) {
                if (priorityAppId == appId) priorityAppId = 0;
                if (priorityFormId == formId) priorityFormId = 0;
            }
            form = _task.getActiveProfile();
        }

        _task.reset();
        return form;
    }

    /**
     * Function to display the caching status as a foreground notification
     *
     * @param status showing message
     * @param progress not used
     * @param indeterminate not used
     */
    private void showProgressNotification(String status, int progress, boolean indeterminate) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String CHANNEL_ID = "com.axonator.channel.FORM_CACHE";
        // Notification channels exist only from Android O, and creating a channel with an existing
        // id again does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Form caching progress";
            String description = "Show progress of caching in notifications. Disabling this may cause issues in filling form.";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setSmallIcon(2131230977);

        mBuilder.setContentTitle(status);

        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setChannelId(CHANNEL_ID);

        // From Android 14 the foreground start must name a service type, here data sync.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(notificationId, mBuilder.build());
        }
    }
    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Cancels the tagged notification, then drops any foreground state left from an earlier run.
     */
    private void cancelCacheNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel("formCache", -1);
        }
        stopForegroundNotification();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        Logger.debug("FormCacheService", "No more intent, stopping self");
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Receiver registration comes before the loop so that queries sent while caching can steer
        // the next pick.
        cancelCacheNotification();
        registerQueryReceiver();

        // The starting intent can name the first form to cache, and it overrides any earlier
        // priority form id.
        if (intent != null && intent.hasExtra("com.axonator.extras.PRIORITY_FORM_ID")) {
            priorityFormId = intent.getLongExtra("com.axonator.extras.PRIORITY_FORM_ID", 0);
        }

        // Stays true until the loop below finishes, and isCaching reports it.
        cachingActive = true;

        showProgressNotification("Caching started", 0, true);

        FormField _task = nextFormToCache();
        while (_task != null) {
            showProgressNotification("Caching started for " + _task.getFieldName(), 0, true);

            FormCacher.cacheForm(_task);

            // Marking the form active makes nextFormToCache reject it if it is named as the
            // priority form again.
            _task.setActive(true);
            updateCacheStatus(_task);

            final Intent anIntent = new Intent();
            // The id is cast to long, so receivers must read this extra as a long.
            anIntent.putExtra("com.axonator.extras.CACHE_COMPLETED_FORM_ID", (long) _task.getFieldId());

            broadcastCacheStatus(anIntent);

            // The stop flag is read only after a form finishes, so the form in progress always
            // completes its caching, status write and broadcast.
            if(stopCaching) {
                _task = null;
            } else {
                _task = nextFormToCache();
            }
        }
        unregisterQueryReceiver();
        cachingActive = false;
        stopForegroundNotification();
    }

    private void broadcastCacheStatus(Intent anIntent) {
        // The action is set inside the posted task, just before sending on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                anIntent.setAction("com.axonator.extras.CACHE_FORM_STATUS");
                LocalBroadcastManager.getInstance(FormCacheService.this).sendBroadcast(anIntent);
            }
        });
    }

    public static boolean isCaching() {
        return cachingActive;
    }
}
