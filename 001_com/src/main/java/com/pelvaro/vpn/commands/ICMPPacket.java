package com.pelvaro.vpn.commands;

/**
 * An ICMP packet read from the tunnel.
 */
public class ICMPPacket extends IPPacket {

    public ICMPPacket() {
        super();
    }

    @Override
    public Command dispatch(CommandAdapter adapter) {
        return adapter.processICMPPacket(this);
    }

    @Override
    protected Command _Copy() {
        return new ICMPPacket();
    }
}
