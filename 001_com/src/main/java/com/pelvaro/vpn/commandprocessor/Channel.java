package com.pelvaro.vpn.commandprocessor;

/**
 * A queue between two pipeline stages.
 */
public interface Channel<T> {

    void put(T item) throws InterruptedException;

    T take() throws InterruptedException;
}
