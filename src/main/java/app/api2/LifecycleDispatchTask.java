package app.api2;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Brings a callback that was added late up to the owner's current lifecycle state by replaying
 * each step it missed, in order.
 */
final class LifecycleDispatchTask
implements Runnable {
    final String key;
    final LifecycleDispatcher owner;
    final LifecycleCallback callback;

    @Override
    public final void run() {
        // Above 0, onCreate gets the bundle saved under key, or null if nothing was saved. Higher
        // states add onStart, onResume, onStop and onDestroy in turn, so state 3 replays onCreate,
        // onStart and onResume.
        if (LifecycleDispatcher.getLifecycleState(this.owner) > 0) {
            this.callback.onCreate(LifecycleDispatcher.getSavedState(this.owner) != null ? LifecycleDispatcher.getSavedState(this.owner).getBundle(this.key) : null);
        }
        if (LifecycleDispatcher.getLifecycleState(this.owner) >= 2) {
            this.callback.onStart();
        }
        if (LifecycleDispatcher.getLifecycleState(this.owner) >= 3) {
            this.callback.onResume();
        }
        if (LifecycleDispatcher.getLifecycleState(this.owner) >= 4) {
            this.callback.onStop();
        }
        if (LifecycleDispatcher.getLifecycleState(this.owner) >= 5) {
            this.callback.onDestroy();
        }
    }

    LifecycleDispatchTask(LifecycleDispatcher owner, LifecycleCallback lifecycleCallback, String key) {
        this.owner = owner;
        this.callback = lifecycleCallback;
        this.key = key;
    }
}
