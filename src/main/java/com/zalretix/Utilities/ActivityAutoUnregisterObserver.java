/*
 * When the observed lifecycle reaches ON_DESTROY, the held activity is unregistered from the held
 * ConnectionManager through its static unregister call.
 */
package com.zalretix.Utilities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;


public final class ActivityAutoUnregisterObserver implements LifecycleObserver {
    AppCompatActivity activity;
    ConnectionManager registry;

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        ConnectionManager.unregister(this.registry, this.activity);
    }
}
