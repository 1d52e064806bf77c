/*
 * Encrypts application data through a native TLS context and writes the resulting records to a raw
 * output stream. Each write starts the handshake if needed, then splits the data into pieces small
 * enough for one record. Each piece is handed to sendEncryptedChunk, which encrypts into a shared
 * scratch buffer under the socket's lock and forwards the output downstream. Closing asks the
 * native side for a close packet and writes it to the lower stream, without closing the lower
 * stream itself.
 */
package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class CitrixSSLOutputStream extends OutputStream {

    private OutputStream lowerOut;
    private final CitrixSSLSocket ctxSocket;
    /**
     * Scratch buffer of MAX_TLS_RECORD_SIZE bytes that receives each encrypted record or close
     * packet before it is written to lowerOut.
     */
    private byte[] output;

    public static final int MAX_TLS_RECORD_SIZE = 16384;
    private byte [] oneByte;
    /**
     * Checked after each encryption pass to decide whether to loop and whether to throw; it is not
     * assigned anywhere in this class.
     */
    private int bytesProcessed;

    CitrixSSLOutputStream(CitrixSSLSocket socket, OutputStream lowerOut) {
        ctxSocket = socket;
        this.lowerOut = lowerOut;
        this.output = new byte[MAX_TLS_RECORD_SIZE];
        oneByte = new byte[1];
    }

    @Override
    public void close() throws IOException {
        if (Debug.isON)
            Debug.logd("CitrixSSLOutputStream.close() enter");
        long ctx = ctxSocket.getContext();
        if (0 == ctx) {
            Debug.logw("SSL context already closed. Doing nothing.");
        } else {
            int processed;
            synchronized(ctxSocket) {
                // The native call runs under the socket's lock, matching the locking used for
                // encrypt and decrypt.
                processed = generateClose(ctx, output);
            }
                // Only a positive result is written; zero or a negative result sends nothing and
                // raises no error.
                if (processed > 0) {
                    if (Debug.isON)
                        Debug.logd("writing close packet of %d bytes to lower...", processed);
                    lowerOut.write(output, 0, processed);
                }
        }
    }

    @Override
    public void flush() throws IOException {
        // no need to implement
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {

        int socketBufferLength;

        if (Debug.isON)
            Debug.logd("CitrixSSLOutputStream.write() trying to write %d bytes...", count);

        if (buffer == null)
            throw new IllegalArgumentException("buffer is null!");

        if (offset < 0 || count < 0 || offset + count > buffer.length)
            throw new IndexOutOfBoundsException();
        // The handshake has to complete before data can be encrypted.
        ctxSocket.startHandshakeIfNeeded();

        if (Debug.isON)
            Debug.logd("writing %d bytes at position %d", count, offset);

        long ctx = ctxSocket.getContext();
        // A finished context (0) only produces a log entry; the data is dropped and no exception
        // reaches the caller.
        if (0 == ctx)
            Debug.loge("attempt to write to socket after closing it! Ignoring");
        else {
            // Write data to SSL socket in chunks so 16K socket maximum size is not exceeded.
            int socketChunk = MAX_TLS_RECORD_SIZE - ctxSocket.getProtocolOverhead() - 100;
            if(count > socketChunk) {
                // With socketChunk 16255 and count 40000, this gives 2 full chunks covering 32510
                // bytes.
                int numSocketChunks = count / socketChunk;
                int socketChunkIndex = 0;
                int previousBufferOffset = 0;
                while(socketChunkIndex < numSocketChunks) {
                    if (Debug.isON)
                        Debug.logd("--- writing chunk %d out of %d (%d bytes) ---", socketChunkIndex + 1, numSocketChunks, socketChunk);
                    sendEncryptedChunk(ctx, buffer, offset, socketChunk);
                    socketChunkIndex++;
                    offset = offset + socketChunk;

                    if (Debug.isON) {
                        previousBufferOffset = previousBufferOffset + bytesProcessed;
                        Debug.logd("--- processed %d out of %d bytes ---", previousBufferOffset, count);
                    }
                }

                // Continuing the same example, 40000 % 16255 = 7490 bytes go in one final call.
                socketBufferLength = count % socketChunk;

                if (socketBufferLength != 0) {
                    if (Debug.isON)
                        Debug.logd("--- writing remaining %d bytes ---", socketBufferLength);

                    sendEncryptedChunk(ctx, buffer, offset, socketBufferLength);
                }
            } else {
                // write data that is smaller than 16K socket
                if (Debug.isON)
                    Debug.logd("--- writing %d bytes ---", count);

                // Data that fits in one chunk, including a count of 0, goes through a single call.
                sendEncryptedChunk(ctx, buffer, offset, count);
            }
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Only the low 8 bits of the int are written.
        this.oneByte[0] = (byte)oneByte;
        write(this.oneByte, 0, 1);
    }

    /**
     * Encrypts buffer[offset, offset+count) into the output scratch buffer and writes the result
     * to lowerOut. The same returned value advances offset and reduces bytesLeft, and it is also
     * used as the number of output bytes written.
     */
    private void sendEncryptedChunk(long ctx, byte[] buffer, int offset, int count) throws IOException {
        int processed;
        int bytesLeft = count;
        do {
            synchronized(ctxSocket) {
                processed = encryptData(ctx, buffer, offset, bytesLeft, output);
                offset += processed;
                bytesLeft -= processed;
            }
                if (processed > 0) {
                try {
                    if (Debug.isON)
                        Debug.logd("writing %d bytes to lower", processed);
                    lowerOut.write(output, 0, processed);
                } catch (Throwable e) {
                    // checkPostponed is called before a lower-stream failure is rethrown, just as
                    // it is after each normal pass.
                    ctxSocket.checkPostponed();
                    throw e;
                }
            }
            ctxSocket.checkPostponed();
        } while (bytesProcessed > 0 && bytesProcessed != count && bytesLeft > 0);

        // A negative bytesProcessed becomes a CitrixSSLException carrying that value.
        if (bytesProcessed < 0) {
            String errMsg = String.format(Locale.US, "encryptData() returned %d, writing close packet...", bytesProcessed);
            if (Debug.isON) {
                Debug.logd(errMsg);
            }
            throw new CitrixSSLException(errMsg);
        }
    }

    /**
     * Encrypts up to len bytes from buffer at offset into outputBuffer and returns an int count
     * that the Java side uses as described in sendEncryptedChunk.
     */
    private native int encryptData(long socketContext, byte[] buffer,
                                   int offset, int len, byte[] outputBuffer);

    /**
     * Fills outputBuffer with a close packet for the context and returns its length.
     */
    private native int generateClose(long socketContext, byte[] outputBuffer);

}
