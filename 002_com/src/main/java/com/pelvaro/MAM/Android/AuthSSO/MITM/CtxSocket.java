/*
 * Wraps an already connected socket so that a reader sees the saved head bytes first and then the
 * live stream, while writes, closing, addresses, timeouts and options go straight to the wrapped
 * socket. The wrapper itself is built with Socket's no-argument constructor and so is never
 * connected; each override forwards to the inner socket so that callers see the real connection's
 * state.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A connected socket whose input starts with bytes that were already read from it (the request
 * head that the proxy read to choose a server); everything else is the wrapped socket's.
 */
public class CtxSocket extends Socket {

    /**
     * The real connection; it owns the descriptor, and closing it ends the connection for this
     * wrapper too.
     */
    private final Socket socket;
    /**
     * Bytes already taken off the wrapped socket's input, or null when nothing was read ahead.
     */
    private final byte[] buffer;
    /**
     * How many leading bytes of buffer are handed to the replay stream.
     */
    private final int length;

    public CtxSocket(Socket socket, byte[] buffer, int length) {
        this.socket = socket;
        this.buffer = buffer;
        this.length = length;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // With no saved bytes there is nothing to replay, so the wrapped stream is returned as it
        // is.
        if (buffer == null)
            return socket.getInputStream();
        // Builds a new stream object on each call from the same saved bytes and the wrapped input.
        return new CtxServerConnectionStream(buffer, length, socket.getInputStream());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /**
     * Closing the wrapper closes the wrapped socket, so its streams end and any thread blocked
     * reading or writing on it gets a SocketException.
     */
    @Override
    public synchronized void close() throws IOException {
        socket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    /**
     * Synchronized here locks this wrapper, not the wrapped socket, so it orders only the calls
     * made through the wrapper.
     */
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    /**
     * Names the wrapped socket, whose own text gives the addresses and ports of the real
     * connection.
     */
    @Override
    public String toString() {
        return "CtxSocket[" + socket + "]";
    }
}
