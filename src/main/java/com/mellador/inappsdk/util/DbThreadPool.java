/*
 * Provides one lazily created, process-wide executor that runs submitted Runnables on
 * background-priority threads named db-thread-pool-N. Callers get it through getInstance and pass
 * work to execute; nothing here shuts the pool down.
 */
package com.mellador.inappsdk.util;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DbThreadPool {

    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 6;
    private static final int KEEP_ALIVE_SECONDS = 4;

    private final Executor executor;
    private static final String THREAD_NAME = "db-thread-pool";

    private static DbThreadPool instance;

    private DbThreadPool() {
        ThreadFactory factory = new PriorityThreadFactory(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);

        LinkedBlockingDeque<Runnable> deque = new LinkedBlockingDeque<>();

        // The deque has no capacity limit, so it never refuses a task and the pool never starts
        // threads beyond the 4 core ones; MAX_POOL_SIZE and the keep-alive only matter for threads
        // past the core, which do not arise here.
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, deque, factory);
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static DbThreadPool getInstance() {
        // The second check inside the lock stops two threads that both saw null from creating two
        // pools.
        if (instance == null) {
            synchronized (DbThreadPool.class) {
                if (instance == null) {
                    instance = new DbThreadPool();
                }
            }
        }
        return instance;
    }


}
