// Stand-in for the host platform: brackets work on a thread, putting back its request context at the end.
package kd.bos.thread;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

public class ThreadLifeCycleManager {
    private static final ThreadLocal<Deque<RequestContext[]>> SAVED = ThreadLocal.withInitial(ArrayDeque::new);

    private ThreadLifeCycleManager() {
    }

    public static void start() {
        SAVED.get().push(new RequestContext[] {RequestContext.get()});
    }

    public static void end() {
        RequestContext[] saved = SAVED.get().poll();
        RequestContextCreator.restoreForMQ(saved == null ? null : saved[0]);
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            start();
            try {
                runnable.run();
            } finally {
                end();
            }
        };
    }
}
