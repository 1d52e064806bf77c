/*
 * Decrypts application data for a CitrixSSLSocket. Raw bytes are read from the lower stream into
 * an 8192-byte buffer and passed to the native decryptInto along with the socket's native context.
 * read(byte[], int, int) is the one path used by the other read methods and by skip. It starts the
 * handshake if needed, then loops until it gets a non-negative count or end of stream, refilling
 * the buffer only when decryptInto needs more input and every buffered byte has been used.
 */
package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CitrixSSLInputStream extends InputStream {
    private InputStream lowerIn;
    private byte[] ioBuffer;
    private int ioBufferLength;
    /**
     * Count of buffered bytes already consumed. Java code here only ever resets it to 0, so
     * progress through the buffer is recorded by the native decryptInto, which is an instance
     * method.
     */
    private int ioBufferProcessed;
    private byte[] myOneByte;

    private final CitrixSSLSocket ctxSocket;

    CitrixSSLInputStream(CitrixSSLSocket socket, InputStream lowerIn) {
        this.ctxSocket = socket;
        this.lowerIn = lowerIn;
        ioBuffer = new byte[8192];
        ioBufferLength = 0;
        ioBufferProcessed = 0;
        myOneByte = new byte[1];
    }

    @Override
    public int available() throws IOException {
        // for now
        return 0;
    }

    @Override
    public void close() throws IOException {
        // probably will have to close/reset context before returning from here
    }

    @Override
    public void mark(int readlimit) {
        // we won't
    }

    @Override
    public boolean markSupported() {
        // we won't
        return false;
    }

    @Override
    public int read() throws IOException {
        // Masks to 0-255 so a decrypted 0xFF byte returns 255 and is not mistaken for end of
        // stream (-1).
        return (read(myOneByte, 0, 1) == 1) ? (myOneByte[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {

        if (buffer == null)
            throw new IllegalArgumentException("buffer is null!");

        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {

        if (Debug.isON)
            Debug.logd("CitrixSSLInputStream.read() trying to read %d bytes...", byteCount);

        int decryptedBytes = 0;

        if (buffer == null)
            throw new IllegalArgumentException("read buffer is null!");

        // A zero-length read returns 0 without touching the stream.
        if (byteCount == 0)
            return 0;

        if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > buffer.length)
            throw new IndexOutOfBoundsException(String.format(Locale.US,
                    "offset=%d, count=%d, len=%d", byteOffset,
                    byteCount, buffer.length));

        // Runs before the loop so the socket has a context to decrypt with on the first read.
        ctxSocket.startHandshakeIfNeeded();

        do {
            long ctx = ctxSocket.getContext();
            // A zero context means the session has finished, so the read reports end of stream.
            if (0L == ctx) {
                Debug.loge("attempt to read on finished context!");
                decryptedBytes = -1;
                break;
            } else {
                // Decryption holds the socket's monitor, so it does not interleave with other code
                // that synchronizes on the same socket.
                synchronized (ctxSocket) {
                    decryptedBytes = decryptInto(ctx, buffer, byteOffset, byteCount);
                    if (Debug.isON)
                        Debug.logd("processed %d out of %d", ioBufferProcessed, ioBufferLength);
                }

                // A -1 with bytes still unconsumed loops back to decrypt again. The lower stream
                // is read only when every buffered byte is used, and the new data replaces the
                // whole buffer from index 0.
                if (decryptedBytes == -1
                        && ioBufferProcessed == ioBufferLength) {
                    if (Debug.isON)
                        Debug.logd("reading from lower...");
                    ioBufferLength = lowerIn.read(ioBuffer, 0, ioBuffer.length);
                    if (Debug.isON)
                        Debug.logd("" + ioBufferLength + " read from lower");
                    if (ioBufferLength == -1) {
                        ioBufferProcessed = 0;
                        ioBufferLength = 0;
                        decryptedBytes = -1;
                        break;
                    }
                    // A zero-byte lower read returns 0 to the caller instead of looping again.
                    if (ioBufferLength == 0) {
                        decryptedBytes = 0;
                        break;
                    }
                    ioBufferProcessed = 0;
                } else if (decryptedBytes == -2) {
                    // renegotiation
                    ctxSocket.doRenegotiation();
                } else if (decryptedBytes == -4) {
                    // break on EOF
                    ioBufferProcessed = 0;
                    this.ioBufferLength = 0;
                    decryptedBytes = -1;
                    break;
                } else if (decryptedBytes < -2) {
                    // Codes below -2 other than -4, for example -3, are treated as a fatal
                    // decryption error.
                    throw new CitrixSSLException("decrypt returned " + decryptedBytes);
                }
            }

        } while (decryptedBytes < 0);

        if (Debug.isON)
            Debug.logd("java read returned " + decryptedBytes);

        return decryptedBytes;
    }

    @Override
    public void reset() throws IOException {
        throw new IOException("reset unsupported");
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (byteCount <= 0)
            return 0;
        // Example: skip(20000) allocates 8192 bytes and skips only what one read returns, so fewer
        // bytes than requested may be skipped.
        byte[] buffer = new byte[(int) Math.min(byteCount, ioBuffer.length)];
        return read(buffer);
    }

    private native int decryptInto(long socketContext, byte[] buffer,
                                   int offset, int len);
}
