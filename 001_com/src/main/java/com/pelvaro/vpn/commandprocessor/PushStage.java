package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

/**
 * A stage that commands are pushed into (its first input).
 */
public interface PushStage {

    void putA(Command cmd) throws InterruptedException;
}
