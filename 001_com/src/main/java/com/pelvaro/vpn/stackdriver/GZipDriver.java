/*
 * Compresses outgoing packets and decompresses incoming ones according to a mode bit set: the
 * GZIP_CLT bit (1) enables compression in writeData and the GZIP_NS bit (2) enables decompression
 * in consumeData. Incoming data is either decompressed one packet at a time or, in buffered modes,
 * gathered in a fixed array and split into two-byte-length-prefixed blocks. For each block, the
 * same DataPacket is rewritten with the uncompressed bytes and forwarded to the next consumer.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.compress.GZipCompress;
import com.pelvaro.vpn.compress.GZipDecompress;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GZipDriver extends ProtocolDriver {

    byte gZipMode;
    static final byte gZipHeaderLen = 2;
    static final byte mixModeHeaderLen = 1;
    /**
     * 9*8192 + 2 + 1 = 73731 bytes, the size of the reassembly buffer.
     */
    static final int MAX_BUFFER_SIZE = 9*8192 + gZipHeaderLen + mixModeHeaderLen;

    static final byte NONE = 0;
    static final byte GZIP_CLT = 1;
    static final byte GZIP_NS = 2;
    static final byte GZIP = 3;
    static final byte MIX_MODE = 6;

    ByteBuffer byteBufServData;
    boolean needBuffering;

    private int dataStartIndex, dataEndIndex;

    /*
     * Pass in the mode and whether the gzip supported or not
     */
    public GZipDriver(boolean enabled, byte mode) {
        super(enabled);
        gZipMode = mode;
        // Buffering is on only when the GZIP_NS bit is set and the mode is not MIX_MODE: GZIP_NS
        // (2) and GZIP (3) buffer, while NONE, GZIP_CLT (1) and MIX_MODE (6, where 6 & 6 == 6) do
        // not.
        if ((MIX_MODE == (gZipMode & MIX_MODE))
                || (0 == (gZipMode & GZIP_NS))) {
            byteBufServData = null;
            needBuffering = false;
        } else {
            byteBufServData = ByteBuffer.wrap(new byte[MAX_BUFFER_SIZE]);
            needBuffering = true;
        }
    }

    // Consume Data means receive data,
    // We only decompress the data which is gzip encoded by the server..
    // For the other case just pass it to the next one..
    @Override
    public void consumeData(DataPacket data) throws Exception {

        // Packets pass through unchanged when this mode has no decompression bit or the packet is
        // already marked uncompressed.
        if ((0 == (gZipMode & GZIP_NS))
                || (data.getType() == DataPacket.DATA_UNCOMP)) {
            gConsumer.consumeData(data);
            return;
        }
        if (!needBuffering) {
            // Skip the gzip header
            byte[] uncompressedData = GZipDecompress
                    .decompress(data.getData(), data.getOffset() + gZipHeaderLen, data.getLength() + 1);
            data.setData(uncompressedData, 0, uncompressedData.length,
                    DataPacket.DATA_UNCOMP);
            gConsumer.consumeData(data);
            return;
        }

        int dataFromServerLength = data.getLength();

        // Move the pending bytes to the front when the new data would not fit
        if ((dataEndIndex + dataFromServerLength) > MAX_BUFFER_SIZE) {
            byte[] tempBuf = byteBufServData.array();

            // Example: with dataStartIndex 70000 and dataEndIndex 73000, the 3000 unread bytes
            // move to offset 0 and the indices become 0 and 3000.
            int len = dataEndIndex - dataStartIndex;
            System.arraycopy(tempBuf, dataStartIndex, tempBuf, 0, len);
            byteBufServData.position(len);
            dataStartIndex = 0;
            dataEndIndex = len;
        }

        byteBufServData.position(dataEndIndex);
        byteBufServData.put(data.getData(), data.getOffset(),
                dataFromServerLength);
        dataEndIndex += dataFromServerLength;
        // Fewer than two bytes cannot hold a block-length header yet, so wait for more data.
        if (dataEndIndex < gZipHeaderLen) {
            return;
        }

        while (dataEndIndex > dataStartIndex) {
            byteBufServData.position(dataStartIndex);
            // Reads a big-endian 16-bit length, masked to 0 to 65535. Example: header bytes 0x01
            // 0x00 mean a 256-byte block, so 258 bytes from dataStartIndex must be present; an
            // incomplete block stays buffered for the next call.
            int gzipBlockLength = 0xffff & byteBufServData.getChar();

            if (dataEndIndex < dataStartIndex + gzipBlockLength + gZipHeaderLen) {
                break;
            }

            try {
                dataStartIndex = dataStartIndex + gZipHeaderLen; // Move past the block length header
                byte[] uncompressedData = GZipDecompress.decompress(
                        byteBufServData.array(),
                        dataStartIndex,
                        gzipBlockLength);
                dataStartIndex += gzipBlockLength; // start of next block

                // On a null result the indices have already moved past the block, so the block is
                // dropped and any later blocks wait for the next call.
                if (uncompressedData == null) {
                    return;
                }

                data.setData(uncompressedData, 0, uncompressedData.length,
                        DataPacket.DATA_UNCOMP);
                gConsumer.consumeData(data);
            } catch (IOException e) {
                throw e;
            }
        } // End of while loop
        // Once every buffered byte is consumed the buffer is rewound to the start.
        if (dataEndIndex == dataStartIndex) {
            dataEndIndex = 0;
            dataStartIndex = 0;
            byteBufServData.position(0);
        }

    }

    // Passes the message to the next level after compressing it..
    @Override
    public void writeData(DataPacket data) throws Exception {
        // Compresses only when the GZIP_CLT bit is set, that is in modes 1 and 3; MIX_MODE (6) has
        // that bit clear.
        if ((gZipMode & GZIP_CLT) != 0) {
            byte[] compressedData = GZipCompress.compress(data.getData(),
                    data.getLength());
            data.setData(compressedData, 0, compressedData.length,
                    DataPacket.DATA_GZIP);
        }
        gWriteStream.writeData(data);
    }
}
