/*
 * Hands out request codes from one process-wide counter; concurrent callers each get a distinct
 * value.
 */
package com.lorvovo.ayo.nanonano;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so that no two intents share a PendingIntent.
 */
public final class RequestCodes {

    /**
     * The first call to next() returns 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
