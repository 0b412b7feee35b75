/*
 * Holds each work spec back until its next run time, then hands it to the wrapped scheduler. It
 * keeps at most one pending runnable per work spec id in a map. schedule replaces any pending
 * runnable for the same id, and cancel removes and withdraws it.
 */
package delayedwork;

import java.util.HashMap;
import java.util.Map;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Scheduler scheduler;
    private final RunnableScheduler delayScheduler;
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(Scheduler scheduler, RunnableScheduler delayScheduler) {
        this.scheduler = scheduler;
        this.delayScheduler = delayScheduler;
        runnables = new HashMap<>();
    }

    public void schedule(final WorkSpec workSpec) {
        // Withdrawing the old runnable first means scheduling id "a" twice leaves only the newer
        // runnable pending.
        Runnable runnable = runnables.remove(workSpec.id);
        if (runnable != null) {
            delayScheduler.cancel(runnable);
        }

        Runnable scheduledRunnable = new Runnable() {
            @Override
            public void run() {
                Logger
                    .get()
                    .debug(TAG, String.format("Scheduling work %s", workSpec.id));
                scheduler.schedule(workSpec);
            }
        };
        runnables.put(workSpec.id, scheduledRunnable);

        long now = System.currentTimeMillis();
        // The delay is run time minus now: a run time 5000 ms ahead gives 5000, and a past run
        // time gives a negative delay that is passed on as is.
        long delay = workSpec.calculateNextRunTime() - now;
        delayScheduler.scheduleWithDelay(delay, scheduledRunnable);
    }

    public void cancel(String workSpecId) {
        Runnable runnable = runnables.remove(workSpecId);
        if (runnable != null) {
            delayScheduler.cancel(runnable);
        }
    }
}
