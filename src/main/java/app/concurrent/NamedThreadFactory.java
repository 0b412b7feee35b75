/*
 * Creates threads from the JDK default factory and gives every thread the same fixed name. Each
 * task is wrapped in PriorityRunnable, so it first sets Android's default thread priority.
 */
package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.android.gms.common.internal.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String name;

    public NamedThreadFactory(String name) {
        // A null name fails at once with a NullPointerException.
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = defaultFactory.newThread(new PriorityRunnable(r, android.os.Process.THREAD_PRIORITY_DEFAULT));
        thread.setName(name);
        return thread;
    }
}
