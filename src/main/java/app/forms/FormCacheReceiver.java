/*
 * Lets a screen wait for one form to finish caching. startListening registers the single shared
 * receiver for cache status broadcasts and, if the service is idle, asks it to cache that form
 * first. onReceive passes each completed form id to the current listener. stopListening
 * unregisters the receiver and drops the listener, so there is one listener at a time and the last
 * startListening call sets it.
 */
package app.forms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalretix.Utilities.cache.FormCacheService;

public class FormCacheReceiver extends BroadcastReceiver {
    private static FormCacheReceiver instance;

    private WorkflowStepRecorder listener;

    /**
     * Creates the shared receiver on the first call and returns that same object on every later
     * call.
     */
    public static FormCacheReceiver getInstance() {
        if (instance == null) {
            instance = new FormCacheReceiver();
        }
        return instance;
    }

    public void startListening(Context context, WorkflowStepRecorder listener, long formId) {
        setListener(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.axonator.extras.CACHE_FORM_STATUS");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // If a pass is already running, no priority request is sent, and the receiver just waits
        // for whatever status broadcasts that pass sends.
        if (!FormCacheService.isCaching()) {
            FormCacheController fcc = new FormCacheController();
            fcc.cachePriorityForm(formId);
        }
    }

    public void stopListening(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        setListener(null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.axonator.extras.CACHE_FORM_STATUS".equals(intent.getAction())) {
            if (intent.hasExtra("com.axonator.extras.CACHE_COMPLETED_FORM_ID")) {
                // The 0 default is never used, because the extra was checked just above.
                long formId = intent.getLongExtra("com.axonator.extras.CACHE_COMPLETED_FORM_ID", 0);
                // The listener is null after stopListening, so broadcasts that arrive late are
                // dropped.
                if (listener != null) {
                    listener.onFormCached(formId);
                }
            }
        }
    }

    private void setListener(WorkflowStepRecorder listener) {
        this.listener = listener;
    }
}
