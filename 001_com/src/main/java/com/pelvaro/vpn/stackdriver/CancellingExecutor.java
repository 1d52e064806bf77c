package com.pelvaro.vpn.stackdriver;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed thread pool whose futures, when cancelled, also cancel a TransportDriver's connection:
 * interrupting a thread does not wake a blocking socket read, closing the socket does.
 */
public class CancellingExecutor extends ThreadPoolExecutor {

    private CancellingExecutor(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static ExecutorService newFixedThreadPool(int threads) {
        return new CancellingExecutor(threads);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Callable<T> callable) {
        if (callable instanceof TransportDriver) {
            return new FutureTask<T>(callable) {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    try {
                        ((TransportDriver) callable).cancel();
                    } catch (IOException e) {
                        // already closed
                    }
                    return super.cancel(mayInterruptIfRunning);
                }
            };
        }
        return super.newTaskFor(callable);
    }
}
