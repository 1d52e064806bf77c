package com.pelvaro.work.webui;

import java.util.concurrent.Callable;

/**
 * 'call()' runs 'prepare()', 'execute()' and 'cleanup()' in order; 'run()'
 * does the same and only prints any exception thrown.
 */
public abstract class WebTask<T> implements Callable<T>, Runnable {
    /**
     * call() and run() are final, so subclasses customize only through prepare(), execute() and
     * cleanup(). cleanup() runs only when execute() returns normally.
     */
    @Override
    public final T call() throws Exception {
        T result = null;

        prepare();
        result = execute();
        cleanup();

        return result;
    }

    /**
     * Exceptions are printed and swallowed here, so an executor running this as a Runnable never
     * sees them.
     */
    @Override
    public final void run() {
        try {
            call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepare() {

    }

    public abstract T execute() throws Exception;

    public void cleanup() {
    }
}
