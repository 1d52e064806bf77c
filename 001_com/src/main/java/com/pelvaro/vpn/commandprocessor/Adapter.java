package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

/**
 * Presents the second input of a two-input stage as a PushStage, so another stage can be attached
 * to it.
 */
public class Adapter implements PushStage {
    private final DISOCommandProcessor stage;

    public Adapter(DISOCommandProcessor stage) {
        this.stage = stage;
    }

    @Override
    public void putA(Command cmd) throws InterruptedException {
        stage.putB(cmd);
    }
}
