package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

/**
 * Lets a driver outside the pipeline hand a command to a stage.
 */
public abstract class StageAdapter {

    public abstract void send(Command cmd) throws InterruptedException;
}
