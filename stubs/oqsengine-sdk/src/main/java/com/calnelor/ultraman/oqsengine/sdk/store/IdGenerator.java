/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.store;

import java.util.concurrent.atomic.AtomicLong;

/** Ids rising with the clock: milliseconds times 4096 plus a counter. */
public final class IdGenerator {

    private static final AtomicLong LAST = new AtomicLong();

    private IdGenerator() {
    }

    public static long next() {
        return LAST.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << 12));
    }
}
