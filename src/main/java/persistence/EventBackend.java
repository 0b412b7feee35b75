/*
 * Schedules job runnables after a delay, exposes a clock, and shuts down.
 */
package persistence;

import jobs.Clock;
import jobs.JobInfo;

public interface EventBackend {

  void schedule(long delay, JobInfo.JobId jobId, String runnable);

  void shutdown();

  Clock getClock();
}
