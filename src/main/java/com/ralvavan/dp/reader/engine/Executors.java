/*
 * Holds one process-wide pool of three threads behind the IExecutor interface, created on first
 * request. terminate stops the pool and clears the shared reference, so the next request builds a
 * new pool.
 */
package com.ralvavan.dp.reader.engine;

import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.Task;

import java.util.concurrent.ExecutorService;

/**
 * Executors of the reader's background tasks.
 */
public class Executors {

    private static IExecutor sMultipleExecutor;

    /**
     * @return an executor that runs up to three tasks at once.
     */
    public static synchronized IExecutor getMultipleExecutor() {
        if (sMultipleExecutor == null) {
            final ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(3);
            sMultipleExecutor = new IExecutor() {
                @Override
                public void post(Task<?, ?> task) {
                    pool.execute(task);
                }

                @Override
                public void clear() {
                    ((java.util.concurrent.ThreadPoolExecutor) pool).getQueue().clear();
                }

                @Override
                public void terminate() {
                    pool.shutdownNow();
                    synchronized (Executors.class) {
                        // The reference is cleared only if it still points at this executor, so
                        // terminating an old executor doesn't drop a newer one.
                        if (sMultipleExecutor == this) {
                            sMultipleExecutor = null;
                        }
                    }
                }
            };
        }
        return sMultipleExecutor;
    }
}
