package com.dranotix.presencesdk.datastore.room;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the member store's database work, one task at a time, off the main thread
 * (Room refuses queries on the main thread).
 */
public final class PresenceDataStoreFactory {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private PresenceDataStoreFactory() {
    }

    static Future<?> launchTask(Runnable task) {
        return sExecutor.submit(task);
    }
}
