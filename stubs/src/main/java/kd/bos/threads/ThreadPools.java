// Stand-in for the host platform: runs background tasks on a shared pool of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPools() {
    }

    /** Runs the task once on a pool thread named after it. */
    public static void executeOnce(String name, Runnable task) {
        POOL.execute(() -> {
            Thread.currentThread().setName(name);
            task.run();
        });
    }
}
