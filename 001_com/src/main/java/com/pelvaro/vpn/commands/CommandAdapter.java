package com.pelvaro.vpn.commands;

/**
 * Visitor over the command types. Each method returns the command unchanged unless a stage
 * overrides it.
 */
public class CommandAdapter {

    public Command processTCPPacket(TCPPacket cmd) {
        return cmd;
    }

    public Command processUDPPacket(UDPPacket cmd) {
        return cmd;
    }

    public Command processUDPDatagram(UDPDatagram cmd) {
        return cmd;
    }

    public Command processICMPPacket(ICMPPacket cmd) {
        return cmd;
    }
}
