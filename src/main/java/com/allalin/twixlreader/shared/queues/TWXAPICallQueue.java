package com.allalin.twixlreader.shared.queues;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * API calls run one after another on a background thread.
 */
public final class TWXAPICallQueue {

    /**
     * A single thread runs calls in the order they were submitted, each after the previous one
     * ends.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    private TWXAPICallQueue() {
    }

    public static void execute(Runnable runnable) {
        queue.execute(runnable);
    }
}
