/*
 * Holds the packets of one datagram in an insertion-ordered list guarded by the object's own lock,
 * so stages on different threads can add, read and clear it, while dispatch routes it to
 * processUDPDatagram.
 */
package com.pelvaro.vpn.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One UDP datagram as the list of IP packets (fragments) that carry it, first fragment first.
 */
public class UDPDatagram extends Command {
    private final List<Command> packets = new ArrayList<Command>();

    public UDPDatagram() {
    }

    public synchronized void add(Command packet) {
        packets.add(packet);
    }

    public synchronized Command get(int index) {
        return packets.get(index);
    }

    public synchronized int size() {
        return packets.size();
    }

    public synchronized void clear() {
        packets.clear();
    }

    /**
     * Iterates over a snapshot copy, so adding or clearing while a caller walks it does not throw
     * ConcurrentModificationException.
     */
    public synchronized Iterator<Command> createIterator() {
        return new ArrayList<Command>(packets).iterator();
    }

    @Override
    public Command dispatch(CommandAdapter adapter) {
        return adapter.processUDPDatagram(this);
    }

    @Override
    protected Command _Copy() {
        return new UDPDatagram();
    }
}
