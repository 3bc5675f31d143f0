/*
 * Creates threads named prefix-0, prefix-1 and so on, each setting its own Android scheduling
 * priority to the given value when it starts running.
 */
package com.mellador.inappsdk.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final int priority;

    /**
     * Shared by all threads from this factory; getAndIncrement gives concurrent creations distinct
     * numbers.
     */
    private final AtomicInteger threadCounter = new AtomicInteger();

    public PriorityThreadFactory(String namePrefix, int priority) {
        this.namePrefix = namePrefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, namePrefix + "-" + threadCounter.getAndIncrement()){
            @Override
            public void run() {
                // Set inside run because Process.setThreadPriority affects the calling thread,
                // which is the new thread only once it has started.
                android.os.Process.setThreadPriority(priority);
                super.run();
            }
        };
    }
}
