/*
 * Process-wide fixed thread pool that runs threaded requests. Its queue is unbounded, so
 * submissions wait rather than being rejected while the pool runs, and waiting tasks can be
 * removed before they start.
 */
package app.request;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.logging.Logger;

import okhttp3.internal.Util;

public class TaskExecutor {
    private int removedCount = 0;
    private LinkedBlockingQueue<Runnable> queue;
    private static TaskExecutor instance;
    private ThreadPoolExecutor executor;

    private TaskExecutor() {
        queue = new LinkedBlockingQueue<>();
        // The pool size is half the processor count plus one: 8 cores give 5 threads, and 1 core
        // gives 1. Core and maximum sizes are equal, so the pool never grows past that.
        int coreCount = (getCoreCount() / 2) + 1;
        executor = new ThreadPoolExecutor(coreCount,
                coreCount, 60, TimeUnit.SECONDS, queue,
                Util.threadFactory("AxDefaultWebClient", false));
    }

    public static TaskExecutor getInstance() {
        if (instance == null)
            instance = new TaskExecutor();
        return instance;
    }

    public void removeTask(Runnable runnable) {
        // remove only drops tasks still waiting in the queue; a task that is already running keeps
        // going, and only its own cancelled checks stop it.
        executor.remove(runnable);
        removedCount++;
        Logger.info("TAG", "Removed runnable");
    }

    private int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public void submit(Runnable task) {
        executor.execute(task);
    }

}
