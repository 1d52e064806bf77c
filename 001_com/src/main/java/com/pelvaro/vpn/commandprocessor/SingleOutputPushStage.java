package com.pelvaro.vpn.commandprocessor;

/**
 * A stage with one output, attached to the stage that follows it.
 */
public abstract class SingleOutputPushStage {
    private volatile PushStage next1;

    public void attach1(PushStage stage) {
        next1 = stage;
    }

    public PushStage next1() {
        return next1;
    }
}
