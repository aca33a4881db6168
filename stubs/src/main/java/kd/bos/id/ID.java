// Stand-in for the host platform's id generator: ids unique within the JVM (and above any small ids
// that tests seed by hand).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000_000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
