/*
 * Runs commands through one input stage. putA queues each command, and one thread from exec takes
 * it, calls process with the input port, and passes the result to postProcess. postProcess
 * forwards it to next1 when it is marked for output 1 and otherwise releases it. Work given to
 * processTask runs on taskExecutor, and Callable results come back through a completion service to
 * postProcess as well. Nothing flows until activate is called; shutDown interrupts both loops.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.log.VpnLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SISOCommandProcessor extends SingleOutputPushStage implements PushStage {
    private static final VpnLogger m_logger = VpnLogger.getLogger("CP");
    /**
     * Capacity of the default input queue.
     */
    protected final int QueueLength = 500;
    protected Channel<Command> workQueueA;
    protected ExecutorService exec;
    protected ExecutorService taskExecutor;
    private final CompletionService<Command> taskCompletionService;

    public SISOCommandProcessor() {
        workQueueA = new ChannelArrayBlockingQueue<Command>(QueueLength);
        exec = Executors.newFixedThreadPool(2);
        // With an unbounded work queue, a ThreadPoolExecutor creates threads only up to its core
        // size, so this pool runs at most 40 threads and further tasks wait in the queue.
        taskExecutor = new ThreadPoolExecutor(40, 80, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        taskCompletionService = new ExecutorCompletionService<Command>(taskExecutor);
    }

    /**
     * A non-null ch replaces the default queue, and a non-null exec replaces taskExecutor rather
     * than the exec field. The completion service is built last so that it wraps whichever task
     * executor is kept.
     */
    public SISOCommandProcessor(Channel<Command> ch, ExecutorService exec) {
        workQueueA = new ChannelArrayBlockingQueue<Command>(QueueLength);
        this.exec = Executors.newFixedThreadPool(2);
        taskExecutor = new ThreadPoolExecutor(40, 80, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        if (ch != null)
            workQueueA = ch;
        if (exec != null)
            taskExecutor = exec;
        taskCompletionService = new ExecutorCompletionService<Command>(taskExecutor);
    }

    /**
     * The channel loop occupies one of exec's two threads.
     */
    public void activate() {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                processChannel(workQueueA);
            }
        });
        // This loop holds one taskExecutor thread for its lifetime. It forwards Callable results
        // in completion order and ends on interrupt; a failed task is logged and skipped.
        if (taskExecutor != null)
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Command cmd = taskCompletionService.take().get();
                            postProcess(cmd);
                        } catch (InterruptedException e) {
                            return;
                        } catch (ExecutionException e) {
                            m_logger.d(e.getLocalizedMessage());
                        }
                    }
                }
            });
    }

    public void shutDown() {
        exec.shutdownNow();
        if (taskExecutor != null)
            taskExecutor.shutdownNow();
    }

    @Override
    public void putA(Command ip) throws InterruptedException {
        try {
            workQueueA.put(ip);
        } catch (InterruptedException ie) {
            throw ie;
        }
    }

    /**
     * The Runnable's outcome is neither collected nor forwarded; a rejected task, as after
     * shutDown, is only logged.
     */
    protected void processTask(Runnable command) {
        try {
            taskExecutor.execute(command);
        } catch (RejectedExecutionException r) {
            boolean isShutDown = taskExecutor.isShutdown();
            m_logger.d("ExecutorService shutdown: " + isShutDown + r);
        } catch (NullPointerException e) {
            m_logger.d(e.getLocalizedMessage());
        }

    }

    /**
     * The result reaches postProcess through the loop started in activate, in the order tasks
     * finish.
     */
    protected void processTask(Callable<Command> command) {
        try {
            taskCompletionService.submit(command);
        } catch (RejectedExecutionException r) {
            m_logger.d(r.getLocalizedMessage());
        } catch (NullPointerException e) {
            m_logger.d(e.getLocalizedMessage());
        }
    }

    /**
     * This version returns null, which postProcess ignores, so without an override the channel
     * loop consumes commands with no output.
     */
    protected Command process(Command cmd, int port) {
        return null;
    }

    /**
     * Each command is either handed to next1 or released here. If putA is interrupted, the command
     * is released and the interrupt flag restored for the calling loop.
     */
    protected void postProcess(Command cmd) {
        try {
            if (cmd != null && next1() != null && cmd.isOutport(1))
                next1().putA(cmd);
            else if (cmd != null)
                cmd.release();
        } catch (InterruptedException e) {
            cmd.release();
            Thread.currentThread().interrupt();
        }
    }

    protected void processChannel(Channel<Command> channel) {
        try {
            while (true) {
                Command cmd = channel.take();
                // Output marks are cleared before process, so marks set earlier do not route the
                // command. The port is 1 for workQueueA and 2 for any other channel.
                cmd.clearOutports();
                postProcess(process(cmd,channel == workQueueA ? 1 : 2));
            }
        } catch (InterruptedException e) {
            return;
        }
    }

}
