package app.api2;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * The same replay as LifecycleDispatchTask, but for a FragmentLifecycleDispatcher owner: each step
 * the callback missed runs in order.
 */
final class FragmentLifecycleTask
implements Runnable {
    final FragmentLifecycleDispatcher owner;
    final LifecycleCallback callback;
    final String key;

    @Override
    public final void run() {
        // onCreate gets the bundle saved under key, or null when the owner has no saved state.
        // States 2 through 5 add onStart, onResume, onStop and onDestroy, so state 5 replays all
        // five.
        if (FragmentLifecycleDispatcher.getLifecycleState(this.owner) > 0) {
            this.callback.onCreate(FragmentLifecycleDispatcher.getSavedState(this.owner) != null ? FragmentLifecycleDispatcher.getSavedState(this.owner).getBundle(this.key) : null);
        }
        if (FragmentLifecycleDispatcher.getLifecycleState(this.owner) >= 2) {
            this.callback.onStart();
        }
        if (FragmentLifecycleDispatcher.getLifecycleState(this.owner) >= 3) {
            this.callback.onResume();
        }
        if (FragmentLifecycleDispatcher.getLifecycleState(this.owner) >= 4) {
            this.callback.onStop();
        }
        if (FragmentLifecycleDispatcher.getLifecycleState(this.owner) >= 5) {
            this.callback.onDestroy();
        }
    }

    FragmentLifecycleTask(FragmentLifecycleDispatcher owner, LifecycleCallback lifecycleCallback, String string) {
        this.owner = owner;
        this.callback = lifecycleCallback;
        this.key = string;
    }
}
