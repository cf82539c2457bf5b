package com.ixlerel.dev5820.app776016;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so that two PendingIntents for the
 * same component never replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // Atomic, so concurrent callers never get the same id. The first id is 1.
        return lastId.incrementAndGet();
    }
}
