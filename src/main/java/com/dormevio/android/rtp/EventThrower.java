package com.dormevio.android.rtp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Raises events off the calling thread. Work items run on a shared pool of daemon threads, so
 * a pending event does not keep the JVM alive and items may run concurrently.
 */
public class EventThrower {
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EventThrower");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void queueUserWorkItem(Runnable workItem) {
        pool.execute(workItem);
    }
}
