package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

/**
 * Two inputs, one output: commands put through putB are processed with port 2, those through putA
 * with port 1.
 */
public class DISOCommandProcessor extends SISOCommandProcessor {
    protected Channel<Command> workQueueB;

    public DISOCommandProcessor() {
        super();
        workQueueB = new ChannelArrayBlockingQueue<Command>(QueueLength);
    }

    public void putB(Command cmd) throws InterruptedException {
        workQueueB.put(cmd);
    }

    @Override
    public void activate() {
        super.activate();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                processChannel(workQueueB);
            }
        });
    }
}
