/*
 * When the observed lifecycle reaches ON_DESTROY, the held Context is unregistered from the held
 * ConnectionManager through its static unregister call.
 */
package com.zalretix.Utilities;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;


public final class FragmentAutoUnregisterObserver implements LifecycleObserver {
    Context context;
    ConnectionManager registry;

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        ConnectionManager.unregister(this.registry, this.context);
    }
}
