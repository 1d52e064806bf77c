/*
 * Received data goes from pumpData, through dataArrived, to gConsumer, and writes from above go
 * straight to sendData. run() keeps pumping until the thread is interrupted between calls or
 * pumpData throws, and that exception is handed to stopReceiving. CancellingExecutor calls
 * cancel() when the future is cancelled, and endWriting calls it too.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The bottom layer of a connection stack: run() pumps received data up until pumpData() fails;
 * writes from above are sent. Ending the writes from above cancels the connection.
 */
public abstract class TransportDriver extends ProtocolDriver implements Callable<Object> {

    public TransportDriver() {
        super(true);
    }

    protected abstract void pumpData() throws Exception;

    protected abstract void sendData(DataPacket dp) throws IOException;

    public abstract void cancel() throws IOException;

    public abstract void stopReceiving(Throwable t);

    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                pumpData();
            }
        } catch (Exception e) {
            // Any exception ends receiving, including one thrown from a layer above while it
            // consumed data during the pump.
            stopReceiving(e);
        }
    }

    protected void dataArrived(DataPacket dp) throws Exception {
        gConsumer.consumeData(dp);
    }

    @Override
    public void consumeData(DataPacket data) throws Exception {
        dataArrived(data);
    }

    @Override
    public void writeData(DataPacket data) throws Exception {
        sendData(data);
    }

    @Override
    public void endConsuming(int level, Throwable cause) {
        // The consuming flag stops an end that was already passed up from being passed up again.
        if (consuming) {
            super.endConsuming(level, cause);
            gConsumer.endConsuming(level, cause);
        }
    }

    @Override
    public void endWriting(Throwable cause) {
        super.endWriting(cause);
        try {
            cancel();
        } catch (IOException e) {
            // already closed
        }
    }
}
