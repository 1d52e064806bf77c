package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;

/**
 * A rule that sets a packet's tunnel mode (0 local, 1 gateway, 2 both).
 */
public abstract class TrafficPolicy {

    abstract void classify(Command cmd);
}
