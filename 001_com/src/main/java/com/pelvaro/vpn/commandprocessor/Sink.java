/*
 * Terminal pipeline stage that takes commands from its channel on a background thread and releases
 * each one without forwarding anything. activate starts the loop, and shutDown interrupts it and
 * stops the task pool.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Sink implements PushStage {
    private static final int THREAD_POOL_SIZE = 20;
    protected final int QueueLength = 100;
    protected Channel<Command> workQueueA;
    protected ExecutorService exec;
    protected ExecutorService taskExecutor;

    /**
     * A non-null channel or executor passed in replaces the default built just before.
     */
    public Sink(Channel<Command> ch, ExecutorService exec) {
        workQueueA = new ChannelArrayBlockingQueue<Command>(QueueLength);
        this.exec = Executors.newFixedThreadPool(2);
        taskExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE * 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        if (ch != null)
            workQueueA = ch;
        if (exec != null)
            taskExecutor = exec;
    }

    @Override
    public void putA(Command ip) throws InterruptedException {
        try {
            workQueueA.put(ip);
        } catch (InterruptedException ie) {
            throw ie;
        }
    }

    public void activate() {

        exec.execute(new Runnable() {
            @Override
            public void run() {
                processChannel(workQueueA);
            }
        });
    }

    protected void processTask(Runnable command) {
        // Runs work on taskExecutor; the channel loop below does not call it.
        taskExecutor.execute(command);
    }

    protected Command process(Command cmd, Channel<Command> ch) {
        // Releasing here ends the life of every command that reaches this stage unless a subclass
        // overrides it.
        if (cmd != null)
            cmd.release();
        return null;
    }

    protected void processChannel(Channel<Command> channel) {
        try {
            // take blocks while the channel is empty; the interrupt from shutDown ends the loop.
            while (true)
                process(channel.take(), channel);
        } catch (InterruptedException e) {
            return;
        }
    }

    public void shutDown() {
        exec.shutdownNow();
        taskExecutor.shutdownNow();
    }


}
