/*
 * Tells a ConnectionListener about connectivity changes. It registers one BroadcastReceiver per
 * Context for the connectivity action and forwards isConnected on each broadcast. Registrations
 * are reference-counted per Context in two maps that must stay in step: receivers holds the
 * receiver and counts holds how many screens use it. Activities are keyed by themselves and
 * fragments by the application context, so all fragments share a single receiver. Only the last
 * unregister for a Context removes its receiver.
 */
package com.zalretix.Utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a listener when the device goes online or offline. Each screen registers through
 * registerToActivityAndAutoUnregister or registerToFragmentAndAutoUnregister, and its receiver is
 * unregistered again when that screen's lifecycle reaches ON_DESTROY.
 */
public class ConnectionManager {

    public interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }

    private final ConnectionListener listener;
    /**
     * Keyed by Context; a key is present here exactly when counts has the same key, since register
     * and unregister change both maps together.
     */
    private final Map<Context, BroadcastReceiver> receivers = new HashMap<>();
    private final Map<Context, Integer> counts = new HashMap<>();

    public ConnectionManager(ConnectionListener listener) {
        this.listener = listener;
    }

    public void registerToActivityAndAutoUnregister(AppCompatActivity activity) {
        register(activity);
        ActivityAutoUnregisterObserver observer = new ActivityAutoUnregisterObserver();
        observer.activity = activity;
        observer.registry = this;
        activity.getLifecycle().addObserver(observer);
    }

    public void registerToFragmentAndAutoUnregister(Fragment fragment) {
        // The application context serves as key and as receiver host, so every fragment counts
        // against the same entry rather than its own context.
        Context context = fragment.requireContext().getApplicationContext();
        register(context);
        FragmentAutoUnregisterObserver observer = new FragmentAutoUnregisterObserver();
        observer.context = context;
        observer.registry = this;
        fragment.getLifecycle().addObserver(observer);
    }

    /**
     * Called by the lifecycle observers on ON_DESTROY.
     */
    static void unregister(ConnectionManager registry, Context context) {
        // Example: two fragments registered give count 2. The first call lowers it to 1 and keeps
        // the receiver. The second arrives with 1, removes both entries and unregisters.
        Integer count = registry.counts.get(context);
        if (count != null && count > 1) {
            registry.counts.put(context, count - 1);
            return;
        }
        registry.counts.remove(context);
        BroadcastReceiver receiver = registry.receivers.remove(context);
        // A null receiver means nothing is registered for this context, as after an extra
        // unregister call, so nothing is unregistered.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    private void register(Context context) {
        if (receivers.containsKey(context)) {
            // counts.get cannot return null here because register always writes both maps
            // together.
            counts.put(context, counts.get(context) + 1);
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // c is the context the broadcast is delivered on; the state is read fresh from the
                // system rather than from the intent's extras.
                listener.onConnectionChanged(isConnected(c));
            }
        };
        receivers.put(context, receiver);
        counts.put(context, 1);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
