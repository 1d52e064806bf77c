package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

/**
 * Two inputs and two outputs: a processed command goes to every output whose port it marks (1 to
 * the stage of attach1, 2 to the stage of attach2), and is released when it marks none.
 */
public class DIDOCommandProcessor extends DISOCommandProcessor {
    private volatile PushStage next2;

    public void attach2(PushStage stage) {
        next2 = stage;
    }

    public PushStage next2() {
        return next2;
    }

    @Override
    protected void postProcess(Command cmd) {
        if (cmd == null) {
            return;
        }
        try {
            if (next1() != null && cmd.isOutport(1)) {
                next1().putA(cmd);
            } else if (next2 != null && cmd.isOutport(2)) {
                next2.putA(cmd);
            } else {
                cmd.release();
            }
        } catch (InterruptedException e) {
            cmd.release();
            Thread.currentThread().interrupt();
        }
    }
}
