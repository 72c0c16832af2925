/*
 * Gives out process-wide unique integers for PendingIntent request codes.
 */
package com.quavefen.jenniesolosongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different purposes never
 * replace one another.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same code; the first call returns 1001.
        return last.incrementAndGet();
    }
}
