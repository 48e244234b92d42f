/*
 * Runs the open API queue's jobs on its own daemon threads. submit runs a job once after a delay in
 * seconds, under the request context of the thread that submitted it, so a job that resubmits
 * itself keeps working for the same account. A job's failure is logged.
 */
package kd.bos.openapi.base.queue;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.mq.rabbit.ExceptionLogger;

public class OpenQueueThreadMgr {
    public static final OpenQueueThreadMgr MAIN = new OpenQueueThreadMgr("openapi-queue", 4);

    private final ScheduledExecutorService executor;

    private OpenQueueThreadMgr(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        this.executor = new ScheduledThreadPoolExecutor(threads, r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void submit(Runnable task, int delaySeconds) {
        RequestContext ctx = RequestContext.get();
        executor.schedule(() -> {
            RequestContextCreator.restoreForMQ(ctx == null ? null : ctx.copy());
            try {
                task.run();
            } catch (Throwable e) {
                ExceptionLogger.log("openapi queue job failed", e);
            } finally {
                RequestContextCreator.restoreForMQ(null);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }
}
