// Stand-in for the host platform: hands out increasing long ids, unique in this JVM.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
