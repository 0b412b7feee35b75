/*
 * Hosts the host-app-scope notification list in a fragment and rebuilds it whenever a local
 * broadcast reports an app published or updated, or a user added or removed. The receiver is
 * registered in onResume and unregistered in onPause, so updates arrive only while the screen is
 * in the foreground. Each resume also reloads the fragment to pick up changes missed while paused.
 */
package com.zalretix.Acts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseActivity;
import app.afo.AppNotificationsFragment;
import app.model.Notification;

import com.zalretix.digitalclipboard.R;

public class ActNotifications extends BaseActivity {
    private Toolbar toolbar;
    private AppNotificationsFragment notificationsFragment;
    /**
     * Any of the four registered actions triggers a full fragment replacement; the intent's
     * contents are not read.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNotificationsFragment();
        }
    };

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolBarActNotifications);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(2131230829);
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.axonator.actions.APP_PUBLISHED");
        filter.addAction("com.axonator.actions.APP_UPDATED");
        filter.addAction("com.axonator.actions.USER_ADDED");
        filter.addAction("com.axonator.actions.USER_REMOVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    /**
     * Builds a new fragment on each call and replaces the container's content under
     * NOTIFICATION_FRAG_TAG, so the previous instance is discarded, not refreshed.
     */
    public void loadNotificationsFragment() {
        Bundle args = new Bundle();
        args.putSerializable("scope", Notification.NotificationScope.NOTIFICATION_SCOPE_HOSTAPP);
        notificationsFragment = new AppNotificationsFragment();
        notificationsFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerActNotification, notificationsFragment, "NOTIFICATION_FRAG_TAG")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; the call to super still runs afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterUpdateReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerUpdateReceiver();
        loadNotificationsFragment();
    }

    private void unregisterUpdateReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notifications;
    }

    @Override
    protected void initialize() {
        setupToolbar();
    }
}
