/*
 * One shared AtomicInteger makes next() give a distinct value even when called from several
 * threads at once.
 */
package com.mivorio.dev841869.app995612;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so that two PendingIntents with equal
 * intents but other extras don't merge into one.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1; after Integer.MAX_VALUE it wraps to negative numbers.
        return last.incrementAndGet();
    }
}
