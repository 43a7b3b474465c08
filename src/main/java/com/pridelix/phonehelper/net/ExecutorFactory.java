/*
 * Shared fixed pool of three worker threads; execute queues a Runnable on it, and tasks beyond
 * three wait until a thread is free.
 */
package com.pridelix.phonehelper.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {
    public static final int THREAD_NUM = 3;
    public static ExecutorService service = Executors.newFixedThreadPool(THREAD_NUM);

    public static void execute(Runnable runnable) {
        service.execute(runnable);
    }
}
