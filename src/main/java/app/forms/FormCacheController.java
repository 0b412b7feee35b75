/*
 * Drives the background form caching service. It can start a normal pass, start a pass that names
 * one form id to cache first, or ask a running pass to stop by sending a local broadcast.
 */
package app.forms;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.cache.FormCacheService;

public class FormCacheController {

    public void startCaching() {
        Intent intent = new Intent(Axonator.getContext(), FormCacheService.class);
        Axonator.getContext().startService(intent);
    }

    public void cachePriorityForm(long formId) {
        Intent intent = new Intent(Axonator.getContext(), FormCacheService.class);
        // The form id rides in this extra so the service can put that form ahead of the rest.
        intent.putExtra("com.axonator.extras.PRIORITY_FORM_ID", formId);
        Axonator.getContext().startService(intent);
    }

    public void stopCaching() {
        // The stop broadcast goes out only while the service reports that it is caching. Otherwise
        // this call does nothing.
        if (FormCacheService.isCaching()) {
            Intent intent = new Intent();
            intent.setAction("com.axonator.actions.QUERY");
            intent.putExtra("com.axonator.extras.STOP_CACHING", true);
            LocalBroadcastManager.getInstance(Axonator.getContext()).sendBroadcast(intent);
        }
    }

}
