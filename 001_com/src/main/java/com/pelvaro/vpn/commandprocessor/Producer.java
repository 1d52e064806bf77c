package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pipeline's source: one thread calls produce() until shut down and pushes each command to
 * the stage of each output port it marks (1: attach1, 2: attach2). A command that marks no port is
 * released; a null result is skipped.
 */
public abstract class Producer {
    private volatile PushStage next1;
    private volatile PushStage next2;
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private volatile boolean running;

    public void attach1(PushStage stage) {
        next1 = stage;
    }

    public void attach2(PushStage stage) {
        next2 = stage;
    }

    public abstract Command produce();

    public void activate() {
        running = true;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running && !Thread.currentThread().isInterrupted()) {
                        Command cmd = produce();
                        if (cmd == null) {
                            continue;
                        }
                        if (next1 != null && cmd.isOutport(1)) {
                            next1.putA(cmd);
                        } else if (next2 != null && cmd.isOutport(2)) {
                            next2.putA(cmd);
                        } else {
                            cmd.release();
                        }
                    }
                } catch (InterruptedException e) {
                    // shut down
                }
            }
        });
    }

    public void shutDown() {
        running = false;
        exec.shutdownNow();
    }
}
