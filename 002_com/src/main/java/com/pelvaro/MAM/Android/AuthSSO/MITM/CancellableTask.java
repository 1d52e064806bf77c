package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

/**
 * A task that knows how to stop itself (for example by closing its socket) and makes its own
 * future, so that cancelling the future also stops the blocked work.
 */
public interface CancellableTask<T> extends Callable<T> {
    void cancel();

    RunnableFuture<T> newTask();
}
