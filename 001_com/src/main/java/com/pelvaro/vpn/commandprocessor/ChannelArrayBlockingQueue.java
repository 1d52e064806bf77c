package com.pelvaro.vpn.commandprocessor;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A bounded channel: put waits while the queue is full, take waits while it is empty.
 */
public class ChannelArrayBlockingQueue<T> extends ArrayBlockingQueue<T> implements Channel<T> {

    public ChannelArrayBlockingQueue(int capacity) {
        super(capacity);
    }
}
