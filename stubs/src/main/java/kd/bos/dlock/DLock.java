// Stand-in for the host platform: a named lock, shared by every DLock of the same key in this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private boolean held;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock(long millis) {
        try {
            held = lock.tryLock(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    public void unlock() {
        if (held) {
            held = false;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
