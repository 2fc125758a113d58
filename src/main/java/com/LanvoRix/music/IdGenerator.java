package com.LanvoRix.music;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique ids within the process, e.g. for PendingIntent request codes. */
final class IdGenerator {
    /**
     * Starts at 1 and wraps to negative after Integer.MAX_VALUE ids.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
